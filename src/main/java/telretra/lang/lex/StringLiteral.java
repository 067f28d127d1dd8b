package telretra.lang.lex;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telretra.compat.RuntimeCompat;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/**
 * The decoded value of a string-literal token.
 *
 * <p>Escape sequences have already been resolved and the text has been
 * encoded into the target encoding implied by the prefix. The result is
 * stored as code units terminated by a zero unit that is included in
 * {@link #length()}; {@link #bytes()} therefore exposes the NUL-terminated
 * byte form used by byte-oriented string types.
 */
public final class StringLiteral {
    private final EncodingPrefix prefix;
    private final int[] codeUnits;

    public StringLiteral(EncodingPrefix prefix, int[] codeUnits) {
        this.prefix = prefix;
        this.codeUnits = codeUnits.clone();
    }

    /**
     * Decodes one or more adjacent string-literal tokens, concatenating
     * them into a single literal.
     */
    public static StringLiteral decode(List<Token> tokens, DiagnosticSink sink) {
        if (tokens.isEmpty()) {
            throw new IllegalArgumentException("A string literal needs at least one token");
        }
        EncodingPrefix prefix = EncodingPrefix.NONE;
        for (Token token : tokens) {
            if (token.kind() != TokenKind.STRING_LITERAL) {
                throw new IllegalArgumentException(
                    concat("Not a string literal: \u0001", MethodType.methodType(String.class, String.class), String.valueOf(token)));
            }
            EncodingPrefix next = EncodingPrefix.ofLiteral(token.text());
            if (next == EncodingPrefix.NONE) {
                continue;
            }
            if (prefix == EncodingPrefix.NONE) {
                prefix = next;
            } else if (next != prefix) {
                sink.report(DiagnosticCode.INVALID_ENCODING_PREFIX,
                    token.span(), "prefix", next.spelling(),
                    "previous", prefix.spelling());
            }
        }
        List<Long> units = new ArrayList<>();
        for (Token token : tokens) {
            for (EscapeSequences.DecodedCharacter character :
                EscapeSequences.decode(token, sink)) {
                CodeUnits.encode(token, character, prefix, units, sink);
            }
        }
        units.add(0L);
        int[] codeUnits = new int[units.size()];
        for (int i = 0; i < codeUnits.length; i++) {
            codeUnits[i] = (int) (long) units.get(i);
        }
        return new StringLiteral(prefix, codeUnits);
    }

    public EncodingPrefix prefix() {
        return prefix;
    }

    /**
     * A copy of the decoded code units, including the terminating zero.
     *
     * @return the string's code units
     */
    public int[] codeUnits() {
        return codeUnits.clone();
    }

    /**
     * The number of decoded code units, including the terminating zero.
     *
     * @return the number of code units
     */
    public int length() {
        return codeUnits.length;
    }

    /**
     * The decoded value viewed as narrow bytes, including the terminating
     * NUL byte.
     *
     * @return the string's NUL-terminated bytes
     */
    public byte[] bytes() {
        if (!prefix.isByteEncoded()) {
            throw new IllegalStateException(
                concat("Not a byte-encoded string literal: \u0001", MethodType.methodType(String.class, String.class), String.valueOf(this)));
        }
        byte[] bytes = new byte[codeUnits.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) codeUnits[i];
        }
        return bytes;
    }

    /**
     * {@inheritDoc}
     *
     * @return whether both the prefix and the code units are equal
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof StringLiteral that
            && prefix == that.prefix
            && Arrays.equals(codeUnits, that.codeUnits);
    }

    /**
     * {@inheritDoc}
     *
     * @return a hash code for this literal
     */
    @Override
    public int hashCode() {
        return 31 * prefix.hashCode() + Arrays.hashCode(codeUnits);
    }

    /**
     * {@inheritDoc}
     *
     * @return the literal's prefix and decoded code units
     */
    @Override
    public String toString() {
        return concat("StringLiteral[prefix=\u0001, codeUnits=\u0001]", MethodType.methodType(String.class, String.class, String.class),
            String.valueOf(prefix), Arrays.toString(codeUnits));
    }

    /**
     * Builds a string through the runtime's concatenation bootstrap.
     */
    private static String concat(String recipe, MethodType type, Object... values) {
        CallSite site;
        try {
            site = RuntimeCompat.makeConcatWithConstants(MethodHandles.lookup(), "makeConcatWithConstants", type,
                recipe);
            if (!site.getTarget().type().equals(type)) {
                throw new WrongMethodTypeException();
            }
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
        try {
            return (String) site.getTarget().invokeWithArguments(values);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
