/*
 * Maps punctuator spellings, digraphs included, to enum constants through an immutable table built
 * at class initialisation, and marks the assignment operators. The preprocessing lexer tries
 * lengths from LONGEST down to 1 and takes the first spelling found, so "<<=" wins over "<<" and
 * "<". Digraphs share constants with their usual forms, so spelling() gives the usual form for
 * both.
 */
package telretra.lang.lex;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The punctuators of C, each with its spelling. The digraphs {@code <: :> <% %> %: %:%:} are
 * other spellings of the brackets, braces, {@code #} and {@code ##}.
 */
public enum Punctuator {
    LEFT_BRACKET("["),
    RIGHT_BRACKET("]"),
    LEFT_PAREN("("),
    RIGHT_PAREN(")"),
    LEFT_BRACE("{"),
    RIGHT_BRACE("}"),
    DOT("."),
    ARROW("->"),
    PLUS_PLUS("++"),
    MINUS_MINUS("--"),
    AMPERSAND("&"),
    STAR("*"),
    PLUS("+"),
    MINUS("-"),
    TILDE("~"),
    BANG("!"),
    SLASH("/"),
    PERCENT("%"),
    SHIFT_LEFT("<<"),
    SHIFT_RIGHT(">>"),
    LESS("<"),
    GREATER(">"),
    LESS_EQUAL("<="),
    GREATER_EQUAL(">="),
    EQUAL_EQUAL("=="),
    NOT_EQUAL("!="),
    CARET("^"),
    PIPE("|"),
    AND_AND("&&"),
    OR_OR("||"),
    QUESTION("?"),
    COLON(":"),
    COLON_COLON("::"),
    SEMICOLON(";"),
    ELLIPSIS("..."),
    ASSIGN("="),
    STAR_ASSIGN("*="),
    SLASH_ASSIGN("/="),
    PERCENT_ASSIGN("%="),
    PLUS_ASSIGN("+="),
    MINUS_ASSIGN("-="),
    SHIFT_LEFT_ASSIGN("<<="),
    SHIFT_RIGHT_ASSIGN(">>="),
    AMPERSAND_ASSIGN("&="),
    CARET_ASSIGN("^="),
    PIPE_ASSIGN("|="),
    COMMA(","),
    HASH("#"),
    HASH_HASH("##");

    /** The longest spelling, digraphs included ({@code %:%:}). */
    static final int LONGEST = 4;

    /**
     * Declared after the constants, so values() is complete when spellings() runs.
     */
    private static final Map<String, Punctuator> BY_SPELLING = spellings();

    private final String spelling;

    Punctuator(String spelling) {
        this.spelling = spelling;
    }

    /** The punctuator's usual spelling. */
    public String spelling() {
        return spelling;
    }

    /** Whether this is {@code =} or a compound assignment operator. */
    public boolean isAssignment() {
        // Comparisons such as ==, <= and >= are not assignments here.
        return switch (this) {
            case ASSIGN, STAR_ASSIGN, SLASH_ASSIGN, PERCENT_ASSIGN, PLUS_ASSIGN, MINUS_ASSIGN,
                 SHIFT_LEFT_ASSIGN, SHIFT_RIGHT_ASSIGN, AMPERSAND_ASSIGN, CARET_ASSIGN, PIPE_ASSIGN -> true;
            default -> false;
        };
    }

    /**
     * The punctuator spelled {@code text}, a digraph included, or empty when it is none.
     *
     * @param text a spelling
     * @return the punctuator
     */
    public static Optional<Punctuator> of(String text) {
        // The lookup is exact: "%:%:" gives HASH_HASH, while "%:%" gives empty.
        return Optional.ofNullable(BY_SPELLING.get(text));
    }

    private static Map<String, Punctuator> spellings() {
        Map<String, Punctuator> map = new HashMap<>();
        for (Punctuator punctuator : values()) {
            map.put(punctuator.spelling, punctuator);
        }
        map.put("<:", LEFT_BRACKET);
        map.put(":>", RIGHT_BRACKET);
        map.put("<%", LEFT_BRACE);
        map.put("%>", RIGHT_BRACE);
        // "%:%:" maps to HASH_HASH as a whole, so a longest-first scan reads it as one token and
        // not as two HASH tokens.
        map.put("%:", HASH);
        map.put("%:%:", HASH_HASH);
        return Map.copyOf(map);
    }
}
