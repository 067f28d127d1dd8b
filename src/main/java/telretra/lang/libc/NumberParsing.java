/*
 * Parses C-style numeric text from a byte array into integers or floating values. Both parsers
 * skip leading space, read an optional sign, choose a base or notation, and scan the longest valid
 * prefix. Each returns a record holding the value, a range-error flag and the count of bytes
 * consumed, where a count of zero means no number was found. Floating text is rebuilt into a
 * string that Java's Double and Float parsers accept.
 */
package telretra.lang.libc;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import telretra.compat.RecordInfo;

final class NumberParsing {
    private NumberParsing() {
    }

    static @RecordInfo({"value", "overflow", "consumed", "invalidBase"}) record IntegerResult(long value, boolean overflow, int consumed, boolean invalidBase) {}

    static @RecordInfo({"value", "outOfRange", "consumed"}) record FloatingResult(double value, boolean outOfRange, int consumed) {}

    // Quiet NaN with the sign bit set.
    static final double NEGATIVE_NAN = Double.longBitsToDouble(0xfff8000000000000L);

    /**
     * Base 0 auto-detects hex, octal or decimal, and any other base outside 2 to 36 returns
     * invalidBase with nothing consumed. Digits build up as an unsigned 64-bit value. After an
     * overflow, digits are still consumed but the value stops changing.
     */
    static IntegerResult parseInteger(byte[] input, int requestedBase, boolean unsigned) {
        int base = requestedBase;
        if (base != 0 && (base < 2 || base > 36)) {
            return new IntegerResult(0, false, 0, true);
        }

        int p = skipSpace(input, 0);
        boolean negative = false;
        if (p < input.length && (input[p] == '+' || input[p] == '-')) {
            negative = input[p] == '-';
            p++;
        }

        // The 0x prefix is taken only when a hex digit follows it. So with base 0, "0xg" falls to
        // octal and consumes just the "0".
        if ((base == 0 || base == 16)
                && p + 1 < input.length
                && input[p] == '0'
                && (input[p + 1] == 'x' || input[p + 1] == 'X')
                && p + 2 < input.length
                && digitValue(input[p + 2]) < 16) {
            base = 16;
            p += 2;
        } else if (base == 0) {
            if (p < input.length && input[p] == '0') {
                base = 8;
            } else {
                base = 10;
            }
        }

        int digitsStart = p;
        long value = 0;
        boolean overflow = false;
        // This is the largest value that can be multiplied by the base without passing 2^64-1. For
        // base 10 it is 1844674407370955161.
        long limit = Long.divideUnsigned(-1L, base);

        while (p < input.length) {
            int digit = digitValue(input[p]);
            if (digit >= base) {
                break;
            }
            if (Long.compareUnsigned(value, limit) > 0) {
                overflow = true;
            } else {
                long next = value * base;
                // next + digit fits only when next is at most 2^64-1 minus digit, compared
                // unsigned.
                if (Long.compareUnsigned(next, -1L - digit) > 0) {
                    overflow = true;
                } else {
                    value = next + digit;
                }
            }
            p++;
        }

        // With no digits, the skipped space and sign are not counted as consumed either.
        if (p == digitsStart) {
            return new IntegerResult(0, false, 0, false);
        }

        if (unsigned) {
            if (overflow) {
                return new IntegerResult(-1, true, p, false);
            }
            // Negation wraps in unsigned mode, so "-1" gives all bits set.
            return new IntegerResult(negative ? -value : value, false, p, false);
        }

        long max = negative ? Long.MIN_VALUE : Long.MAX_VALUE;
        // A negative magnitude may reach 2^63, which is Long.MIN_VALUE read unsigned, while a
        // positive one may reach only 2^63-1. For "-9223372036854775808", -value stays
        // Long.MIN_VALUE, which is the correct result.
        if (overflow || Long.compareUnsigned(value, negative ? Long.MIN_VALUE : Long.MAX_VALUE) > 0) {
            return new IntegerResult(max, true, p, false);
        }
        return new IntegerResult(negative ? -value : value, false, p, false);
    }

    static FloatingResult parseDouble(byte[] input) {
        return parseFloating(input, false);
    }

    static FloatingResult parseFloat(byte[] input) {
        return parseFloating(input, true);
    }

    private static FloatingResult parseFloating(byte[] input, boolean single) {
        int p = skipSpace(input, 0);
        boolean negative = false;
        if (p < input.length && (input[p] == '+' || input[p] == '-')) {
            negative = input[p] == '-';
            p++;
        }

        // ISO-8859-1 maps each byte to one char, so string indexes match input offsets.
        String remainder = new String(input, p, input.length - p, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
        if (remainder.startsWith("inf")) {
            // "infinity" consumes 8 bytes and any other "inf" prefix consumes 3, so "infin" stops
            // after "inf".
            int consumed = p + (remainder.startsWith("infinity") ? 8 : 3);
            double value = negative ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
            return new FloatingResult(value, false, consumed);
        }
        if (remainder.startsWith("nan")) {
            int consumed = p + 3;
            // A parenthesized run of letters, digits and underscores is consumed only when the
            // closing ')' is present. Otherwise only "nan" counts.
            if (consumed < input.length && input[consumed] == '(') {
                int end = consumed + 1;
                while (end < input.length && isNanChar(input[end])) {
                    end++;
                }
                if (end < input.length && input[end] == ')') {
                    consumed = end + 1;
                }
            }
            double value = negative ? NEGATIVE_NAN : Double.NaN;
            return new FloatingResult(value, false, consumed);
        }

        boolean hex = p + 1 < input.length && input[p] == '0' && (input[p + 1] == 'x' || input[p + 1] == 'X');
        int start = p;
        int mantissaStart = hex ? p + 2 : p;
        int cursor = mantissaStart;
        int exponentCursor;
        boolean digits = false;
        int radix = hex ? 16 : 10;
        boolean nonzero = false;

        while (cursor < input.length && digitValue(input[cursor]) < radix) {
            // Records whether any mantissa digit is non-zero. This way only real non-zero input
            // that lands below the normal range is flagged as underflow.
            nonzero |= input[cursor] != '0';
            cursor++;
            digits = true;
        }
        if (cursor < input.length && input[cursor] == '.') {
            cursor++;
            while (cursor < input.length && digitValue(input[cursor]) < radix) {
                nonzero |= input[cursor] != '0';
                cursor++;
                digits = true;
            }
        }
        if (!digits) {
            // "0x" without hex digits parses as the leading "0" alone.
            if (hex) {
                return new FloatingResult(negative ? -0.0 : 0.0, false, start + 1);
            }
            // With no mantissa digits, even the sign and any leading space are left unconsumed.
            return new FloatingResult(0.0, false, 0);
        }

        byte marker = hex ? (byte) 'p' : (byte) 'e';
        boolean exponent = false;
        // OR-ing 0x20 lowercases letters, so 'E' and 'P' also match. The exponent counts only if
        // at least one digit follows it. Otherwise cursor stays before the marker, and "1e+"
        // consumes just "1".
        if (cursor < input.length && (input[cursor] | 0x20) == marker) {
            exponentCursor = cursor + 1;
            if (exponentCursor < input.length && (input[exponentCursor] == '+' || input[exponentCursor] == '-')) {
                exponentCursor++;
            }
            int digitsStart = exponentCursor;
            while (exponentCursor < input.length && digitValue(input[exponentCursor]) < 10) {
                exponentCursor++;
            }
            if (exponentCursor > digitsStart) {
                cursor = exponentCursor;
                exponent = true;
            }
        }

        // The sign and the 0x prefix are left out here. The sign is applied after parsing.
        String text = new String(input, mantissaStart, cursor - mantissaStart, StandardCharsets.ISO_8859_1);
        if (hex) {
            if (!exponent) {
                // The binary exponent is supplied, so "0x1.8" becomes "0x1.8p0", which is 1.5.
                text = text + "p0";
            }
            text = "0x" + text;
        } else if (text.startsWith(".")) {
            text = "0" + text;
        }

        double value;
        boolean outOfRange;
        if (single) {
            float parsed = Float.parseFloat(text);
            value = parsed;
            // Out of range means overflow to infinity, or non-zero input whose result is below
            // MIN_NORMAL. For example "1e-40" as float gives a subnormal and is flagged.
            outOfRange = Float.isInfinite(parsed) || (nonzero && Math.abs(parsed) < Float.MIN_NORMAL);
        } else {
            double parsed = Double.parseDouble(text);
            value = parsed;
            outOfRange = Double.isInfinite(parsed) || (nonzero && Math.abs(parsed) < Double.MIN_NORMAL);
        }
        // Applying the sign afterwards makes "-0" yield -0.0.
        return new FloatingResult(negative ? -value : value, outOfRange, cursor);
    }

    static int skipSpace(byte[] input, int offset) {
        int p = offset;
        // Masking to 0-255 passes the unsigned byte value to the space test.
        while (p < input.length && Ctype.isSpace(input[p] & 0xff)) {
            p++;
        }
        return p;
    }

    // Returns 99 for bytes that are not a digit in any base up to 36.
    private static int digitValue(byte value) {
        if (value >= '0' && value <= '9') return value - '0';
        if (value >= 'a' && value <= 'z') return value - 'a' + 10;
        if (value >= 'A' && value <= 'Z') return value - 'A' + 10;
        return 99;
    }

    private static boolean isNanChar(byte value) {
        int digit = digitValue(value);
        // Accepts ASCII letters, digits and underscore.
        return digit < 36 || value == '_';
    }

}
