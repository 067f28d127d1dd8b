package telretra.lang.lex;

/**
 * The kind of a {@link Token}.
 *
 * <p>The {@link PreprocessingLexer} yields preprocessing tokens: identifiers (keywords
 * included), pp-numbers, character constants, string literals, header names, punctuators,
 * newlines and single other characters. The {@link TokenConverter} turns them into the tokens
 * the parser reads, where keywords and the integer and floating constants have kinds of their
 * own.
 */
public enum TokenKind {
    /** An identifier; before conversion, a keyword too. */
    IDENTIFIER,
    /** A keyword, after conversion. */
    KEYWORD,
    /** A preprocessing number, before conversion. */
    PP_NUMBER,
    /** An integer constant, after conversion. */
    INTEGER_CONSTANT,
    /** A floating constant, after conversion. */
    FLOATING_CONSTANT,
    /** A character constant, with any encoding prefix. */
    CHARACTER_CONSTANT,
    /** A string literal, with any encoding prefix. */
    STRING_LITERAL,
    /** A header name, {@code <...>} or {@code "..."}, read only where one is expected. */
    HEADER_NAME,
    /** A punctuator, digraphs included. */
    PUNCTUATOR,
    /** A line break, which ends a preprocessing directive. */
    NEWLINE,
    /** Any other character that is not white space. */
    OTHER,
    /** The marker that ends the input. */
    END_OF_FILE
}
