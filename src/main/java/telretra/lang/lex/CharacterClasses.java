/*
 * Character tests and a hex-digit value helper used across the lexer stages; none keeps state, so
 * they may be called in any order. The identifier tests split at 0x80: ASCII is checked by hand,
 * and everything above goes to the Unicode identifier rules of Character.
 */
package telretra.lang.lex;

/**
 * Character classes of the C lexical grammar.
 */
final class CharacterClasses {

    private CharacterClasses() {}

    /** Whether {@code c} is a decimal digit. */
    static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /** Whether {@code c} is a hexadecimal digit, in either case. */
    static boolean isHexDigit(char c) {
        return isDigit(c) || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
    }

    /** Whether {@code c} is a digit of {@code radix} (2, 8, 10 or 16). */
    static boolean isDigit(char c, int radix) {
        // For radix 2 the bound is '0' + 2, so only '0' and '1' pass; for 8 it is '0' to '7'. Any
        // radix other than 16 is capped at the ten decimal digits.
        return radix == 16 ? isHexDigit(c) : c >= '0' && c < '0' + Math.min(radix, 10);
    }

    /**
     * The value of a hexadecimal digit.
     *
     * @param c a character for which {@link #isHexDigit} holds
     * @return its value, 0 to 15
     */
    static int hexValue(char c) {
        // Letters are lowered first, so 'B' and 'b' both give 'b' - 'a' + 10 = 11; the
        // precondition is not checked here.
        return isDigit(c) ? c - '0' : Character.toLowerCase(c) - 'a' + 10;
    }

    /**
     * Whether a universal character name may name {@code value}: a Unicode scalar value that is
     * no surrogate, and below {@code 0xA0} only {@code $}, {@code @} and {@code `}.
     */
    static boolean isValidUniversalCharacterName(long value) {
        // Below 0xA0 only the three listed characters pass, so a universal character name for 'A'
        // (0x41) is rejected.
        if (value < 0xA0) {
            return value == '$' || value == '@' || value == '`';
        }
        // Anything above 0x10FFFF, or inside the surrogate range 0xD800 to 0xDFFF, is rejected.
        return value <= Character.MAX_CODE_POINT && !(value >= 0xD800 && value <= 0xDFFF);
    }

    /** Whether {@code codePoint} may start an identifier. */
    static boolean isIdentifierStart(int codePoint) {
        if (codePoint < 0x80) {
            return codePoint == '_' || codePoint >= 'a' && codePoint <= 'z' || codePoint >= 'A' && codePoint <= 'Z';
        }
        return Character.isUnicodeIdentifierStart(codePoint);
    }

    /** Whether {@code codePoint} may continue an identifier. */
    static boolean isIdentifierPart(int codePoint) {
        if (codePoint < 0x80) {
            return isIdentifierStart(codePoint) || isDigit((char) codePoint);
        }
        // Code points that Character calls identifier-ignorable are excluded even though
        // isUnicodeIdentifierPart accepts them.
        return Character.isUnicodeIdentifierPart(codePoint) && !Character.isIdentifierIgnorable(codePoint);
    }
}
