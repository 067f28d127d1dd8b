/*
 * Lexes preprocessor-built text on its own and accepts it only as one whole token: a fresh lexer
 * runs over a throwaway source, and the first token is kept only if it spans all the text, nothing
 * follows it and no error was reported.
 */
package telretra.lang.preprocess;

import java.util.Optional;

import telretra.lang.diag.DiagnosticCollector;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.SourceFile;

/**
 * Lexes text that the preprocessor forms from other tokens, such as the result of {@code ##}.
 */
final class Relexer {

    private Relexer() {
    }

    /**
     * Lexes a text that must form exactly one preprocessing token.
     *
     * @param text the text, such as the spellings of two pasted tokens joined.
     * @return the token, whose span is only its place in {@code text}; empty when the text is not exactly one valid
     * token.
     */
    static Optional<Token> lexOne(String text) {
        // A collector per call keeps errors from any other text out of the hasErrors check below.
        var diagnostics = new DiagnosticCollector();
        var lexer = new PreprocessingLexer(new SourceFile(0, "<paste>", text), diagnostics);
        var token = lexer.next();
        // Whitespace or a comment is no token, and text left after the first token makes two.
        if (token.isEndOfFile() || token.kind() == TokenKind.NEWLINE || token.span().start() != 0
                || token.span().end() != text.length() || !lexer.next().isEndOfFile()
                || diagnostics.hasErrors())
            return Optional.empty();
        return Optional.of(token);
    }
}
