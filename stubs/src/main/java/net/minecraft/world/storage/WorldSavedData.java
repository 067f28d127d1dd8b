// Stand-in for the host game (Minecraft 1.16.5): data a level keeps in a file of its own, written from the mod's calls alone.
package net.minecraft.world.storage;

import net.minecraft.nbt.CompoundNBT;

public abstract class WorldSavedData {
    private final String id;
    private boolean dirty;

    public WorldSavedData(String id) {
        this.id = id;
    }

    /** Reads the data from the file's {@code data} tag. */
    public abstract void func_76184_a(CompoundNBT tag);

    /** Writes the data into the tag and returns it. */
    public abstract CompoundNBT func_189551_b(CompoundNBT tag);

    /** Marks the data as changed, so it is saved. */
    public void func_76185_a() {
        this.dirty = true;
    }

    /** The name of the data's file. */
    public String id() {
        return id;
    }

    boolean dirty() {
        return dirty;
    }

    void saved() {
        this.dirty = false;
    }
}
