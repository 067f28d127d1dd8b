// Stand-in for the host game (Minecraft 1.16.5): a property over enum constants, written from the mod's calls alone.
package net.minecraft.state;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> type, Collection<T> values) {
        super(name, type);
        this.values = List.copyOf(values);
    }

    /** A property over the given constants of {@code type}, in their order. */
    public static <T extends Enum<T>> EnumProperty<T> of(String name, Class<T> type, Collection<T> values) {
        return new EnumProperty<>(name, type, values);
    }

    @Override
    public Collection<T> possibleValues() {
        return values;
    }

    /** Constants are written in lower case. */
    @Override
    public String func_177702_a(T value) {
        // The lower-cased constant name here; the game's enums give their own serialized name.
        return value.name().toLowerCase(Locale.ROOT);
    }
}
