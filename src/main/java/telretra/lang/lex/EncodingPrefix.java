package telretra.lang.lex;

/** A character or string literal encoding prefix, each determining the
    literal's code unit width. */
public enum EncodingPrefix {

    NONE("", 8),
    UTF8("u8", 8),
    UTF16("u", 16),
    UTF32("U", 32),
    WIDE("L", 32);

    private final String spelling;
    private final int codeUnitBits;

    EncodingPrefix(final String spelling, final int codeUnitBits) {
        this.spelling = spelling;
        this.codeUnitBits = codeUnitBits;
    }

    public String spelling() {
        return spelling;
    }

    /** Bits per code unit of the prefix's encoding. */
    public int codeUnitBits() {
        return codeUnitBits;
    }

    /** The largest value a code unit of the prefix's encoding can hold. */
    public long maxCodeUnit() {
        // Using 1L keeps the 32-bit shift within long range. For example, 8 bits give 255 and 32
        // bits give 4294967295.
        return (1L << codeUnitBits) - 1;
    }

    /** Whether the prefix's code units are single bytes. */
    public boolean isByteEncoded() {
        return codeUnitBits == 8;
    }

    /** The prefix of a character constant or string literal's
        spelling. */
    public static EncodingPrefix ofLiteral(final String text) {
        for (final EncodingPrefix prefix : values()) {
            final int length = prefix.spelling.length();
            // The length check keeps charAt in bounds. Requiring a quote right after the spelling
            // keeps u from matching a u8 literal, so the order of values() does not decide the
            // result.
            if (text.length() > length && text.startsWith(prefix.spelling)
                    && isQuote(text.charAt(length))) {
                return prefix;
            }
        }
        // Text without a known spelling directly followed by a quote is not a literal.
        throw new IllegalArgumentException(notLiteralMessage(text));
    }

    private static boolean isQuote(final char c) {
        return c == '"' || c == '\'';
    }

    private static String notLiteralMessage(final String text) {
        return "Not a character constant or string literal: " + text;
    }
}
