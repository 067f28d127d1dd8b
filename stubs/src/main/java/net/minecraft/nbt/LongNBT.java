// Stand-in for the Minecraft host (1.16.5): a long tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A long tag. */
public final class LongNBT extends NumberNBT {
    private final long value;

    public LongNBT(long value) {
        this.value = value;
    }

    public static LongNBT of(long value) {
        // Makes a new tag on each call, where the game's factory reuses cached tags for small
        // values.
        return new LongNBT(value);
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public byte getId() {
        return 4;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    @Override
    public LongNBT func_74737_b() {
        return this;
    }
}
