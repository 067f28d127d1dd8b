package telretra.lang.compile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.VerificationProblem;
import telretra.lang.bytecode.Verifier;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticCollector;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.emit.BytecodeEmitter;
import telretra.lang.ir.IrModule;
import telretra.lang.ir.IrProblem;
import telretra.lang.ir.IrVerifier;
import telretra.lang.ir.UninitializedReadAnalysis;
import telretra.lang.link.CrossUnitCheck;
import telretra.lang.link.Linker;
import telretra.lang.lower.Lowering;
import telretra.lang.lower.LoweringOptions;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.DirectiveUse;
import telretra.lang.preprocess.MacroDefinition;
import telretra.lang.preprocess.MacroTable;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.profile.FeatureDetector;
import telretra.lang.profile.FeatureGate;
import telretra.lang.profile.FeatureUsage;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.sema.FormatCheck;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.Linkage;
import telretra.lang.sema.SemanticAnalyzer;
import telretra.lang.sema.SemanticModel;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;

/**
 * The top of the compiler.
 *
 * <p>The stages run
 * strictly one after the other, and a stage that has reported errors stops
 * the pipeline before the next one starts. The driver returns the diagnostics; it
 * never prints and never exits.
 *
 * <p>A stack overflow caused by deeply nested source is reported as
 * {@code PROGRAM_TOO_LARGE}. An unexpected runtime failure during lowering and
 * emission, or a verifier rejecting the compiler's own output, is reported as
 * one internal compiler error diagnostic rather than a crash.
 */
public final class Compiler {

  /** The limit named when nesting exhausts the thread stack. */
  static final String NESTING_LIMIT = "nesting depth of the program";

  /**
   * Holds only static entry points, so it is never instantiated.
   */
  private Compiler() {
  }

  /** Compiles the request. */
  public static CompilationResult compile(CompilationRequest request) {
    // The identity hook passes the linked IR through unchanged.
    return compile(request, UnaryOperator.<IrModule>identity());
  }

  /**
   * Compiles the request, handing the lowered IR to {@code afterLowering} before it is verified
   * and emitted.
   */
  static CompilationResult compile(CompilationRequest request, UnaryOperator<IrModule> afterLowering) {
    // A fresh collector per call keeps diagnostics from leaking between compiles.
    DiagnosticCollector diagnostics = new DiagnosticCollector();
    try {
      return stages(request, diagnostics, afterLowering);
    } catch (StackOverflowError overflow) {
      // Diagnostics reported before the overflow are kept, and the limit diagnostic is appended
      // last.
      List<Diagnostic> all = new ArrayList<>(diagnostics.diagnostics());
      all.add(Diagnostic.of(DiagnosticCode.PROGRAM_TOO_LARGE, Span.NONE, "limit", NESTING_LIMIT));
      return new CompilationResult.Failure(all);
    }
  }

  private static CompilationResult stages(
      CompilationRequest request, DiagnosticCollector diagnostics, UnaryOperator<IrModule> afterLowering) {
    // Parse every translation unit in source-path order, so the diagnostic stream does not
    // depend on the order in which the request listed its units. Each unit is parsed against
    // its own preprocessor, all drawing on the request's sources, includes and options.
    List<SourceFile> files = new ArrayList<>(request.units());
    files.sort(Comparator.comparing(SourceFile::path));
    // Index i in files, preprocessors, units and later models always refers to the same
    // translation unit, so these lists must stay in step.
    List<Preprocessor> preprocessors = new ArrayList<>();
    List<TranslationUnit> units = new ArrayList<>();
    for (SourceFile file : files) {
      Preprocessor preprocessor = new Preprocessor(
          request.sources(), request.includes(), request.preprocessorOptions(), diagnostics);
      preprocessors.add(preprocessor);
      units.add(Parsers.parse(file, preprocessor, diagnostics));
    }
    if (diagnostics.hasErrors()) {
      return new CompilationResult.Failure(diagnostics.diagnostics());
    }
    // The feature gate is the first analysis stage; every unit other than the main one is
    // additionally gated as a separately compiled unit.
    int mainUnit = FeatureGate.mainUnit(units);
    for (int index = 0; index < units.size(); index++) {
      TranslationUnit unit = units.get(index);
      Preprocessor preprocessor = preprocessors.get(index);
      if (index != mainUnit) {
        FeatureGate.checkUnit(files.get(index), request.playerSources(), request.profile(), diagnostics);
      }
      // The macro invocations are passed so the gate can attribute code that macros produced.
      FeatureGate.check(unit, preprocessor.invocations(), request.playerSources(),
          request.profile(), diagnostics);
      FeatureGate.checkCalls(unit, request.playerSources(), request.profile(), diagnostics);
      FeatureGate.checkIncludes(preprocessor.includes(), request.playerSources(), request.profile(), diagnostics);
      FeatureGate.checkDirectives(
          preprocessor.directives(), preprocessor.invocations(), request.playerSources(), request.profile(),
          diagnostics);
    }
    // Analysis runs only when parsing and every gate passed.
    if (diagnostics.hasErrors()) {
      return new CompilationResult.Failure(diagnostics.diagnostics());
    }
    // Address-of is gated against each unit's semantic model, right after it is analyzed.
    List<SemanticModel> models = new ArrayList<>();
    // Every unit is analyzed before errors are checked, so one unit's errors do not hide
    // another's.
    for (TranslationUnit unit : units) {
      SemanticModel model = SemanticAnalyzer.analyze(unit, request.layout(), diagnostics);
      FeatureGate.checkAddresses(unit, model, request.playerSources(), request.profile(), diagnostics);
      models.add(model);
    }
    if (diagnostics.hasErrors()) {
      return new CompilationResult.Failure(diagnostics.diagnostics());
    }
    // Format checks run only on models free of semantic errors.
    for (SemanticModel model : models) {
      FormatCheck.check(model, request.sources(), diagnostics);
    }
    // Cross-unit checks run even if a format check reported errors, so both kinds are reported
    // together.
    CrossUnitCheck.check(models, diagnostics);
    if (diagnostics.hasErrors()) {
      return new CompilationResult.Failure(diagnostics.diagnostics());
    }
    // The main model is found by the position of request.main() in the path-sorted file list.
    return lowerAndEmit(request, files, mainUnit, units, preprocessors, models, models.get(files.indexOf(request.main())),
        diagnostics, afterLowering);
  }

  private static CompilationResult lowerAndEmit(
      CompilationRequest request, List<SourceFile> files, int mainUnit, List<TranslationUnit> units,
      List<Preprocessor> preprocessors, List<SemanticModel> models, SemanticModel main,
      DiagnosticCollector diagnostics, UnaryOperator<IrModule> afterLowering) {
    // Paths come from every request source, not only the compiled units.
    List<String> sourcePaths = new ArrayList<>();
    for (SourceFile file : request.sources().files()) {
      sourcePaths.add(file.path());
    }
    // External definitions are collected only for aggregates. There a single unit need not
    // define main, so the missing-main diagnostic is dropped while each unit is lowered.
    Set<String> definedExternals = new TreeSet<>();
    // With a single unit the sink is the collector itself, so a missing main is reported.
    DiagnosticSink lowering = diagnostics;
    if (units.size() > 1) {
      for (SemanticModel model : models) {
        for (FunctionSymbol function : model.functions()) {
          // The TreeSet drops a name defined by more than one unit and keeps the names sorted.
          if (function.linkage() == Linkage.EXTERNAL) {
            definedExternals.add(function.name());
          }
        }
      }
      // Only per-unit lowering is filtered; the linker reports into the unfiltered collector.
      lowering = diagnostic -> {
        if (diagnostic.code() != DiagnosticCode.NO_MAIN_FUNCTION) {
          diagnostics.report(diagnostic);
        }
      };
    }
    LoweringOptions loweringOptions =
        new LoweringOptions(request.options().syscallCosts(), sourcePaths, definedExternals);
    try {
      List<IrModule> modules = new ArrayList<>();
      for (int index = 0; index < units.size(); index++) {
        modules.add(
            Lowering.lower(units.get(index), models.get(index), request.layout(), loweringOptions, lowering));
      }
      // The hook sees the linked module before the error check, even when lowering reported
      // errors.
      IrModule ir = afterLowering.apply(Linker.link(modules, loweringOptions, diagnostics));
      if (diagnostics.hasErrors()) {
        // Errors reported while lowering or linking end the compile before the IR is verified.
        return new CompilationResult.Failure(diagnostics.diagnostics());
      }
      // Only error-free IR reaches the verifier; the message carries just the first problem.
      List<IrProblem> irProblems = IrVerifier.verify(ir);
      if (!irProblems.isEmpty()) {
        // A failed IR verification is an internal compiler error, not an error in the program.
        return internalError(diagnostics, "the lowered IR is malformed: " + irProblems.getFirst());
      }
      // Reads of uninitialized values are reported into the collector.
      UninitializedReadAnalysis.analyze(ir, diagnostics);
      // Diagnostics from the uninitialized-read analysis do not stop emission; they travel in the
      // result.
      BytecodeProgram program = BytecodeEmitter.emit(ir);
      // The emitted bytecode is verified before it is returned; a rejection is an internal
      // compiler error as well.
      List<VerificationProblem> problems = Verifier.verify(program);
      if (!problems.isEmpty()) {
        return internalError(diagnostics, "the emitted bytecode is malformed: " + problems.getFirst());
      }
      // Collect the language features used in player-authored sources; library text is
      // excluded by source identity.
      List<FeatureUsage> usages = new ArrayList<>();
      for (int index = 0; index < units.size(); index++) {
        Preprocessor preprocessor = preprocessors.get(index);
        if (index != mainUnit) {
          // A unit other than the main one counts as a use of separate compilation.
          FeatureUsage separate = FeatureGate.separateCompilation(files.get(index));
          // The unit is counted only when its own span belongs to a player source.
          if (request.playerSources().test(separate.span().sourceId())) {
            usages.add(separate);
          }
        }
        usages.addAll(
            playerFeatureUsages(request, units.get(index), preprocessor.macroTable(), preprocessor.directives()));
      }
      // Without keepIr the result carries a null IR.
      return new CompilationResult.Success(
          program, main, request.options().keepIr() ? ir : null, diagnostics.diagnostics(), usages,
          playerSourceLines(request), models);
    } catch (RuntimeException failure) {
      return internalError(
          diagnostics, failure.getClass().getSimpleName() + (failure.getMessage() == null ? ""
              : ": " + failure.getMessage()));
    }
  }

  /** The gated features one unit authored, library-owned text excluded by source identity. */
  private static List<FeatureUsage> playerFeatureUsages(
      CompilationRequest request, TranslationUnit unit, MacroTable macros,
      List<DirectiveUse> directives) {
    List<FeatureUsage> usages = new ArrayList<>();
    for (FeatureUsage usage : FeatureDetector.detect(unit)) {
      if (request.playerSources().test(usage.span().sourceId())) {
        usages.add(usage);
      }
    }
    for (MacroDefinition macro : macros.definitions()) {
      Span span = macro.span();
      // Macros without a span are skipped, as are those outside player sources. Each macro counts
      // once as function-like or object-like, plus once more if variadic.
      if (!span.isNone() && request.playerSources().test(span.sourceId())) {
        usages.add(new FeatureUsage(
            macro.isFunctionLike() ? LanguageFeature.FUNCTION_LIKE_MACRO
                : LanguageFeature.OBJECT_LIKE_MACRO, span));
        if (macro.variadic()) {
          usages.add(new FeatureUsage(LanguageFeature.VARIADIC_MACRO, span));
        }
      }
    }
    for (DirectiveUse use : directives) {
      Span span = use.span();
      // define and undef are skipped because macro definitions are already counted from the macro
      // table above.
      if (use.name().equals("define") || use.name().equals("undef") || span.isNone()
          || !request.playerSources().test(span.sourceId())) {
        continue;
      }
      for (LanguageFeature feature : FeatureGate.featuresOf(use)) {
        usages.add(new FeatureUsage(feature, span));
      }
    }
    return usages;
  }

  /** The non-blank line count of each player-authored source, keyed by path. */
  private static Map<String, Integer> playerSourceLines(CompilationRequest request) {
    // Keys are kept sorted by path; a repeated path overwrites the earlier count.
    Map<String, Integer> lines = new TreeMap<>();
    for (SourceFile file : request.sources().files()) {
      if (request.playerSources().test(file.id())) {
        lines.put(file.path(), sourceLines(file.text()));
      }
    }
    return lines;
  }

  /** Counts the lines of the text that are not blank. */
  public static int sourceLines(String text) {
    // Three lines with one of them empty give 2. The long count is narrowed to int.
    return (int)
        RuntimeCompat.stringLines(text)
            .filter(line -> !RuntimeCompat.stringIsBlank(line))
            .count();
  }

  private static CompilationResult internalError(
      DiagnosticCollector diagnostics, String message) {
    // Earlier diagnostics are kept, and exactly one internal error with no span is appended.
    List<Diagnostic> all = new ArrayList<>(diagnostics.diagnostics());
    all.add(Diagnostic.of(DiagnosticCode.INTERNAL_COMPILER_ERROR, Span.NONE, "message", message));
    return new CompilationResult.InternalError(all);
  }
}
