// Stand-in for the Minecraft host (1.16.5): a double tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A double tag. */
public final class DoubleNBT extends NumberNBT {
    private final double value;

    public DoubleNBT(double value) {
        this.value = value;
    }

    /**
     * Always makes a new tag, where the game's factory hands out one shared tag for zero.
     */
    public static DoubleNBT of(double value) {
        return new DoubleNBT(value);
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public byte getId() {
        return 6;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(value);
    }

    @Override
    public DoubleNBT func_74737_b() {
        return this;
    }
}
