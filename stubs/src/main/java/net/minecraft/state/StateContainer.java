// Stand-in for the host game (Minecraft 1.16.5): every state of one owner, written from the mod's calls alone.
package net.minecraft.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.jspecify.annotations.Nullable;

public class StateContainer<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final List<S> states;

    private StateContainer(O owner, Map<String, Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        // Properties keep the order they were added in, and that order sets the first state and
        // the toString order; the game's container sorts them by name.
        this.properties = Collections.unmodifiableMap(properties);
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> partial : combinations) {
                for (Comparable<?> value : property.values()) {
                    Map<Property<?>, Comparable<?>> grown = new LinkedHashMap<>(partial);
                    grown.put(property, value);
                    next.add(grown);
                }
            }
            combinations = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> table = new HashMap<>();
        List<S> all = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> values : combinations) {
            S state = factory.apply(owner, values);
            table.put(values, state);
            all.add(state);
        }
        for (S state : all) {
            state.table(table);
        }
        this.states = Collections.unmodifiableList(all);
    }

    /** The first state: every property at its first value. */
    public S func_177621_b() {
        return states.get(0);
    }

    public List<S> possibleStates() {
        return states;
    }

    /** The property of that name, or null. */
    public @Nullable Property<?> func_185920_a(String name) {
        return properties.get(name);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * Each property goes in under its name with no checks, so a repeated name replaces the
         * earlier one; the game's builder throws on a repeated name and on a property with fewer
         * than two values.
         */
        public Builder<O, S> func_206894_a(Property<?>... added) {
            for (Property<?> property : added) {
                properties.put(property.func_177701_a(), property);
            }
            return this;
        }

        /** Builds the container, one state per combination of values. */
        public StateContainer<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateContainer<>(owner, new LinkedHashMap<>(properties), factory);
        }
    }
}
