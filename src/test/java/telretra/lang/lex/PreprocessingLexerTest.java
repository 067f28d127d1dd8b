/*
 * Tests the PreprocessingLexer on raw source text: token kinds, spellings, raw spans, flags, and
 * the header-name mode. It also checks the diagnostics for unterminated comments and literals. A
 * last test feeds the lexer's tokens through TokenConverter, which turns them into keywords and
 * typed constants. All reports go to one DiagnosticCollector per test instance, which codes()
 * reads back in the order they were reported.
 */
package telretra.lang.lex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticCollector;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;

class PreprocessingLexerTest {

    private final DiagnosticCollector diagnostics = new DiagnosticCollector();

    /**
     * all() drains the lexer up to and including the END_OF_FILE token.
     */
    private List<Token> lex(String text) {
        return new PreprocessingLexer(new SourceFile(0, "main.c", text), diagnostics).all();
    }

    private List<DiagnosticCode> codes() {
        return diagnostics.diagnostics().stream().map(Diagnostic::code).toList();
    }

    @Test
    void lexesTokensWithKindsSpansAndFlags() {
        String text = "#include <robot.h>\nint x = 0x1F; /* c */ x <%\n  u8\"a\\\"b\" 'c' 1.5e+3f @\ni\\\nf\n";
        PreprocessingLexer lexer = new PreprocessingLexer(new SourceFile(0, "main.c", text), diagnostics);
        Token hash = lexer.next();
        Token include = lexer.next();
        // Header-name mode has to be requested before the next read; otherwise `<robot.h>` would
        // lex as punctuators and identifiers.
        lexer.expectHeaderName();
        Token header = lexer.next();
        assertEquals(List.of(TokenKind.PUNCTUATOR, TokenKind.IDENTIFIER, TokenKind.HEADER_NAME),
                List.of(hash.kind(), include.kind(), header.kind()));
        assertTrue(hash.has(Token.START_OF_LINE));
        // "#include " takes offsets 0 to 8, so the header name with its angle brackets covers
        // 9..18.
        assertEquals(new Span(0, 9, 18), header.span());

        List<Token> rest = lexer.all();
        assertEquals(List.of(TokenKind.NEWLINE, TokenKind.IDENTIFIER, TokenKind.IDENTIFIER,
                TokenKind.PUNCTUATOR, TokenKind.PP_NUMBER, TokenKind.PUNCTUATOR, TokenKind.IDENTIFIER,
                TokenKind.PUNCTUATOR, TokenKind.NEWLINE, TokenKind.STRING_LITERAL, TokenKind.CHARACTER_CONSTANT,
                TokenKind.PP_NUMBER, TokenKind.OTHER, TokenKind.NEWLINE, TokenKind.IDENTIFIER, TokenKind.NEWLINE,
                TokenKind.END_OF_FILE), rest.stream().map(Token::kind).toList());
        // Spellings are kept raw: the string keeps its u8 prefix and its escaped quote, and the
        // end-of-file token is empty.
        assertEquals(List.of("\n", "int", "x", "=", "0x1F", ";", "x", "<%", "\n", "u8\"a\\\"b\"", "'c'",
                "1.5e+3f", "@", "\n", "if", "\n", ""), rest.stream().map(Token::text).toList());
        // The comment counts as white space; the digraph reads as a brace.
        assertTrue(rest.get(6).has(Token.LEADING_WHITESPACE));
        assertEquals(Punctuator.LEFT_BRACE, rest.get(7).punctuator());
        // Index 1 is `int`, the first token after a newline.
        assertTrue(rest.get(1).has(Token.START_OF_LINE));
        // A spliced identifier keeps its spelling and spans the splice.
        Token spliced = rest.get(14);
        // The span covers four raw characters (i, backslash, newline, f), while the token text is
        // the joined "if".
        assertEquals(text.indexOf("i\\"), spliced.span().start());
        assertEquals(text.indexOf("i\\") + 4, spliced.span().end());
        // The end-of-file token sits at the text's length, after the final newline.
        assertEquals(text.length(), rest.getLast().span().start());
        assertTrue(diagnostics.diagnostics().isEmpty());
        // A punctuator at the very end of a file without a final newline.
        assertEquals(List.of("}", ""), lex("}").stream().map(Token::text).toList());
    }

    @Test
    void reportsUnterminatedCommentAndLiterals() {
        String text = "char c = 'a;\nchar *s = \"ab\nx /* never closed";
        List<Token> tokens = lex(text);
        // One report per construct, in source order.
        assertEquals(List.of(DiagnosticCode.UNTERMINATED_CHARACTER_CONSTANT,
                DiagnosticCode.UNTERMINATED_STRING_LITERAL, DiagnosticCode.UNTERMINATED_COMMENT), codes());
        // An unterminated literal runs to the end of its line; the comment to the end of the file.
        assertEquals("'a;", tokens.get(3).text());
        assertEquals(TokenKind.NEWLINE, tokens.get(4).kind());
        assertEquals(new Span(0, text.indexOf("/*"), text.indexOf("/*") + 2), diagnostics.diagnostics().get(2).span());
        assertEquals(TokenKind.END_OF_FILE, tokens.getLast().kind());
    }

    @Test
    void convertsKeywordsNumbersAndStrayCharacters() {
        // Hex with a binary exponent (0x1p3) converts to a floating constant, and the digit
        // separator in 1'000 keeps it one integer.
        List<Token> tokens = lex("while 10 2.5 0x1p3 1'000 08 1x @").stream()
                .map(token -> TokenConverter.convert(token, diagnostics)).toList();
        assertEquals(List.of(TokenKind.KEYWORD, TokenKind.INTEGER_CONSTANT, TokenKind.FLOATING_CONSTANT,
                TokenKind.FLOATING_CONSTANT, TokenKind.INTEGER_CONSTANT, TokenKind.INTEGER_CONSTANT,
                TokenKind.INTEGER_CONSTANT, TokenKind.OTHER, TokenKind.END_OF_FILE),
                tokens.stream().map(Token::kind).toList());
        assertEquals(Keyword.WHILE, tokens.getFirst().keyword());
        // Numbers reported as invalid still convert to INTEGER_CONSTANT, and the stray `@` stays
        // OTHER, so conversion reports bad tokens without dropping them.
        assertEquals(List.of(DiagnosticCode.INVALID_NUMERIC_LITERAL, DiagnosticCode.INVALID_NUMERIC_LITERAL,
                DiagnosticCode.INVALID_CHARACTER), codes());
    }
}
