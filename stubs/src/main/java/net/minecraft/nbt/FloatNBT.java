// Stand-in for the Minecraft host (1.16.5): a float tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A float tag. */
public final class FloatNBT extends NumberNBT {
    private final float value;

    public FloatNBT(float value) {
        this.value = value;
    }

    public static FloatNBT of(float value) {
        return new FloatNBT(value);
    }

    /** The tag holding {@code value}. */
    public static FloatNBT func_229689_a_(float value) {
        // Always makes a new tag, where the game's factory hands out one shared tag for zero.
        return new FloatNBT(value);
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public byte getId() {
        return 5;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(value);
    }

    @Override
    public FloatNBT func_74737_b() {
        return this;
    }
}
