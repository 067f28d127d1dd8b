// Stand-in for the Minecraft host (1.16.5): a byte tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A byte tag. */
public final class ByteNBT extends NumberNBT {
    private final byte value;

    public ByteNBT(byte value) {
        this.value = value;
    }

    /**
     * Makes a new tag on each call, where the game's factory hands out one cached tag per byte
     * value.
     */
    public static ByteNBT of(byte value) {
        return new ByteNBT(value);
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(value);
    }

    @Override
    public ByteNBT func_74737_b() {
        return this;
    }
}
