package telretra.lang.diag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/**
 * One diagnostic: a structured, source-anchored compiler message.
 *
 * <p>A diagnostic holds its {@link DiagnosticCode}, an effective {@link Severity}, a primary
 * {@link Span}, named {@code arguments} and any {@link DiagnosticNote}s.
 *
 * <p>The immutable {@code with...} methods return an altered copy leaving the receiver unchanged,
 * while {@link #isError()} reflects whether the diagnostic stops compilation.
 *
 * <p>Arguments must be strings, numbers, booleans or {@link Phrase}s.
 */
public record Diagnostic(
    DiagnosticCode code,
    Severity severity,
    Span span,
    Map<String, Object> arguments,
    List<DiagnosticNote> notes) {

  /** Canonical validating constructor that also defensively copies {@code arguments} and {@code notes}. */
  public Diagnostic(DiagnosticCode code, Severity severity, Span span,
      Map<String, Object> arguments, List<DiagnosticNote> notes) {
    // A LinkedHashMap keeps arguments in insertion order, and the copy means later changes to the
    // caller's map never reach this record.
    var argumentsCopy = new LinkedHashMap<String, Object>();
    arguments.forEach((name, value) -> {
      // Every construction path, including the of and with... methods, passes through this check,
      // so no argument value of another type can get in.
      if (!(value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Phrase)) {
        throw new IllegalArgumentException((((("Argument '" + name) + "' must be a string, number, boolean or phrase, got ") + value.getClass())));
      }
      argumentsCopy.put(name, value);
    });
    this.code = code;
    this.severity = severity;
    this.span = span;
    this.arguments = Collections.unmodifiableMap(argumentsCopy);
    this.notes = RuntimeCompat.listCopyOf(notes);
  }

  /**
   * Creates a diagnostic with the given code's default severity and no arguments or notes.
   *
   * @param code the diagnostic code
   * @param span the primary source span
   * @return a new diagnostic
   */
  public static Diagnostic of(DiagnosticCode code, Span span) {
    return new Diagnostic(code, code.defaultSeverity(), span, RuntimeCompat.mapOfVarargs(), RuntimeCompat.listOf());
  }

  /**
   * Creates a diagnostic with name/value arguments.
   *
   * @param code the diagnostic code
   * @param span the primary source span
   * @param nameValues flat list of argument name and value pairs
   * @return a new diagnostic
   * @throws IllegalArgumentException if {@code nameValues} is odd-length or has a non-string argument name
   */
  public static Diagnostic of(DiagnosticCode code, Span span, Object... nameValues) {
    // Checking the length first guarantees that nameValues[i + 1] below is always in bounds.
    if (nameValues.length % 2 != 0) {
      throw new IllegalArgumentException("Arguments must be name/value pairs");
    }
    var arguments = new LinkedHashMap<String, Object>();
    for (int i = 0; i < nameValues.length; i += 2) {
      // Only even indices hold names; for ("a", 1, 2, "b") this fails at index 2.
      if (!(nameValues[i] instanceof String)) {
        throw new IllegalArgumentException(("Argument name at index " + i) + " is not a string");
      }
      var name = (String) nameValues[i];
      // A repeated name keeps its first position but takes the last value, so ("a", 1, "a", 2)
      // gives {a=2}.
      arguments.put(name, nameValues[i + 1]);
    }
    // Values are checked by the canonical constructor, not here.
    return new Diagnostic(code, code.defaultSeverity(), span, arguments, RuntimeCompat.listOf());
  }

  /**
   * Returns a copy with a different severity.
   *
   * @param newSeverity the severity to use
   * @return a new diagnostic with the given severity
   */
  public Diagnostic withSeverity(Severity newSeverity) {
    return new Diagnostic(code, newSeverity, span, arguments, notes);
  }

  /**
   * Returns a copy with one more argument.
   *
   * @param name argument name
   * @param value argument value, as for {@link Diagnostic#of}
   * @return a new diagnostic with the added argument
   */
  public Diagnostic withArgument(String name, Object value) {
    var newArguments = new LinkedHashMap<>(arguments);
    // An existing name is overwritten in place and keeps its original position.
    newArguments.put(name, value);
    return new Diagnostic(code, severity, span, newArguments, notes);
  }

  /**
   * Returns a copy with one more note.
   *
   * @param note the note to add
   * @return a new diagnostic with the added note
   */
  public Diagnostic withNote(DiagnosticNote note) {
    // Copying into a new list leaves the receiver's notes untouched.
    var newNotes = new ArrayList<>(notes);
    newNotes.add(note);
    return new Diagnostic(code, severity, span, arguments, newNotes);
  }

  /** Whether this diagnostic should stop compilation. */
  public boolean isError() {
    return severity.stopsCompilation();
  }
}
