/*
 * Turns token lists back into source text for the preprocessor: spell joins spellings, stringize
 * builds the literal for the # operator, and destringize reverses that escaping for _Pragma. spell
 * and stringize share the separated test, which reads only a token's leading-whitespace and
 * start-of-line flags.
 */
package telretra.lang.preprocess;

import java.util.List;

import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;

/**
 * Spells token sequences back into text.
 */
final class Spelling {

    private Spelling() {
    }

    /**
     * Spells tokens as one text, with one space where whitespace stood between two tokens and
     * none before the first.
     *
     * @param tokens the tokens.
     * @return their spelling.
     */
    static String spell(List<Token> tokens) {
        var text = new StringBuilder();
        for (int i = 0; i < tokens.size(); i++) {
            var token = tokens.get(i);
            // The i > 0 guard drops any space before the first token; trailing whitespace never
            // shows, since only flags set before a token are read.
            if (i > 0 && separated(token))
                text.append(' ');
            text.append(token.text());
        }
        return text.toString();
    }

    /**
     * Applies the {@code #} operator: spells tokens as a character string literal. Whitespace
     * between tokens becomes one space and leading or trailing whitespace is dropped; each
     * {@code "} and {@code \} inside a string literal or character constant is escaped with a
     * {@code \}.
     *
     * @param tokens the tokens of an unexpanded argument.
     * @return the spelling of the string literal, quotes included.
     */
    static String stringize(List<Token> tokens) {
        var text = new StringBuilder("\"");
        for (int i = 0; i < tokens.size(); i++) {
            var token = tokens.get(i);
            if (i > 0 && separated(token))
                text.append(' ');
            // Only literal and constant spellings get escaped, so a backslash elsewhere passes
            // through; e.g. a then "x\n" with whitespace between gives "a \"x\\n\"".
            if (token.kind() == TokenKind.STRING_LITERAL || token.kind() == TokenKind.CHARACTER_CONSTANT)
                text.append(escaped(token.text()));
            else
                text.append(token.text());
        }
        return text.append('"').toString();
    }

    /**
     * Undoes {@link #stringize}'s escaping of a string literal's body, as {@code _Pragma} does:
     * the prefix and quotes are dropped and each {@code \"} and {@code \\} becomes the character
     * after the backslash.
     *
     * @param literal the spelling of a string literal.
     * @return the destringized text.
     */
    static String destringize(String literal) {
        // The first quote marks the body's start, which skips a prefix such as L or u8; the last
        // character is taken as the closing quote, so L"a\"b" gives a"b.
        var open = literal.indexOf('"');
        var body = literal.substring(open + 1, literal.length() - 1);
        var text = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            var c = body.charAt(i);
            // Only \" and \\ collapse; other escapes such as \n keep both characters, and a lone
            // final backslash is kept.
            if (c == '\\' && i + 1 < body.length() && (body.charAt(i + 1) == '"' || body.charAt(i + 1) == '\\'))
                c = body.charAt(++i);
            text.append(c);
        }
        return text.toString();
    }

    /**
     * Whether whitespace or a line break came before a token.
     */
    private static boolean separated(Token token) {
        return token.has(Token.LEADING_WHITESPACE) || token.has(Token.START_OF_LINE);
    }

    private static String escaped(String literal) {
        var text = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            var c = literal.charAt(i);
            if (c == '"' || c == '\\')
                text.append('\\');
            text.append(c);
        }
        return text.toString();
    }
}
