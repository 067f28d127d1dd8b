/*
 * Maps the text after a floating constant's digits and exponent to its suffix. It also recognises
 * the decimal floating suffixes separately, so callers can tell them apart from text that is no
 * suffix at all.
 */
package telretra.lang.lex;

import java.util.Optional;

/**
 * The suffix of a floating constant: none ({@code double}), {@code f} ({@code float}) or
 * {@code l} ({@code long double}).
 */
public enum FloatingSuffix {
    NONE,
    F,
    L;

    /**
     * The suffix spelled {@code text}, in either case; the empty string is {@link #NONE}.
     *
     * @param text the text after the constant's digits and exponent
     * @return the suffix, or empty when it is none of these
     */
    public static Optional<FloatingSuffix> of(String text) {
        // Only exact spellings match; longer text such as "fl" or "lf" gives empty.
        return switch (text) {
            case "" -> Optional.of(NONE);
            case "f", "F" -> Optional.of(F);
            case "l", "L" -> Optional.of(L);
            default -> Optional.empty();
        };
    }

    /** Whether {@code text} is a decimal floating suffix ({@code df}, {@code dd}, {@code dl}), which is not supported. */
    static boolean isDecimalFloatingSuffix(String text) {
        return switch (text) {
            // Only a uniform case counts, so "dF" or "Df" return false.
            case "df", "dd", "dl", "DF", "DD", "DL" -> true;
            default -> false;
        };
    }
}
