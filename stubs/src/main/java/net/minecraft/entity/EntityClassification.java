// Stand-in for the host game (Minecraft 1.16.5): the spawn category of an entity type; inert, written from the mod's calls alone.
package net.minecraft.entity;

public enum EntityClassification {
    MONSTER,
    CREATURE,
    AMBIENT,
    WATER_CREATURE,
    /**
     * No WATER_AMBIENT category here, which the game has.
     */
    MISC
}
