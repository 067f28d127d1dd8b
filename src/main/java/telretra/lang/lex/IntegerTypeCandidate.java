/*
 * Gives, for a radix and suffix, the ordered list of integer types a literal may take.
 */
package telretra.lang.lex;

import java.util.List;

import telretra.compat.RuntimeCompat;

public enum IntegerTypeCandidate {

    INT,
    UNSIGNED_INT,
    LONG,
    UNSIGNED_LONG,
    LONG_LONG,
    UNSIGNED_LONG_LONG,
    BIT_PRECISE;

    public static List<IntegerTypeCandidate> candidatesFor(int radix, IntegerSuffix suffix) {
        // Decimal literals without an unsigned suffix list only signed types, while other radixes
        // add the unsigned type after each signed one.
        boolean decimal = radix == 10;
        return switch (suffix) {
            case NONE -> decimal
                    ? RuntimeCompat.listOf(INT, LONG, LONG_LONG)
                    : RuntimeCompat.listOf(INT, UNSIGNED_INT, LONG, UNSIGNED_LONG, LONG_LONG, UNSIGNED_LONG_LONG);
            case U -> RuntimeCompat.listOf(UNSIGNED_INT, UNSIGNED_LONG, UNSIGNED_LONG_LONG);
            case L -> decimal
                    ? RuntimeCompat.listOf(LONG, LONG_LONG)
                    : RuntimeCompat.listOf(LONG, UNSIGNED_LONG, LONG_LONG, UNSIGNED_LONG_LONG);
            case UL -> RuntimeCompat.listOf(UNSIGNED_LONG, UNSIGNED_LONG_LONG);
            case LL -> decimal
                    ? RuntimeCompat.listOf(LONG_LONG)
                    : RuntimeCompat.listOf(LONG_LONG, UNSIGNED_LONG_LONG);
            case ULL -> RuntimeCompat.listOf(UNSIGNED_LONG_LONG);
            // Both bit-precise suffixes name a single candidate, whether signed or not.
            case WB, UWB -> RuntimeCompat.listOf(BIT_PRECISE);
        };
    }

}
