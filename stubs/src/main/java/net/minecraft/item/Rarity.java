// Stand-in for the host game (Minecraft 1.16.5): how rare an item is shown; inert, written from the mod's calls alone.
package net.minecraft.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
