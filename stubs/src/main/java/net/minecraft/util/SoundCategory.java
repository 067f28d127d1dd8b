// Stand-in for the Minecraft host (1.16.5): sound volume groups (sounds are inert here).
package net.minecraft.util;

/** The volume group of a sound. */
public enum SoundCategory {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE
}
