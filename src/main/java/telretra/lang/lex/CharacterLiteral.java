/*
 * Turns a character-constant token into an immutable value that holds its encoding prefix, its
 * decoded characters and its numeric value. parse decodes the escapes and converts each character
 * into code units for the prefix. valueOf then reduces those units to a single number. Both report
 * diagnostics to the sink as they go. equals, hashCode and toString all cover the same three
 * fields.
 */
package telretra.lang.lex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/**
 * A character constant ({@code 'x'}) with its escape sequences resolved
 * and its value computed from its encoded code units.
 */
@RecordInfo({"prefix", "characters", "value"})
public final class CharacterLiteral {

    private final EncodingPrefix prefix;
    private final List<Integer> characters;
    private final long value;

    public CharacterLiteral(
            final EncodingPrefix prefix,
            final List<Integer> characters,
            final long value) {
        this.characters = RuntimeCompat.listCopyOf(characters);
        this.prefix = prefix;
        this.value = value;
    }

    /**
     * Decodes a character constant token into its resolved characters
     * and value, reporting escape and encoding diagnostics to
     * {@code sink}.
     */
    public static CharacterLiteral parse(final Token token, final DiagnosticSink sink) {
        // Only character constants can be decoded here; any other token is a caller error, thrown
        // rather than reported as a diagnostic.
        if (token.kind() != TokenKind.CHARACTER_CONSTANT) {
            throw new IllegalArgumentException(notCharacterConstantMessage(String.valueOf(token)));
        }
        final List<EscapeSequences.DecodedCharacter> decoded = EscapeSequences.decode(token, sink);
        final EncodingPrefix prefix = EncodingPrefix.ofLiteral(token.text());
        final List<Integer> characters = new ArrayList<>(decoded.size());
        final List<Long> units = new ArrayList<>(decoded.size());
        for (final EscapeSequences.DecodedCharacter character : decoded) {
            // The cap applies only from above, so the characters list holds ints while the encoder
            // still receives the full decoded value.
            characters.add((int) Math.min(character.value(), Integer.MAX_VALUE));
            // One character may append several code units, so units can end up longer than
            // characters.
            CodeUnits.encode(token, character, prefix, units, sink);
        }
        // An empty constant still yields a literal with value 0, so processing can continue after
        // the diagnostic.
        if (units.isEmpty()) {
            sink.report(DiagnosticCode.EMPTY_CHARACTER_CONSTANT, token.span());
            return new CharacterLiteral(prefix, characters, 0);
        }
        return new CharacterLiteral(prefix, characters, valueOf(token, prefix, units, sink));
    }

    // A single code unit takes the value of the prefix's character type;
    // a prefixed multi-unit constant keeps only its last unit, and an
    // unprefixed one folds its units together byte by byte.
    private static long valueOf(
            final Token token,
            final EncodingPrefix prefix,
            final List<Long> units,
            final DiagnosticSink sink) {
        // For example, unprefixed '\xFF' gives unit 255, which the byte cast sign-extends to -1;
        // WIDE likewise sign-extends through int, while UTF prefixes keep the unit as it is.
        if (units.size() == 1) {
            final long unit = units.get(0);
            return switch (prefix) {
                case NONE -> (byte) unit;
                case WIDE -> (int) unit;
                case UTF8, UTF16, UTF32 -> unit;
            };
        }
        if (prefix != EncodingPrefix.NONE) {
            // Prefixed constants keep only their last code unit.
            sink.report(
                    DiagnosticCode.CHARACTER_CONSTANT_OUT_OF_RANGE,
                    token.span(),
                    "literal", token.text());
            // The one-element sublist takes the single-unit branch, so the recursion reports
            // nothing further.
            return valueOf(token, prefix, units.subList(units.size() - 1, units.size()), sink);
        }
        // Beyond four units the int fold cannot hold every byte, so this case is reported as out
        // of range rather than as a plain multi-character constant.
        if (units.size() > 4) {
            sink.report(
                    DiagnosticCode.CHARACTER_CONSTANT_OUT_OF_RANGE,
                    token.span(),
                    "literal", token.text());
        } else {
            sink.report(
                    DiagnosticCode.MULTI_CHARACTER_CONSTANT,
                    token.span(),
                    "literal", token.text());
        }
        // For example, 'ab' folds 0x61 and then 0x62 into 0x6162, which is 24930; with more than
        // four units the shifts push the earlier ones out, leaving the last four.
        int folded = 0;
        for (final long unit : units) {
            folded = (folded << 8) | (int) unit;
        }
        return folded;
    }

    private static String notCharacterConstantMessage(final String token) {
        return "Not a character constant: " + token;
    }

    @Override
    public final String toString() {
        return "CharacterLiteral[prefix=" + prefix
                + ", characters=" + characters
                + ", value=" + value + "]";
    }

    @Override
    public final int hashCode() {
        // The hash mixes the same three fields that equals compares, so equal literals always hash
        // alike.
        int result = 0;
        result = result * 31 + Objects.hashCode(prefix);
        result = result * 31 + Objects.hashCode(characters);
        result = result * 31 + Long.hashCode(value);
        return result;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CharacterLiteral)) {
            return false;
        }
        final CharacterLiteral other = (CharacterLiteral) o;
        return Objects.equals(prefix, other.prefix)
                && Objects.equals(characters, other.characters)
                && value == other.value;
    }

    public EncodingPrefix prefix() {
        return prefix;
    }

    /**
     * Decoded character values, each clamped to the {@code int} range.
     */
    public List<Integer> characters() {
        return characters;
    }

    public long value() {
        return value;
    }
}
