// Stand-in for the Minecraft host (1.16.5): a player's hand.
package net.minecraft.util;

/** The hand holding an item. */
public enum Hand {
    MAIN_HAND, OFF_HAND
}
