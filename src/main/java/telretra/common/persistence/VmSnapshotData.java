package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.ByteBuffer;
import java.util.Objects;

import telretra.compat.RecordInfo;
import telretra.compat.codec.Codecs;
import telretra.content.runtime.AutomatonModel;

/**
 * Serializable runtime state of a VM unit: the {@link #bytecodeFormat()} stamp,
 * the byte image of the unit, the pending ticks and the seed.
 */
@RecordInfo({"bytecodeFormat", "unit", "pendingTicks", "seed"})
public final class VmSnapshotData {
    /** Fixed slack added to the RAM-based bound of the persisted image. */
    private static final long UPGRADE_SLACK_BYTES = 1L << 20;

    private final int bytecodeFormat;
    private final ByteBuffer unit;
    private final int pendingTicks;
    private final long seed;

    /** The first bytecode format. */
    public static final int FIRST_FORMAT = 2;

    /** An empty snapshot: first format, no image, nothing pending. */
    public static final VmSnapshotData EMPTY = new VmSnapshotData(
        FIRST_FORMAT,
        ByteBuffer.allocate(0),
        0);

    // Missing unit, tick and seed fields decode to an empty image, 0 and 0L.
    public static final MapCodec<VmSnapshotData> MAP_CODEC = RecordCodecBuilder.mapCodec(instance ->
        instance.group(
            TelretraCodecs.pinned(Codec.INT, "bytecode_format", FIRST_FORMAT).forGetter(VmSnapshotData::bytecodeFormat),
            Codecs.optionalField(Codec.BYTE_BUFFER, "unit_state", ByteBuffer.allocate(0)).forGetter(VmSnapshotData::unit),
            Codecs.optionalField(Codec.intRange(0, Integer.MAX_VALUE), "pending_ticks", 0).forGetter(VmSnapshotData::pendingTicks),
            Codecs.optionalField(Codec.LONG, "vm_seed", 0L).forGetter(VmSnapshotData::seed))
        .apply(instance, VmSnapshotData::new));
    public static final Codec<VmSnapshotData> CODEC = MAP_CODEC.codec();

    public VmSnapshotData(int bytecodeFormat, ByteBuffer unit, int pendingTicks, long seed) {
        // The codec already rejects negative ticks on decode; this covers direct construction and
        // withPendingTicks.
        if (pendingTicks < 0) {
            throw new IllegalArgumentException("Negative pending ticks " + pendingTicks);
        }
        this.bytecodeFormat = bytecodeFormat;
        // Keep only a read-only view so holders of this snapshot cannot write the image through
        // it; the view's position is never moved here.
        this.unit = unit.asReadOnlyBuffer();
        this.pendingTicks = pendingTicks;
        this.seed = seed;
    }

    /** Constructor with seed 0. */
    public VmSnapshotData(int bytecodeFormat, ByteBuffer unit, int pendingTicks) {
        this(bytecodeFormat, unit, pendingTicks, 0L);
    }

    /**
     * The largest persisted image a loaded unit may carry: 10x the board RAM
     * plus a fixed slack.
     */
    public static long maxBytes(long ramBytes) {
        // Example: 65536 bytes of RAM allows 655360 + 1048576 = 1703936 bytes.
        return 10L * ramBytes + UPGRADE_SLACK_BYTES;
    }

    /** Whether the persisted image may load on a unit of this RAM size. */
    public boolean fits(AutomatonModel.Hardware hardware) {
        // remaining() is the whole image size because the stored position never advances.
        return unit.remaining() <= maxBytes(hardware.ramBytes());
    }

    /** A read-only view of the unit image. */
    public ByteBuffer unit() {
        return unit.asReadOnlyBuffer();
    }

    /** A copy of the unit image's bytes. */
    public byte[] unitBytes() {
        byte[] bytes = new byte[unit.remaining()];
        // Read through a duplicate so the stored position stays put; a direct get would leave
        // remaining() at 0 for every later call.
        unit.duplicate().get(bytes);
        return bytes;
    }

    /** A copy of this snapshot with the given pending ticks. */
    public VmSnapshotData withPendingTicks(int pendingTicks) {
        return new VmSnapshotData(bytecodeFormat, unit, pendingTicks, seed);
    }

    @Override
    public final String toString() {
        // The image prints as buffer position, limit and capacity, not its bytes.
        return "VmSnapshotData[bytecodeFormat=" + bytecodeFormat + ", unit=" + unit + ", pendingTicks="
            + pendingTicks + ", seed=" + seed + "]";
    }

    @Override
    public final int hashCode() {
        int result = 0;
        result = 31 * result + Integer.hashCode(bytecodeFormat);
        // ByteBuffer hashes and compares its remaining bytes, so snapshots with equal image
        // contents are equal whatever buffer backs them.
        result = 31 * result + Objects.hashCode(unit);
        result = 31 * result + Integer.hashCode(pendingTicks);
        result = 31 * result + Long.hashCode(seed);
        return result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VmSnapshotData)) {
            return false;
        }
        VmSnapshotData other = (VmSnapshotData) o;
        return bytecodeFormat == other.bytecodeFormat
            && Objects.equals(unit, other.unit)
            && pendingTicks == other.pendingTicks
            && seed == other.seed;
    }

    public int bytecodeFormat() {
        return bytecodeFormat;
    }

    public int pendingTicks() {
        return pendingTicks;
    }

    public long seed() {
        return seed;
    }
}
