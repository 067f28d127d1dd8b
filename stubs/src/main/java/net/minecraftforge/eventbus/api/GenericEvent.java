// Stand-in for the Forge host (1.16.5): an event about one type, for generic listeners.
package net.minecraftforge.eventbus.api;

/** An event about the type {@code T}; generic listeners pick it by that type. */
public class GenericEvent<T> extends Event {
    private final Class<T> type;

    public GenericEvent(Class<T> type) {
        this.type = type;
    }

    /** The type this event is about. */
    public Class<T> getGenericType() {
        return type;
    }
}
