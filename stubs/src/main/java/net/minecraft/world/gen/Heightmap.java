// Stand-in for the host game (Minecraft 1.16.5): per-column surface heights, written from the mod's calls alone.
package net.minecraft.world.gen;

public final class Heightmap {
    private Heightmap() {
    }

    /**
     * The game's Type enum has five more kinds of height map.
     */
    public enum Type {
        /** The first block above anything solid, leaves not counted. */
        MOTION_BLOCKING_NO_LEAVES
    }
}
