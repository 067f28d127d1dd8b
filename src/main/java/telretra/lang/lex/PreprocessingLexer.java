package telretra.lang.lex;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;

/**
 * Splits a {@link SourceFile} into preprocessing tokens (translation phases 1 to 3).
 *
 * <p>Line splices (a backslash right before a line break) are removed, so a token may run over
 * several lines: its {@linkplain Token#text() text} is its spliced spelling and its span covers
 * the source it came from. Comments and white space separate tokens and are not tokens
 * themselves; the token after them has {@link Token#LEADING_WHITESPACE}. Each line break is a
 * {@link TokenKind#NEWLINE} token, and the first token of a line has {@link Token#START_OF_LINE}.
 * Keywords are {@link TokenKind#IDENTIFIER}s and numbers {@link TokenKind#PP_NUMBER}s here; the
 * {@link TokenConverter} gives them their own kinds. After the last token, {@link #next()} gives
 * the end-of-file token, again on every further call.
 *
 * <p>An unterminated comment, string literal or character constant is reported to the sink.
 */
public final class PreprocessingLexer {

    private final SourceFile file;
    private final String text;
    private final DiagnosticSink sink;

    /** The offset of the next character to read; never at a line splice. */
    private int position;
    /** Whether nothing but white space has been read since the last line break. */
    private boolean startOfLine = true;
    /** Whether the next token is read as a header name where it can be one. */
    private boolean headerNameExpected;

    /** The spelling of the token being read. */
    private final StringBuilder spelling = new StringBuilder();
    /** The offset just past the last character read into the token. */
    private int tokenEnd;

    /**
     * Creates a lexer over the whole of {@code file}.
     *
     * @param file the file to lex
     * @param sink receives the lexical diagnostics
     */
    public PreprocessingLexer(SourceFile file, DiagnosticSink sink) {
        this.file = file;
        this.text = file.text();
        this.sink = sink;
        this.position = skipSplices(0);
    }

    /**
     * Reads the next token as a header name ({@code <stdio.h>} or {@code "robot.h"}) where it
     * can be one, as after {@code #include} and {@code #embed}.
     */
    public void expectHeaderName() {
        headerNameExpected = true;
    }

    /**
     * Lexes every remaining token.
     *
     * @return the tokens, ending with the end-of-file token
     */
    public List<Token> all() {
        List<Token> tokens = new ArrayList<>();
        Token token;
        do {
            token = next();
            tokens.add(token);
        } while (!token.isEndOfFile());
        return tokens;
    }

    /**
     * Lexes the next token.
     *
     * @return the token, or the end-of-file token at the end of the file
     */
    public Token next() {
        boolean whitespace = skipWhitespaceAndComments();
        boolean headerName = headerNameExpected;
        headerNameExpected = false;
        if (position >= text.length()) {
            return Token.endOfFile(new Span(file.id(), text.length(), text.length()));
        }
        int flags = (whitespace ? Token.LEADING_WHITESPACE : 0) | (startOfLine ? Token.START_OF_LINE : 0);
        int start = position;
        int breakLength = lineBreakLength(start);
        if (breakLength > 0) {
            position = skipSplices(start + breakLength);
            startOfLine = true;
            return new Token(TokenKind.NEWLINE, text.substring(start, start + breakLength),
                    new Span(file.id(), start, start + breakLength), flags);
        }
        startOfLine = false;
        spelling.setLength(0);
        TokenKind kind = lexToken(headerName);
        Span span = new Span(file.id(), start, tokenEnd);
        return new Token(kind, spelling.toString(), span, flags);
    }

    /** Reads one token other than a line break into {@link #spelling} and returns its kind. */
    private TokenKind lexToken(boolean headerName) {
        int start = position;
        char c = text.charAt(position);
        if (headerName && (c == '<' || c == '"') && lexHeaderName(c == '<' ? '>' : '"')) {
            return TokenKind.HEADER_NAME;
        }
        int prefix = literalPrefixLength();
        if (prefix >= 0) {
            for (int i = 0; i < prefix; i++) {
                take();
            }
            char quote = current();
            if (!lexQuoted(quote)) {
                sink.report(quote == '"' ? DiagnosticCode.UNTERMINATED_STRING_LITERAL
                        : DiagnosticCode.UNTERMINATED_CHARACTER_CONSTANT, new Span(file.id(), start, tokenEnd));
            }
            return quote == '"' ? TokenKind.STRING_LITERAL : TokenKind.CHARACTER_CONSTANT;
        }
        if (CharacterClasses.isDigit(c) || c == '.' && CharacterClasses.isDigit(ahead(1))) {
            lexNumber();
            return TokenKind.PP_NUMBER;
        }
        if (isIdentifierStartAt()) {
            while (isIdentifierPartAt()) {
                takeIdentifierCharacter();
            }
            return TokenKind.IDENTIFIER;
        }
        for (int length = Punctuator.LONGEST; length > 0; length--) {
            String candidate = lookahead(length);
            if (candidate.length() == length && Punctuator.of(candidate).isPresent()) {
                for (int i = 0; i < length; i++) {
                    take();
                }
                return TokenKind.PUNCTUATOR;
            }
        }
        takeCodePoint();
        return TokenKind.OTHER;
    }

    /**
     * The length of the encoding prefix of a character constant or string literal starting here
     * ({@code 0} for none), or {@code -1} when no literal starts here.
     */
    private int literalPrefixLength() {
        char c = current();
        if (c == '"' || c == '\'') {
            return 0;
        }
        if (c == 'u' && ahead(1) == '8' && isQuote(ahead(2))) {
            return 2;
        }
        if ((c == 'u' || c == 'U' || c == 'L') && isQuote(ahead(1))) {
            return 1;
        }
        return -1;
    }

    /**
     * Reads a quoted literal, escapes included, up to its closing quote or the end of its line.
     *
     * @return whether the closing quote was read
     */
    private boolean lexQuoted(char quote) {
        take();
        while (position < text.length() && lineBreakLength(position) == 0) {
            char c = current();
            take();
            if (c == quote) {
                return true;
            }
            if (c == '\\' && position < text.length() && lineBreakLength(position) == 0) {
                take();
            }
        }
        return false;
    }

    /**
     * Reads a header name closed by {@code close} on the same line; reads nothing and returns
     * {@code false} when the line has no closing character.
     */
    private boolean lexHeaderName(char close) {
        int saved = position;
        take();
        while (position < text.length() && lineBreakLength(position) == 0) {
            char c = current();
            take();
            if (c == close) {
                return true;
            }
        }
        position = saved;
        spelling.setLength(0);
        return false;
    }

    /** Reads a preprocessing number. */
    private void lexNumber() {
        take();
        while (position < text.length()) {
            char c = current();
            if ((c == 'e' || c == 'E' || c == 'p' || c == 'P') && (ahead(1) == '+' || ahead(1) == '-')) {
                take();
                take();
            } else if (c == '\'' && (CharacterClasses.isDigit(ahead(1))
                    || CharacterClasses.isIdentifierStart(ahead(1)))) {
                take();
                take();
            } else if (c == '.' || CharacterClasses.isDigit(c)) {
                take();
            } else if (isIdentifierPartAt()) {
                takeIdentifierCharacter();
            } else {
                return;
            }
        }
    }

    /** Whether an identifier can start here: a letter, an underscore or a universal character name. */
    private boolean isIdentifierStartAt() {
        return position < text.length()
                && (CharacterClasses.isIdentifierStart(text.codePointAt(position)) || isUniversalCharacterNameAt());
    }

    /** Whether an identifier can go on here. */
    private boolean isIdentifierPartAt() {
        return position < text.length()
                && (CharacterClasses.isIdentifierPart(text.codePointAt(position)) || isUniversalCharacterNameAt());
    }

    private boolean isUniversalCharacterNameAt() {
        return current() == '\\' && (ahead(1) == 'u' || ahead(1) == 'U') && CharacterClasses.isHexDigit(ahead(2));
    }

    /** Reads one identifier character, or a whole universal character name. */
    private void takeIdentifierCharacter() {
        if (current() == '\\') {
            int digits = ahead(1) == 'u' ? 4 : 8;
            take();
            take();
            for (int i = 0; i < digits && CharacterClasses.isHexDigit(current()); i++) {
                take();
            }
        } else {
            takeCodePoint();
        }
    }

    /**
     * Skips white space other than line breaks, and comments.
     *
     * @return whether anything was skipped
     */
    private boolean skipWhitespaceAndComments() {
        boolean skipped = false;
        while (position < text.length()) {
            char c = current();
            if (c == ' ' || c == '\t' || c == '\f' || c == '\u000B') {
                advance();
            } else if (c == '/' && ahead(1) == '*') {
                int start = position;
                advance();
                advance();
                boolean closed = false;
                while (position < text.length()) {
                    if (current() == '*' && ahead(1) == '/') {
                        advance();
                        advance();
                        closed = true;
                        break;
                    }
                    advance();
                }
                if (!closed) {
                    sink.report(DiagnosticCode.UNTERMINATED_COMMENT, new Span(file.id(), start, start + 2));
                }
            } else if (c == '/' && ahead(1) == '/') {
                while (position < text.length() && lineBreakLength(position) == 0) {
                    advance();
                }
            } else {
                return skipped;
            }
            skipped = true;
        }
        return skipped;
    }

    /** The character at the current position, or {@code '\0'} at the end. */
    private char current() {
        return position < text.length() ? text.charAt(position) : '\0';
    }

    /** The character {@code count} characters past the current one, splices skipped, or {@code '\0'}. */
    private char ahead(int count) {
        int at = position;
        for (int i = 0; i < count && at < text.length(); i++) {
            at = skipSplices(at + 1);
        }
        return at < text.length() ? text.charAt(at) : '\0';
    }

    /** The next {@code count} characters, splices skipped; fewer at the end. */
    private String lookahead(int count) {
        StringBuilder out = new StringBuilder(count);
        int at = position;
        for (int i = 0; i < count && at < text.length(); i++) {
            out.append(text.charAt(at));
            at = skipSplices(at + 1);
        }
        return out.toString();
    }

    /** Moves past the current character without reading it into the token. */
    private void advance() {
        position = skipSplices(position + 1);
    }

    /** Reads the current character into the token. */
    private void take() {
        spelling.append(text.charAt(position));
        tokenEnd = position + 1;
        advance();
    }

    /** Reads the current code point, both halves of a surrogate pair, into the token. */
    private void takeCodePoint() {
        int codePoint = text.codePointAt(position);
        spelling.appendCodePoint(codePoint);
        tokenEnd = position + Character.charCount(codePoint);
        position = skipSplices(tokenEnd);
    }

    /** The offset past any line splices at {@code at}. */
    private int skipSplices(int at) {
        while (at < text.length() && text.charAt(at) == '\\') {
            int length = lineBreakLength(at + 1);
            if (length == 0) {
                break;
            }
            at += 1 + length;
        }
        return at;
    }

    /** The length of the line break at {@code at}: 2 for {@code \r\n}, 1 for {@code \n} or {@code \r}, else 0. */
    private int lineBreakLength(int at) {
        if (at >= text.length()) {
            return 0;
        }
        char c = text.charAt(at);
        if (c == '\n') {
            return 1;
        }
        if (c == '\r') {
            return at + 1 < text.length() && text.charAt(at + 1) == '\n' ? 2 : 1;
        }
        return 0;
    }

    private static boolean isQuote(char c) {
        return c == '"' || c == '\'';
    }
}
