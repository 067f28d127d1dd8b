// Stand-in for the Minecraft host (1.16.5): a short tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A short tag. */
public final class ShortNBT extends NumberNBT {
    private final short value;

    public ShortNBT(short value) {
        this.value = value;
    }

    public static ShortNBT of(short value) {
        // Always a new tag here; the game reuses cached tags for small values.
        return new ShortNBT(value);
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public byte getId() {
        return 2;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeShort(value);
    }

    @Override
    public ShortNBT func_74737_b() {
        return this;
    }
}
