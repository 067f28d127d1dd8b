// Stand-in for the host game (Minecraft 1.16.5): the sounds of a block; inert, written from the mod's calls alone.
package net.minecraft.block;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;

/**
 * This stub carries only the place sound; the game's type also has break, step, hit and fall
 * sounds.
 */
public class SoundType {
    private final float volume;
    private final float pitch;
    private final SoundEvent placeSound;

    public SoundType(float volume, float pitch, SoundEvent placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = placeSound;
    }

    /** The sound every block here makes unless its properties say otherwise. */
    static final SoundType DEFAULT = new SoundType(1.0F, 1.0F, new SoundEvent(new ResourceLocation("block.stone.place")));

    public float func_185843_a() {
        return volume;
    }

    public float func_185847_b() {
        return pitch;
    }

    public SoundEvent func_185841_e() {
        return placeSound;
    }
}
