// Stand-in for the host game (Minecraft 1.16.5): writes loot conditions of an advancement; inert, written from the mod's calls alone.
package net.minecraft.loot;

/**
 * Has no members, unlike the game's class, which writes condition arrays out.
 */
public class ConditionArraySerializer {
}
