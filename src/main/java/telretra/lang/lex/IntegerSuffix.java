/*
 * Describes integer-literal suffixes by two flags, unsigned and bit-precise, and maps each
 * accepted spelling to its constant. The table is built once from lowercase and uppercase
 * spellings. An unsigned marker is paired with each size part in both orders. Lookup through of is
 * an exact match on the text after the digits, so any spelling not in the table yields an empty
 * Optional.
 */
package telretra.lang.lex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.compat.RuntimeCompat;

public enum IntegerSuffix {

    NONE(false, false),
    U(true, false),
    L(false, false),
    UL(true, false),
    LL(false, false),
    ULL(true, false),
    WB(false, true),
    UWB(true, true);

    private final boolean unsigned;
    private final boolean bitPrecise;

    IntegerSuffix(boolean unsigned, boolean bitPrecise) {
        this.unsigned = unsigned;
        this.bitPrecise = bitPrecise;
    }

    public boolean isUnsigned() {
        return unsigned;
    }

    public boolean isBitPrecise() {
        return bitPrecise;
    }

    public static Optional<IntegerSuffix> of(String text) {
        return Optional.ofNullable(BY_SPELLING.get(text));
    }

    /**
     * This is built after the constants, since enum constants initialize before later static
     * fields, so spellings can refer to them safely.
     */
    private static final Map<String, IntegerSuffix> BY_SPELLING = spellings();

    private static Map<String, IntegerSuffix> spellings() {
        Map<String, IntegerSuffix> map = new LinkedHashMap<>();
        // An empty string stands for a literal with nothing after its digits.
        map.put("", NONE);
        List<String> unsignedSpellings = RuntimeCompat.listOf("u", "U");
        List<String> longSpellings = RuntimeCompat.listOf("l", "L");
        // Only the two same-case spellings of the double-long suffix are listed, so mixed forms
        // such as "lL" are rejected.
        List<String> longLongSpellings = RuntimeCompat.listOf("ll", "LL");
        List<String> bitPreciseSpellings = RuntimeCompat.listOf("wb", "WB");
        for (String u : unsignedSpellings) {
            map.put(u, IntegerSuffix.U);
        }
        putCombinations(map, unsignedSpellings, longSpellings, IntegerSuffix.L, IntegerSuffix.UL);
        putCombinations(map, unsignedSpellings, longLongSpellings, IntegerSuffix.LL, IntegerSuffix.ULL);
        putCombinations(map, unsignedSpellings, bitPreciseSpellings, IntegerSuffix.WB, IntegerSuffix.UWB);
        return RuntimeCompat.mapCopyOf(map);
    }

    // The unsigned marker may come before or after the size part.
    private static void putCombinations(
            Map<String, IntegerSuffix> map,
            List<String> unsignedSpellings,
            List<String> sizeSpellings,
            IntegerSuffix plain,
            IntegerSuffix combined) {
        // For the long suffix this adds "l", "L" and, as UL, "ul", "lu", "Ul", "lU", "uL", "Lu",
        // "UL" and "LU", ten keys in all.
        for (String size : sizeSpellings) {
            map.put(size, plain);
            for (String u : unsignedSpellings) {
                map.put(u + size, combined);
                map.put(size + u, combined);
            }
        }
    }

}
