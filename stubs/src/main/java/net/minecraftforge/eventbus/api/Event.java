// Stand-in for the Forge host (1.16.5): the base of every event posted on an event bus.
package net.minecraftforge.eventbus.api;

/** An event. */
public class Event {
}
