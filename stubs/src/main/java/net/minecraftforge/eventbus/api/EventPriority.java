// Stand-in for the Forge host (1.16.5): listener order on an event bus.
package net.minecraftforge.eventbus.api;

/** Listeners run from HIGHEST to LOWEST; within one priority, in the order they were added. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
