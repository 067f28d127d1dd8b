/*
 * Maps part of a token's text back to a source span, and falls back to the whole token span
 * whenever the text cannot be matched offset for offset.
 */
package telretra.lang.lex;

import telretra.lang.source.Span;

/**
 * Spans of parts of a token's text.
 */
final class TokenSpans {

    private TokenSpans() {}

    /**
     * The span of {@code length} characters at {@code offset} in the token's text. Where the text
     * does not map one to one onto the token's span (a spliced line, a macro expansion, the pieces
     * of a concatenated string), the whole token span stands for the part.
     *
     * @param token the token
     * @param offset the part's offset in the token's text
     * @param length the part's length
     * @return the part's span
     */
    static Span within(Token token, int offset, int length) {
        Span span = token.span();
        // A span whose length differs from the text's length means the text was rebuilt, so
        // offsets into the text are not offsets into the source.
        if (span.isNone() || span.length() != token.text().length()) {
            return span;
        }
        // For a token spanning 10 to 13 with text "abc", offset 1 and length 1 give the span 11 to
        // 12.
        return new Span(span.sourceId(), span.start() + offset, span.start() + offset + length);
    }
}
