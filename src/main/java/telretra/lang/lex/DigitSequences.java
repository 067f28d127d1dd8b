/*
 * Collects the digits of one radix from a numeric token's text and drops the digit separators. It
 * returns the index where it stopped, so the caller can go on to read a point, an exponent or a
 * suffix from there. Bad separators are reported to the sink as they are found.
 */
package telretra.lang.lex;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/**
 * Reads the digit sequences of numeric constants, with the digit separators of C23
 * ({@code 1'000'000}).
 */
final class DigitSequences {

    private DigitSequences() {}

    /**
     * Reads the digits of {@code radix} from {@code index} in the token's text, appending them,
     * without separators, to {@code digits}. A separator must stand between two digits; one that
     * does not is reported and skipped.
     *
     * @param token the numeric token
     * @param index where the digits start
     * @param radix 2, 8, 10 or 16
     * @param digits receives the digits read
     * @param diagnostics the diagnostic sink
     * @return the index just past the digits read
     */
    static int scan(Token token, int index, int radix, StringBuilder digits, DiagnosticSink diagnostics) {
        String text = token.text();
        boolean any = false;
        while (index < text.length()) {
            char c = text.charAt(index);
            if (CharacterClasses.isDigit(c, radix)) {
                digits.append(c);
                any = true;
                index++;
            } else if (c == '\'' && any) {
                // Example: in "1''2" the first quote is followed by another quote, so it is
                // reported and scanning returns 2, the index of the second quote. A trailing "1'"
                // is reported the same way.
                if (index + 1 >= text.length() || !CharacterClasses.isDigit(text.charAt(index + 1), radix)) {
                    diagnostics.report(DiagnosticCode.INVALID_NUMERIC_LITERAL, token.span(),
                            "literal", text, "reason", "digit_separator");
                    return index + 1;
                }
                index++;
            } else {
                break;
            }
        }
        return index;
    }
}
