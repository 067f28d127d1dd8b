/*
 * Turns the text of a character or string literal token into a list of decoded characters, each
 * tagged with its source offset and length so diagnostics can point inside the token. decode walks
 * the text after the encoding prefix and opening quote, copies plain code points, and hands each
 * backslash to decodeEscape. decodeEscape resolves simple, octal and hexadecimal escapes itself
 * and passes u and U escapes to decodeUniversalCharacterName. Malformed escapes are reported to
 * the sink but still yield an entry, so decoding never stops early. DecodedCharacter's toString,
 * hashCode and equals are linked lazily through the Linkage cells.
 */
package telretra.lang.lex;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/**
 * Decodes escape sequences inside character and string literals.
 */
final class EscapeSequences {
  /** Saturation value for overlong hexadecimal escapes. */
  private static final long OVERFLOWED = 1099511627776L;

  private EscapeSequences() {}

  /**
   * Decoded escape sequence or ordinary character.
   */
  @RecordInfo({"value", "numeric", "offset", "length"})
  static final class DecodedCharacter {
    // Holds the code point for plain characters, simple escapes and universal names, and the raw
    // number for octal and hexadecimal escapes, which may lie outside the code point range. A
    // rejected universal name stores '?'.
    private final long value;
    // True only for octal and hexadecimal escapes; universal names yield false even though they
    // are spelled in digits.
    private final boolean numeric;
    // Index into the full token text, so it counts the encoding prefix and the opening quote; in
    // the literal "a" the a sits at offset 1.
    private final int offset;
    private final int length;

    /**
     * Creates a decoded character.
     *
     * @param value decoded value or code point
     * @param numeric whether the source escape was numeric
     * @param offset starting source offset relative to the token text
     * @param length source length
     */
    DecodedCharacter(long value, boolean numeric, int offset, int length) {
      this.value = value;
      this.numeric = numeric;
      this.offset = offset;
      this.length = length;
    }

    @Override
    public final String toString() {
      // Every instance delegates to one call site shared by the whole class; the first call on any
      // instance links it.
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
     * Returns the decoded value.
     *
     * @return decoded value
     */
    public long value() {
      return value;
    }

    /**
     * Returns whether this character came from a numeric escape.
     *
     * @return {@code true} for numeric escape values
     */
    public boolean numeric() {
      return numeric;
    }

    /**
     * Returns the starting source offset relative to the token text.
     *
     * @return starting offset
     */
    public int offset() {
      return offset;
    }

    /**
     * Returns the source length.
     *
     * @return source length
     */
    public int length() {
      return length;
    }

    private static String invokeToString(DecodedCharacter self) {
      // Cell 0 holds the linked toString site, or the LinkageError from trying to link it, so a
      // failed link is not retried and every later call rethrows the same error.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
          // The component list names the same components, in the same order, as the RecordInfo
          // annotation on this class.
          linked = Linkage.keep(0,
              Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(),
                  DecodedCharacter.class, "value;numeric;offset;length"), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(0, null, error);
        }
      }
      try {
        // invokeExact demands the exact call type, so the String cast and the DecodedCharacter
        // argument must match toStringType; a mismatch throws WrongMethodTypeException, which pass
        // rethrows unchanged.
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    /** Resolves the shared record bootstrap handle once. */
    private static MethodHandle recordBootstrap() {
      // Cell 1 caches the bootstrap handle itself, shared by the three object-method sites; a
      // reflective lookup failure is first turned into the matching LinkageError by failure.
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
      // Throws the cached error when the lookup failed, which then escapes from the site
      // construction in the caller.
      return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
      // Lookup, method name, method type and trailing extra arguments; findStatic fails if
      // RuntimeCompat.recordBootstrap has any other signature.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType toStringType() {
      Class<?>[] parameters = {DecodedCharacter.class};
      return MethodType.methodType(String.class, parameters);
    }

    private static int invokeHashCode(DecodedCharacter self) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
        try {
          linked = Linkage.keep(2,
              Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                  DecodedCharacter.class, "value;numeric;offset;length"), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(2, null, error);
        }
      }
      try {
        // Same exact-type rule as toString: the int cast must match hashCodeType.
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static MethodType hashCodeType() {
      Class<?>[] parameters = {DecodedCharacter.class};
      return MethodType.methodType(int.class, parameters);
    }

    private static boolean invokeEquals(DecodedCharacter self, Object other) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
        try {
          linked = Linkage.keep(3,
              Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                  DecodedCharacter.class, "value;numeric;offset;length"), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(3, null, error);
        }
      }
      try {
        // The second argument is typed Object, matching equalsType, so equals can pass any object
        // through without a cast.
        return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static MethodType equalsType() {
      Class<?>[] parameters = {DecodedCharacter.class, Object.class};
      return MethodType.methodType(boolean.class, parameters);
    }
  }

  /**
   * Decodes a literal token.
   *
   * @param token literal token
   * @param diagnostics diagnostic sink
   * @return decoded characters
   */
  static List<DecodedCharacter> decode(Token token, DiagnosticSink diagnostics) {
    String text = token.text();
    EncodingPrefix prefix = EncodingPrefix.ofLiteral(text);
    // The opening quote follows the prefix spelling directly; whichever quote kind it is, the same
    // char ends the loop below.
    char quote = text.charAt(prefix.spelling().length());
    List<DecodedCharacter> out = new ArrayList<>();

    // Start just past the opening quote; the prefix and the quote produce no entries.
    int index = prefix.spelling().length() + 1;

    while (index < text.length()) {
      char ch = text.charAt(index);
      // An unescaped closing quote ends decoding and anything after it is ignored; escaped quotes
      // never reach here because decodeEscape consumes them. Without a closing quote the loop runs
      // to the end of the text.
      if (ch == quote) {
        break;
      }
      if (ch == '\\') {
        // decodeEscape returns an index of at least start + 1 on every path, so the loop always
        // advances.
        index = decodeEscape(token, index, out, diagnostics);
      } else {
        // codePointAt joins a surrogate pair into one entry of length 2, keeping offsets aligned
        // with the chars of the text.
        int codePoint = text.codePointAt(index);
        int charCount = Character.charCount(codePoint);
        out.add(new DecodedCharacter(codePoint, false, index, charCount));
        index += charCount;
      }
    }
    return out;
  }

  /**
   * Decodes one escape sequence.
   *
   * @param token token being decoded
   * @param start start index of the backslash
   * @param out decoded output
   * @param diagnostics diagnostic sink
   * @return next source offset
   */
  private static int decodeEscape(
      Token token,
      int start,
      List<DecodedCharacter> out,
      DiagnosticSink diagnostics) {
    String text = token.text();
    // A backslash as the last char is kept as a literal backslash, with no diagnostic.
    if (start + 1 >= text.length()) {
      out.add(new DecodedCharacter('\\', false, start, 1));
      return start + 1;
    }

    char next = text.charAt(start + 1);
    // None of the simple escape letters is an octal digit, x, u or U, so checking them first does
    // not hide any later branch.
    int simple = simpleEscapeValue(next);
    if (simple >= 0) {
      out.add(new DecodedCharacter(simple, false, start, 2));
      return start + 2;
    }

    // Octal takes up to three digits after the backslash and stops early at a non-octal char: \101
    // gives 1*64 + 0*8 + 1 = 65 with length 4, and \0 gives 0 with length 2.
    if (next >= '0' && next <= '7') {
      int index = start + 1;
      long value = 0;
      while (index < text.length()
          && index < start + 4
          && text.charAt(index) >= '0'
          && text.charAt(index) <= '7') {
        value = (value << 3) | (text.charAt(index) - '0');
        index++;
      }
      out.add(new DecodedCharacter(value, true, start, index - start));
      return index;
    }

    if (next == 'x') {
      // Unlike octal, hexadecimal consumes any number of digits.
      int index = start + 2;
      long value = 0;
      while (index < text.length() && CharacterClasses.isHexDigit(text.charAt(index))) {
        // Once the value exceeds OVERFLOWED it is pinned there instead of shifting further, so a
        // long run of digits cannot wrap the long.
        value = value > OVERFLOWED ? OVERFLOWED : (value << 4) | CharacterClasses.hexValue(text.charAt(index));
        index++;
      }
      // With no digits after x, the two chars are reported and kept as a plain x entry, so
      // decoding resumes right after them.
      if (index == start + 2) {
        diagnostics.report(
            DiagnosticCode.INVALID_ESCAPE_SEQUENCE,
            TokenSpans.within(token, start, 2),
            "escape",
            "\\x");
        out.add(new DecodedCharacter('x', false, start, 2));
        return start + 2;
      }
      out.add(new DecodedCharacter(value, true, start, index - start));
      return index;
    }

    if (next == 'u' || next == 'U') {
      return decodeUniversalCharacterName(token, start, out, diagnostics);
    }

    // Unknown escape: the following code point, possibly a surrogate pair, is reported and then
    // kept as if unescaped, so \q yields q with length 2.
    int codePoint = text.codePointAt(start + 1);
    int length = 1 + Character.charCount(codePoint);
    diagnostics.report(
        DiagnosticCode.INVALID_ESCAPE_SEQUENCE,
        TokenSpans.within(token, start, length),
        "escape",
        text.substring(start, start + length));
    out.add(new DecodedCharacter(codePoint, false, start, length));
    return start + length;
  }

  /**
   * Decodes a universal character name escape.
   *
   * @param token token being decoded
   * @param start backslash offset
   * @param out decoded output
   * @param diagnostics diagnostic sink
   * @return next source offset
   */
  private static int decodeUniversalCharacterName(
      Token token,
      int start,
      List<DecodedCharacter> out,
      DiagnosticSink diagnostics) {
    String text = token.text();
    int digits = text.charAt(start + 1) == 'u' ? 4 : 8;
    int index = start + 2;
    long value = 0;
    int seen = 0;
    // Stops at the required count, so any further hex digits stay ordinary characters for decode.
    while (seen < digits && index < text.length() && CharacterClasses.isHexDigit(text.charAt(index))) {
      value = (value << 4) | CharacterClasses.hexValue(text.charAt(index));
      index++;
      seen++;
    }
    // Too few digits, or a value CharacterClasses rejects, produces '?' spanning only the chars
    // consumed, so the next char is decoded normally.
    if (seen < digits || !CharacterClasses.isValidUniversalCharacterName(value)) {
      diagnostics.report(
          DiagnosticCode.INVALID_UNIVERSAL_CHARACTER_NAME,
          TokenSpans.within(token, start, index - start),
          "name",
          text.substring(start, index));
      out.add(new DecodedCharacter('?', false, start, index - start));
    } else {
      out.add(new DecodedCharacter(value, false, start, index - start));
    }
    return index;
  }

  /**
   * Returns the value of a simple escape sequence.
   *
   * @param ch escape character
   * @return decoded value, or {@code -1}
   */
  private static int simpleEscapeValue(char ch) {
    // Every match returns a non-negative value, leaving -1 free as the no-match signal that
    // decodeEscape tests.
    return switch (ch) {
      case '\'' -> '\'';
      case '"' -> '"';
      case '?' -> '?';
      case '\\' -> '\\';
      case 'a' -> 7;
      case 'b' -> '\b';
      case 'f' -> '\f';
      case 'n' -> '\n';
      case 'r' -> '\r';
      case 't' -> '\t';
      case 'v' -> 11;
      default -> -1;
    };
  }

  /** Lazily linked call sites for the record-style object methods. */
  private static final class Linkage {
    /**
     * Four cells: 0 for the toString site, 1 for the bootstrap handle, 2 for hashCode and 3 for
     * equals. Each is written at most once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet lets only the first result stick; a thread that loses the race returns the
      // winner's value or error, so all callers agree.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is thrown again on each use rather than retrying the link.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[0] is the lookup, [1] the name and [2] the requested MethodType. The result must
     * be a CallSite whose target has exactly that type. Errors pass through unchanged and other
     * failures are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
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
     * Requires a bootstrap that takes a Lookup first and has at least two parameters, invokes it,
     * and passes the result through an identity handle for the class in arguments[2], which casts
     * it to that type.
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
     * Maps a reflective exception to the LinkageError a JVM link would raise, and returns a
     * LinkageError cause as it is. Later checks override earlier ones, so
     * IncompatibleClassChangeError remains only for other exception types.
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
      // The cause chain keeps the underlying failure, or the exception itself when it has none.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Rethrows any Throwable, checked ones included, without wrapping: the cast to T is erased and
     * callers infer T as RuntimeException. The return type only lets callers write throw
     * pass(...), and that throw is never reached.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
