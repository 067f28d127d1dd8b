// Stand-in for the host game (Minecraft 1.16.5): whether tooltips show advanced details, written from the mod's calls alone.
package net.minecraft.client.util;

/**
 * Declares nothing here, while the game's interface tells whether advanced tooltips are on.
 */
public interface ITooltipFlag {
}
