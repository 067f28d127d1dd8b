/*
 * Converts each preprocessing token on its own, with no state kept between calls. Keywords and
 * numbers get new kinds but keep their text, span, origin and flags. The literal parsers run only
 * for their diagnostics, since their results are not used here.
 */
package telretra.lang.lex;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/**
 * Turns preprocessing tokens into the tokens the parser reads (translation phase 7).
 *
 * <p>An identifier that spells a keyword becomes a {@link TokenKind#KEYWORD}; a pp-number
 * becomes an integer or floating constant, checked through {@link IntegerLiteral} or
 * {@link FloatingLiteral}, which report a malformed one. Character constants and string literals
 * keep their kind: semantic analysis decodes them and reports what it finds. A stray character is
 * reported. Every other token passes unchanged.
 */
public final class TokenConverter {

    private TokenConverter() {}

    /**
     * Converts one preprocessing token.
     *
     * @param token the preprocessing token
     * @param sink receives the diagnostics of a malformed number or a stray character
     * @return the token
     */
    public static Token convert(Token token, DiagnosticSink sink) {
        return switch (token.kind()) {
            // Keyword.of also matches the underscore forms, so "_Bool" becomes a KEYWORD too.
            case IDENTIFIER -> Keyword.of(token.text()).isPresent() ? as(TokenKind.KEYWORD, token) : token;
            case PP_NUMBER -> {
                // The spelling alone decides the kind; a malformed number still becomes a constant
                // token after its diagnostics are reported.
                if (isFloatingSyntax(token.text())) {
                    FloatingLiteral.parse(token, sink);
                    yield as(TokenKind.FLOATING_CONSTANT, token);
                }
                IntegerLiteral.parse(token, sink);
                yield as(TokenKind.INTEGER_CONSTANT, token);
            }
            case OTHER -> {
                sink.report(DiagnosticCode.INVALID_CHARACTER, token.span(), "character", token.text());
                yield token;
            }
            default -> token;
        };
    }

    /**
     * Whether a pp-number is spelled as a floating constant: a hexadecimal one with a point or a
     * binary exponent, any other with a point or a decimal exponent.
     *
     * @param text the pp-number's spelling
     * @return whether it is a floating constant
     */
    public static boolean isFloatingSyntax(String text) {
        // Hex is tested first because 'e' and 'E' are hex digits: "0x1e" is an integer, while
        // "0x1p3" and "0x1.8" are floating.
        if (text.startsWith("0x") || text.startsWith("0X")) {
            return text.indexOf('.') >= 0 || text.indexOf('p') >= 0 || text.indexOf('P') >= 0;
        }
        // A binary spelling always takes the integer path, even with a point or an 'e' in it.
        if (text.startsWith("0b") || text.startsWith("0B")) {
            return false;
        }
        // Example: "1e5", ".5" and "3." are floating; "10" and "123u" are not.
        return text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0;
    }

    /**
     * Copies every field but the kind, so the span, origin and flags such as START_OF_LINE survive
     * conversion.
     */
    private static Token as(TokenKind kind, Token token) {
        return new Token(kind, token.text(), token.span(), token.origin(), token.flags());
    }
}
