/*
 * Turns one decoded character of a character constant or string literal into code units, appended
 * to a list the caller owns, according to the encoding prefix. A numeric escape skips encoding and
 * becomes a single unit; it is reported and masked when it exceeds the prefix's maximum. Any other
 * character is encoded as UTF-8, as UTF-16 with surrogate pairs, or as one 32-bit unit.
 */
package telretra.lang.lex;

import java.util.List;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/**
 * Encodes decoded characters into the code units of a literal's encoding: UTF-8 for unprefixed
 * and {@code u8} literals, UTF-16 for {@code u}, UTF-32 for {@code U} and {@code L}.
 */
final class CodeUnits {

    private CodeUnits() {}

    /**
     * Appends the code units of one decoded character. A numeric escape is one code unit of its
     * value; a value the unit cannot hold is reported and cut to the unit's width.
     *
     * @param token the literal token, for diagnostics
     * @param character the decoded character
     * @param prefix the literal's encoding prefix
     * @param units receives the code units
     * @param sink the diagnostic sink
     */
    static void encode(Token token, EscapeSequences.DecodedCharacter character, EncodingPrefix prefix,
            List<Long> units, DiagnosticSink sink) {
        long value = character.value();
        if (character.numeric()) {
            // With a maximum of 0xFF, an escape worth 0x1FF is reported and then masked to 0x1FF &
            // 0xFF = 0xFF.
            if (value > prefix.maxCodeUnit()) {
                String text = token.text();
                // Both substring bounds are clamped to the text length, so a decoded offset or
                // length that runs past the token's text still gives a valid range.
                int end = Math.min(text.length(), character.offset() + character.length());
                sink.report(DiagnosticCode.INVALID_ESCAPE_SEQUENCE,
                        TokenSpans.within(token, character.offset(), character.length()),
                        "escape", text.substring(Math.min(character.offset(), end), end));
                value &= prefix.maxCodeUnit();
            }
            units.add(value);
            return;
        }
        switch (prefix) {
            case NONE, UTF8 -> utf8(value, units);
            case UTF16 -> {
                // Example: U+1F600 gives offset 0xF600, so the high unit is 0xD800 + 0x3D = 0xD83D
                // and the low unit is 0xDC00 + 0x200 = 0xDE00.
                if (value >= 0x10000) {
                    long offset = value - 0x10000;
                    units.add(0xD800 + (offset >> 10));
                    units.add(0xDC00 + (offset & 0x3FF));
                } else {
                    units.add(value);
                }
            }
            case UTF32, WIDE -> units.add(value);
        }
    }

    /**
     * Picks the one- to four-byte form by value range. Java precedence reads value >> 6 & 0x3F as
     * (value >> 6) & 0x3F, with | applied last. Example: 0xE9 gives 0xC0 | 3 = 0xC3, then 0x80 |
     * 0x29 = 0xA9.
     */
    private static void utf8(long value, List<Long> units) {
        if (value < 0x80) {
            units.add(value);
        } else if (value < 0x800) {
            units.add(0xC0 | value >> 6);
            units.add(0x80 | value & 0x3F);
        } else if (value < 0x10000) {
            units.add(0xE0 | value >> 12);
            units.add(0x80 | value >> 6 & 0x3F);
            units.add(0x80 | value & 0x3F);
        } else {
            units.add(0xF0 | value >> 18);
            units.add(0x80 | value >> 12 & 0x3F);
            units.add(0x80 | value >> 6 & 0x3F);
            units.add(0x80 | value & 0x3F);
        }
    }
}
