// Stand-in for the Minecraft host (1.16.5): a string tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A string tag. */
public final class StringNBT implements INBT {
    private final String value;

    public StringNBT(String value) {
        // Null is accepted here; the game's constructor rejects it with a NullPointerException.
        this.value = value;
    }

    public static StringNBT of(String value) {
        return new StringNBT(value);
    }

    /** The string. */
    public String value() {
        return value;
    }

    @Override
    public byte getId() {
        return 8;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    @Override
    public StringNBT func_74737_b() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringNBT s && s.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return '"' + value + '"';
    }
}
