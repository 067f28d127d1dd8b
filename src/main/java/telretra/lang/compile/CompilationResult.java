/*
 * Models the three outcomes of a compile as a sealed interface, so a switch over a result can
 * cover Success, Failure and InternalError without a default. Each record passes its lists through
 * RuntimeCompat in its compact constructor. Only Success carries the program and the analysis that
 * produced it.
 */
package telretra.lang.compile;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.diag.Diagnostic;
import telretra.lang.ir.IrModule;
import telretra.lang.profile.FeatureUsage;
import telretra.lang.sema.SemanticModel;

/** What a compile gives back: a verified program with its warnings, or the diagnostics that stopped it. */
public sealed interface CompilationResult {

  /** Every diagnostic reported, in report order. */
  List<Diagnostic> diagnostics();

  /**
   * A program that compiled.
   *
   * @param program       the verified bytecode
   * @param model         the semantic model of the main unit
   * @param ir            the linked IR, kept only when the options ask for it
   * @param diagnostics   the warnings reported on the way
   * @param featureUsages the language features the player's sources use
   * @param sourceLines   the non-blank line count of each player source, by path
   * @param models        the semantic model of every unit, in source-path order
   */
  record Success(
      BytecodeProgram program,
      SemanticModel model,
      @Nullable IrModule ir,
      List<Diagnostic> diagnostics,
      List<FeatureUsage> featureUsages,
      Map<String, Integer> sourceLines,
      List<SemanticModel> models) implements CompilationResult {

    /** Copies the collections. */
    public Success {
      diagnostics = RuntimeCompat.listCopyOf(diagnostics);
      featureUsages = RuntimeCompat.listCopyOf(featureUsages);
      // Copying into a TreeMap orders the line counts by path, so their iteration order does not
      // depend on the map the caller passed; the unmodifiable view then blocks changes.
      sourceLines = java.util.Collections.unmodifiableMap(new java.util.TreeMap<>(sourceLines));
      models = RuntimeCompat.listCopyOf(models);
    }
  }

  /** A program with errors. */
  record Failure(List<Diagnostic> diagnostics) implements CompilationResult {

    /** Copies the diagnostics. */
    public Failure {
      // Reassigning the parameter in a compact constructor is what the record field ends up
      // holding.
      diagnostics = RuntimeCompat.listCopyOf(diagnostics);
    }
  }

  /** A compile the compiler itself got wrong; the last diagnostic says how. */
  record InternalError(List<Diagnostic> diagnostics) implements CompilationResult {

    /** Copies the diagnostics. */
    public InternalError {
      diagnostics = RuntimeCompat.listCopyOf(diagnostics);
    }
  }
}
