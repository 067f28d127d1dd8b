// Stand-in for the Minecraft host (1.16.5): a named-binary-tag value, written from the mod's calls alone.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** One tag value: a number, a string, an array, a list or a compound. */
public interface INBT {
    /** The tag's type id in the binary form (1 byte, 2 short, 3 int, ... 10 compound, 12 long array). */
    byte getId();

    /** Writes the payload (without type and name) in the binary form. */
    void write(DataOutput out) throws IOException;

    /** A deep copy. */
    INBT func_74737_b();
}
