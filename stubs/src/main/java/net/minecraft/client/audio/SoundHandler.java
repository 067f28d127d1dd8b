// Stand-in for the game's client (Minecraft 1.16.5): plays sounds; sound is inert here.
package net.minecraft.client.audio;

/** Plays sounds. */
public class SoundHandler {
    /** Plays {@code sound}; nothing is heard here. */
    public void func_147682_a(SimpleSound sound) {
    }
}
