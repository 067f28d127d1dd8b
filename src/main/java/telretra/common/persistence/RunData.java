package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.compat.codec.Codecs;

/**
 * One run's simulated inputs: the timed-event horizon in
 * ticks and the lines waiting on standard input.
 *
 * <p>An absent {@code stdin} field reads as an empty list.
 *
 * @param ticks timed-event horizon that reproduces the run
 * @param stdin lines read during the run, in order
 */
@RecordInfo({"ticks", "stdin"})
public record RunData(long ticks, List<String> stdin) {

    /**
     * Bounds one waiting line, in UTF-8 bytes, so a record with an
     * impossibly long line fails at decode.
     */
    public static final int MAX_LINE_BYTES = 65536;

    /**
     * A run record with a non-negative tick count and an optional
     * {@code stdin} list of waiting lines, empty when omitted. Each
     * line is bounded by {@link #MAX_LINE_BYTES}.
     */
    public static final Codec<RunData> CODEC =
            RecordCodecBuilder.create(instance ->
                    instance.group(
                            Codecs.validate(
                                            Codec.LONG,
                                            Codec.checkRange(0L, Long.MAX_VALUE))
                                    .fieldOf("ticks")
                                    .forGetter(RunData::ticks),
                            Codecs.optionalField(
                                            TelretraCodecs.utf8(MAX_LINE_BYTES).listOf(),
                                            "stdin",
                                            RuntimeCompat.listOf())
                                    .forGetter(RunData::stdin))
                            .apply(instance, RunData::new));

    /**
     * Clamps a negative tick count to zero and copies the line list.
     */
    public RunData {
        // The codec rejects negative ticks at decode, but direct construction clamps instead, so
        // new RunData(-5, lines) holds 0 ticks. A decoded record and a constructed one therefore
        // both always hold ticks ≥ 0.
        ticks = Math.max(0L, ticks);
        stdin = RuntimeCompat.listCopyOf(stdin);
    }
}
