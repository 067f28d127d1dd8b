/*
 * Parses the text of a floating constant token into double and float values, a suffix and a radix.
 * parse rebuilds the digits in the form Double.parseDouble and Float.parseFloat accept: an
 * optional 0x prefix, whole digits, an optional fraction, and an exponent that is filled in as
 * zero when it is absent or empty. Problems go to the sink as INVALID_NUMERIC_LITERAL through
 * report, at most one per token, and parse still returns a literal. Equality, hashing and toString
 * run through call sites linked lazily in Linkage.
 */
package telretra.lang.lex;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/**
 * Parsed floating constant.
 */
@RecordInfo({"value", "singleValue", "suffix", "radix"})
public final class FloatingLiteral {
  // Nearest double to the source value; 0.0 when the token has no digits.
  private final double value;
  // Parsed from the same text rather than narrowed from value, so it is rounded only once,
  // directly from the source.
  private final float singleValue;
  // Never null after parse, because an unrecognized suffix falls back to NONE.
  private final FloatingSuffix suffix;
  // 16 for a 0x or 0X prefix, otherwise 10; the exponent is always decimal, whatever the radix.
  private final int radix;

  /**
   * Creates a parsed floating constant.
   *
   * @param value value stored as a Java double
   * @param singleValue value stored as a Java float
   * @param suffix floating suffix
   * @param radix numeric radix
   */
  public FloatingLiteral(double value, float singleValue, FloatingSuffix suffix, int radix) {
    this.value = value;
    this.singleValue = singleValue;
    this.suffix = suffix;
    this.radix = radix;
  }

  /**
   * Parses a floating constant token.
   *
   * @param token floating literal token
   * @param diagnostics diagnostic sink
   * @return parsed literal
   */
  public static FloatingLiteral parse(Token token, DiagnosticSink diagnostics) {
    String text = token.text();
    // Only an x or X after the zero switches to hexadecimal; a leading 0 alone stays decimal.
    boolean hex = text.startsWith("0x") || text.startsWith("0X");
    int radix = hex ? 16 : 10;
    // value accumulates a string in Java literal syntax, and digits is reused for each scanned
    // part.
    StringBuilder value = new StringBuilder(hex ? "0x" : "");
    StringBuilder digits = new StringBuilder();
    boolean parsedDigits = false;
    boolean ok = true;

    int index = hex ? 2 : 0;
    // DigitSequences.scan returns the index after the part it consumed, and the digits it collects
    // are copied into value unchanged.
    index = DigitSequences.scan(token, index, radix, digits, diagnostics);
    value.append(digits);
    parsedDigits |= !RuntimeCompat.charSequenceIsEmpty(digits);

    // A fraction is optional, but either side may supply the required digit: 1. and .5 both set
    // parsedDigits, while a bare dot does not.
    boolean parsedDot = index < text.length() && text.charAt(index) == '.';
    if (parsedDot) {
      digits.setLength(0);
      index = DigitSequences.scan(token, index + 1, radix, digits, diagnostics);
      value.append('.').append(digits);
      parsedDigits |= !RuntimeCompat.charSequenceIsEmpty(digits);
    }

    // missing_digits is checked before any other problem, so it wins over every later reason.
    if (!parsedDigits) {
      report(token, diagnostics, "missing_digits");
      ok = false;
    }

    // Hexadecimal uses p and decimal uses e. The lowercase comparison also accepts P and E, and
    // the marker is always written to value in lowercase.
    char exponentMarker = hex ? 'p' : 'e';
    if (index < text.length() && Character.toLowerCase(text.charAt(index)) == exponentMarker) {
      value.append(exponentMarker);
      index++;
      if (index < text.length() && (text.charAt(index) == '+' || text.charAt(index) == '-')) {
        value.append(text.charAt(index));
        index++;
      }
      digits.setLength(0);
      // Exponent digits are scanned in base 10 even for hexadecimal literals: 0x1.8p1 parses as
      // 1.5 * 2 = 3.0.
      index = DigitSequences.scan(token, index, 10, digits, diagnostics);
      // A marker with no digits still gets a 0 exponent, so the built string stays parseable.
      if (RuntimeCompat.charSequenceIsEmpty(digits)) {
        value.append('0');
        if (ok) {
          report(token, diagnostics, "missing_exponent");
          ok = false;
        }
      } else {
        value.append(digits);
      }
    } else if (hex || !parsedDot) {
      // No exponent at all: hexadecimal always needs one, and a decimal needs one when it has no
      // dot. 1.5 passes with nothing added, while 0x1.8 becomes 0x1.8p0, which Double.parseDouble
      // requires for the hex form, and is reported.
      value.append(exponentMarker).append('0');
      if (ok) {
        report(token, diagnostics, "missing_exponent");
        ok = false;
      }
    }

    // Whatever follows the exponent, or follows the digits when there is no exponent, is treated
    // as the suffix.
    String suffixText = text.substring(index);
    FloatingSuffix suffix = FloatingSuffix.of(suffixText).orElse(null);
    // A decimal floating suffix is recognized only to give a more precise reason; it still falls
    // back to NONE.
    if (suffix == null) {
      if (ok) {
        report(
            token,
            diagnostics,
            FloatingSuffix.isDecimalFloatingSuffix(suffixText) ? "decimal_floating_suffix" : "invalid_suffix");
      }
      suffix = FloatingSuffix.NONE;
    }

    // With no digits the built string would be just a dot or a bare prefix and exponent, which
    // Double.parseDouble rejects, so zeros are returned instead.
    if (!parsedDigits) {
      return new FloatingLiteral(0.0, 0.0f, suffix, radix);
    }
    String parsed = value.toString();
    // Both values come from the same string and the suffix plays no part in parsing, so a literal
    // with a float suffix still carries its double value.
    return new FloatingLiteral(
        Double.parseDouble(parsed),
        Float.parseFloat(parsed),
        suffix,
        radix);
  }

  /**
   * Reports one invalid floating literal reason.
   *
   * @param token floating literal token
   * @param diagnostics diagnostic sink
   * @param reason diagnostic reason key
   */
  private static void report(Token token, DiagnosticSink diagnostics, String reason) {
    // Every reason shares the same code and spans the whole token; only the reason key differs.
    diagnostics.report(
        DiagnosticCode.INVALID_NUMERIC_LITERAL,
        token.span(),
        "literal",
        token.text(),
        "reason",
        reason);
  }

  @Override
  public final String toString() {
    // Delegates to a toString call site linked once for the class from the four components, in the
    // order of the RecordInfo annotation.
    return invokeToString(this);
  }

  @Override
  public final int hashCode() {
    return invokeHashCode(this);
  }

  @Override
  public final boolean equals(Object o) {
    return invokeEquals(this, o);
  }

  /**
   * Returns the value stored in double precision.
   *
   * @return double value
   */
  public double value() {
    return value;
  }

  /**
   * Returns the value stored in single precision.
   *
   * @return single value
   */
  public float singleValue() {
    return singleValue;
  }

  public FloatingSuffix suffix() {
    return suffix;
  }

  public int radix() {
    return radix;
  }

  private static String invokeToString(FloatingLiteral self) {
    // Cell 0 holds either the linked site or the LinkageError from linking it; keep makes
    // concurrent first callers settle on one result.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(),
                FloatingLiteral.class, "value;singleValue;suffix;radix"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call type to match toStringType exactly: a String result and a
      // FloatingLiteral argument.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /** Resolves the shared record bootstrap handle once. */
  private static MethodHandle recordBootstrap() {
    // Cell 1 stores the RuntimeCompat.recordBootstrap handle for all three sites; reflective
    // failures are converted by failure so that get can throw them.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // findStatic requires recordBootstrap to take exactly a lookup, a name, a type and an array of
    // extra arguments.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType toStringType() {
    Class<?>[] parameters = {FloatingLiteral.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static int invokeHashCode(FloatingLiteral self) {
    // Cell 2 is linked on the first hashCode call; a failure is cached and rethrown on every later
    // call.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                FloatingLiteral.class, "value;singleValue;suffix;radix"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType hashCodeType() {
    Class<?>[] parameters = {FloatingLiteral.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static boolean invokeEquals(FloatingLiteral self, Object other) {
    // Cell 3 is the equals site; its type takes Object as the second parameter, so any argument
    // can be passed.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                FloatingLiteral.class, "value;singleValue;suffix;radix"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType equalsType() {
    Class<?>[] parameters = {FloatingLiteral.class, Object.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  /** Lazily linked call sites for the record-style object methods. */
  private static final class Linkage {
    /**
     * This array is separate from the one in EscapeSequences, so each class links and caches its
     * own sites.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // If another thread stored first, its entry is returned and the one built here is dropped.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // Failure is sticky, and no second link attempt is made.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The result must be a CallSite with exactly the requested type in arguments[2]. Errors
        // propagate as thrown and other failures become BootstrapMethodError.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Checks that the bootstrap takes a Lookup first and has at least two parameters, then casts
     * its result to the class in arguments[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Converts a reflective exception to its LinkageError counterpart, so NoSuchMethodException
     * becomes NoSuchMethodError; a LinkageError cause is returned directly.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * T is inferred as RuntimeException at each call, so checked throwables leave unwrapped, and
     * the declared return type lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
