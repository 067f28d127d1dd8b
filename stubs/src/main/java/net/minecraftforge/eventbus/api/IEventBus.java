// Stand-in for the Forge host (1.16.5): an event bus, written from the mod's calls alone.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** Listeners and the events posted to them. */
public interface IEventBus {
    /** Adds a listener for the event type its parameter names. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Adds a listener at {@code priority}. */
    <T extends Event> void addListener(EventPriority priority, Consumer<T> listener);

    /** Adds a listener for generic events about {@code type}. */
    <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> type, Consumer<T> listener);

    /** Adds a listener for generic events about {@code type} at {@code priority}. */
    <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> type, EventPriority priority, Consumer<T> listener);

    /**
     * Adds the {@link SubscribeEvent} methods of {@code target}: the static ones when it is a class,
     * the instance ones otherwise.
     */
    void register(Object target);

    /** Hands {@code event} to every listener of its type, in priority order. */
    boolean post(Event event);
}
