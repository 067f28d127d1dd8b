// Stand-in for the host game (Minecraft 1.16.5): what a player may do, written from the mod's calls alone.
package net.minecraft.entity.player;

/**
 * Only the creative flag here, while the game's also holds flying, invulnerability and speeds.
 */
public class PlayerAbilities {
    /** Builds instantly and keeps items used (creative mode). */
    public boolean field_75098_d;
}
