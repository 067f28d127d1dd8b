// Stand-in for the Minecraft host (1.16.5): the empty tag.
package net.minecraft.nbt;

import java.io.DataOutput;

/** The tag that stands for nothing (it ends a compound in the binary form). */
public final class EndNBT implements INBT {
    public static final EndNBT INSTANCE = new EndNBT();

    private EndNBT() {
    }

    @Override
    public byte getId() {
        return 0;
    }

    @Override
    public void write(DataOutput out) {
    }

    @Override
    public EndNBT func_74737_b() {
        return this;
    }

    @Override
    public String toString() {
        return "END";
    }
}
