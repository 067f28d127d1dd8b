/*
 * Turns an integer-literal token into its value, radix and suffix. parse picks the radix from the
 * prefix and lets DigitSequences.scan collect the digits and return where they stop. It then
 * matches all remaining text against the IntegerSuffix spellings and reports bad digits, bad
 * suffixes and over-large values to the sink, yet still returns a literal.
 */
package telretra.lang.lex;

import java.math.BigInteger;
import java.util.List;

import telretra.compat.RecordInfo;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

@RecordInfo({"value", "radix", "suffix"})
public final record IntegerLiteral(BigInteger value, int radix, IntegerSuffix suffix) {

    // This is the limit for literals without a bit-precise suffix: 2^64 - 1, that is
    // 18446744073709551615.
    private static final BigInteger UNSIGNED_LONG_LONG_MAX =
            BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

    public static IntegerLiteral parse(Token token, DiagnosticSink diagnostics) {
        String text = token.text();
        int radix = 10;
        int digitStart = 0;
        if (text.startsWith("0x") || text.startsWith("0X")) {
            radix = 16;
            digitStart = 2;
        } else if (text.startsWith("0b") || text.startsWith("0B")) {
            radix = 2;
            digitStart = 2;
        } else if (text.startsWith("0")) {
            radix = 8;
        }

        StringBuilder digits = new StringBuilder();
        int end = DigitSequences.scan(token, digitStart, radix, digits, diagnostics);
        String rest = text.substring(end);
        // A digit left over after scanning lies outside the literal's radix.
        boolean invalidDigit = !rest.isEmpty() && CharacterClasses.isDigit(rest.charAt(0));
        // With no digits, as in a bare "0x", a zero literal with no suffix is returned, so callers
        // still get a value after the report.
        if (digits.isEmpty()) {
            report(token, diagnostics, invalidDigit ? "invalid_digit" : "missing_digits");
            return new IntegerLiteral(BigInteger.ZERO, radix, IntegerSuffix.NONE);
        }

        BigInteger value = new BigInteger(digits.toString(), radix);
        // The suffix must match the whole leftover text: "10lu" gives UL, but "10lL" has no entry
        // and is reported.
        IntegerSuffix suffix = IntegerSuffix.of(rest).orElse(null);
        if (suffix == null) {
            report(token, diagnostics, invalidDigit ? "invalid_digit" : "invalid_suffix");
            suffix = IntegerSuffix.NONE;
        }
        // A wb or uwb suffix lifts the limit; otherwise 2^64 (0x10000000000000000) is reported but
        // still returned with its full value.
        if (!suffix.isBitPrecise() && value.compareTo(UNSIGNED_LONG_LONG_MAX) > 0) {
            diagnostics.report(DiagnosticCode.INTEGER_CONSTANT_TOO_LARGE, token.span(), "literal", text);
        }
        return new IntegerLiteral(value, radix, suffix);
    }

    private static void report(Token token, DiagnosticSink diagnostics, String reason) {
        diagnostics.report(
                DiagnosticCode.INVALID_NUMERIC_LITERAL,
                token.span(),
                "literal",
                token.text(),
                "reason",
                reason);
    }

    // Only the low 64 bits are kept, so 2^64 - 1 comes back as -1.
    public long longBits() {
        return value.longValue();
    }

    // A bit length of 63 or less holds 9223372036854775807 but not 2^63, which needs 64 bits.
    public boolean fitsInLong() {
        return value.bitLength() <= 63;
    }

    public boolean fitsInUnsignedLong() {
        return value.bitLength() <= 64;
    }

    public List<IntegerTypeCandidate> candidateTypes() {
        return IntegerTypeCandidate.candidatesFor(radix, suffix);
    }

}
