// Stand-in for the host game (Minecraft 1.16.5): section (16-block) coordinates, written from the mod's calls alone.
package net.minecraft.util.math;

public final class SectionPos {
    private SectionPos() {}

    /** The section (and chunk) coordinate holding the block coordinate. */
    public static int func_218159_a(int block) {
        return block >> 4;
    }
}
