// Stand-in for the host game (Minecraft 1.16.5): an entity's synced values, a map per entity, written from the mod's calls alone.
package net.minecraft.network.datasync;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.entity.Entity;

/** The values of one entity, keyed by the parameters its class defined. */
public class EntityDataManager {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Entity entity;
    private final Map<DataParameter<?>, Object> values = new HashMap<>();

    public EntityDataManager(Entity entity) {
        this.entity = entity;
    }

    /** A new key for values of the given kind, for entities of the class. */
    public static <T> DataParameter<T> func_187226_a(Class<? extends Entity> owner, IDataSerializer<T> serializer) {
        // The owner class is ignored: ids come from one global counter with no cap, while the game
        // counts per class, continuing from the superclass's ids, and rejects ids above 254.
        return new DataParameter<>(NEXT_ID.getAndIncrement(), serializer);
    }

    /** Defines the key on this entity with its first value; a key is defined once. */
    public <T> void func_187214_a(DataParameter<T> key, T initial) {
        if (values.containsKey(key)) {
            throw new IllegalArgumentException("Duplicate id value for " + key + " on " + entity.getClass().getSimpleName());
        }
        values.put(key, initial);
    }

    @SuppressWarnings("unchecked")
    public <T> T func_187225_a(DataParameter<T> key) {
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("Unknown data " + key + " on " + entity.getClass().getSimpleName());
        }
        return (T) values.get(key);
    }

    public <T> void func_187227_b(DataParameter<T> key, T value) {
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("Unknown data " + key + " on " + entity.getClass().getSimpleName());
        }
        values.put(key, key.serializer().copy(value));
    }
}
