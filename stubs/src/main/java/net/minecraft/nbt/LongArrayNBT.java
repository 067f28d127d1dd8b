// Stand-in for the Minecraft host (1.16.5): a long array tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** An array of longs. */
public final class LongArrayNBT implements INBT {
    private final long[] values;

    public LongArrayNBT(long[] values) {
        this.values = values;
    }

    /** The array itself (not a copy). */
    public long[] values() {
        return values;
    }

    @Override
    public byte getId() {
        return 12;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (long v : values) {
            out.writeLong(v);
        }
    }

    @Override
    public LongArrayNBT func_74737_b() {
        return new LongArrayNBT(values.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LongArrayNBT a && Arrays.equals(a.values, values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        // Prints like Arrays.toString, not in the game's typed text form with an L; prefix and an
        // L after each value.
        return Arrays.toString(values);
    }
}
