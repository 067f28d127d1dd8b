// Stand-in for the host game (Minecraft 1.16.5): a named block-state property, written from the mod's calls alone.
package net.minecraft.state;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Properties compare by identity in this stub, while the game's Property counts two of the same
 * value class and name as equal.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String func_177701_a() {
        return name;
    }

    Class<T> valueType() {
        return type;
    }

    /** Every value the property can take, in order. */
    public abstract Collection<T> possibleValues();

    /** The name a value is written under. */
    public abstract String func_177702_a(T value);

    /** The value written under {@code name}, if there is one. */
    public Optional<T> func_185929_b(String name) {
        for (T value : possibleValues()) {
            if (func_177702_a(value).equals(name)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    List<T> values() {
        return List.copyOf(possibleValues());
    }

    @Override
    public String toString() {
        return name;
    }
}
