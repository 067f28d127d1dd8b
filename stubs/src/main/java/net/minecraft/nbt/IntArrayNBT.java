// Stand-in for the Minecraft host (1.16.5): a int array tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** An array of ints. */
public final class IntArrayNBT implements INBT {
    private final int[] values;

    public IntArrayNBT(int[] values) {
        this.values = values;
    }

    /** The array itself (not a copy). */
    public int[] values() {
        return values;
    }

    @Override
    public byte getId() {
        return 11;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
    }

    @Override
    public IntArrayNBT func_74737_b() {
        return new IntArrayNBT(values.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntArrayNBT a && Arrays.equals(a.values, values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        // Prints like Arrays.toString, not in the game's typed text form with an I; prefix.
        return Arrays.toString(values);
    }
}
