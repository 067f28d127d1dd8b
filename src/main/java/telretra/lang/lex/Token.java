package telretra.lang.lex;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Optional;

import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/**
 * A lexed token, together with the source span it covers.
 *
 * <p>Punctuator and keyword tokens resolve to their punctuator or keyword
 * from the stored {@linkplain #text() spelling} on demand, so these
 * resolutions add no component to the token itself.
 */
public record Token(
    TokenKind kind,
    String text,
    Span span,
    Span origin,
    int flags
) {
    public static final int LEADING_WHITESPACE = 1;
    public static final int START_OF_LINE = 2;
    public static final int FROM_MACRO_EXPANSION = 4;
    public static final int NO_EXPAND = 8;

    public Token(TokenKind kind, String text, Span span, int flags) {
        this(kind, text, span, span, flags);
    }

    public Token(TokenKind kind, String text, Span span) {
        this(kind, text, span, span, 0);
    }

    /**
     * The marker token that ends the input.
     *
     * @param span the empty span at the end of the source
     * @return the end-of-file token
     */
    public static Token endOfFile(Span span) {
        return new Token(TokenKind.END_OF_FILE, "", span, span, START_OF_LINE);
    }

    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    public Token with(int flag) {
        return has(flag) ? this : new Token(kind, text, span, origin, flags | flag);
    }

    public Token without(int flag) {
        return has(flag) ? new Token(kind, text, span, origin, flags & ~flag) : this;
    }

    public Token expandedAt(Span newSpan) {
        return new Token(kind, text, newSpan, origin, flags | FROM_MACRO_EXPANSION);
    }

    /**
     * Whether this is the punctuator {@code punctuator}.
     */
    public boolean is(Punctuator punctuator) {
        return kind == TokenKind.PUNCTUATOR && punctuator() == punctuator;
    }

    /**
     * Whether this is the keyword {@code keyword}.
     */
    public boolean is(Keyword keyword) {
        return kind == TokenKind.KEYWORD && keyword() == keyword;
    }

    /**
     * Whether this is the identifier spelled {@code name}.
     */
    public boolean isIdentifier(String name) {
        return kind == TokenKind.IDENTIFIER && text.equals(name);
    }

    /**
     * Whether this is the end-of-file marker.
     */
    public boolean isEndOfFile() {
        return kind == TokenKind.END_OF_FILE;
    }

    /**
     * The punctuator spelled by this token.
     *
     * @return the punctuator
     * @throws IllegalStateException if this token is not a punctuator
     */
    public Punctuator punctuator() {
        if (kind != TokenKind.PUNCTUATOR) {
            throw new IllegalStateException(
                concat("Not a punctuator: \u0001", MethodType.methodType(String.class, String.class), String.valueOf(this)));
        }
        return Punctuator.of(text).orElseThrow(
            () -> new IllegalStateException(
                concat("Unknown punctuator: \u0001", MethodType.methodType(String.class, String.class), text)));
    }

    /**
     * The keyword spelled by this token.
     *
     * @return the keyword
     * @throws IllegalStateException if this token is not a keyword
     */
    public Keyword keyword() {
        if (kind != TokenKind.KEYWORD) {
            throw new IllegalStateException(
                concat("Not a keyword: \u0001", MethodType.methodType(String.class, String.class), String.valueOf(this)));
        }
        return Keyword.of(text).orElseThrow(
            () -> new IllegalStateException(
                concat("Unknown keyword: \u0001", MethodType.methodType(String.class, String.class), text)));
    }

    /**
     * The punctuator spelled by this token, or empty if it is not one.
     */
    public Optional<Punctuator> asPunctuator() {
        return kind == TokenKind.PUNCTUATOR ? Punctuator.of(text) : Optional.empty();
    }

    /**
     * The keyword spelled by this token, or empty if it is not one.
     */
    public Optional<Keyword> asKeyword() {
        return kind == TokenKind.KEYWORD ? Keyword.of(text) : Optional.empty();
    }

    /**
     * {@inheritDoc}
     *
     * @return the kind, spelling and span of this token
     */
    @Override
    public String toString() {
        return concat("\u0001 '\u0001' at \u0001", MethodType.methodType(String.class, String.class, String.class, String.class),
            String.valueOf(kind), text, String.valueOf(span));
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
