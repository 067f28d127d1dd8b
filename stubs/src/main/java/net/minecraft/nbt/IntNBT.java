// Stand-in for the Minecraft host (1.16.5): a int tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A int tag. */
public final class IntNBT extends NumberNBT {
    private final int value;

    public IntNBT(int value) {
        this.value = value;
    }

    /**
     * Makes a new tag on each call, where the game's factory reuses cached tags for small values.
     */
    public static IntNBT of(int value) {
        return new IntNBT(value);
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    @Override
    public IntNBT func_74737_b() {
        return this;
    }
}
