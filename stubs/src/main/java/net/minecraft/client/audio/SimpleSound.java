// Stand-in for the game's client (Minecraft 1.16.5): a sound to play; sound is inert here.
package net.minecraft.client.audio;

import net.minecraft.util.SoundEvent;

/** A sound event at a pitch. */
public class SimpleSound {
    private final SoundEvent sound;
    private final float pitch;

    private SimpleSound(SoundEvent sound, float pitch) {
        this.sound = sound;
        this.pitch = pitch;
    }

    /** A UI sound: {@code sound} at {@code pitch}. */
    public static SimpleSound func_184371_a(SoundEvent sound, float pitch) {
        // The game's also sets volume and category; this keeps neither.
        return new SimpleSound(sound, pitch);
    }
}
