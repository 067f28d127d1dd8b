// Stand-in for the Minecraft host (1.16.5): a byte array tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** An array of bytes. */
public final class ByteArrayNBT implements INBT {
    private final byte[] values;

    public ByteArrayNBT(byte[] values) {
        this.values = values;
    }

    /** The array itself (not a copy). */
    public byte[] values() {
        return values;
    }

    @Override
    public byte getId() {
        return 7;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (byte v : values) {
            out.writeByte(v);
        }
    }

    @Override
    public ByteArrayNBT func_74737_b() {
        return new ByteArrayNBT(values.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArrayNBT a && Arrays.equals(a.values, values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        // Prints like Arrays.toString, not in the game's typed text form with a B; prefix and a B
        // after each value.
        return Arrays.toString(values);
    }
}
