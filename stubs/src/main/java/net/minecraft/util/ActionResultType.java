// Stand-in for the Minecraft host (1.16.5): the outcome of a use or interaction.
package net.minecraft.util;

/** What an interaction did. */
public enum ActionResultType {
    SUCCESS, CONSUME, PASS, FAIL
}
