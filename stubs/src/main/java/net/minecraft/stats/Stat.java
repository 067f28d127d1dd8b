// Stand-in for the host game (Minecraft 1.16.5): one counted statistic, written from the mod's calls alone.
package net.minecraft.stats;

import java.util.Objects;

public final class Stat<T> {
    private final StatType<T> type;
    private final T value;
    /**
     * The formatter is kept but never applied here, while the game's Stat formats values with it.
     */
    private final IStatFormatter formatter;

    Stat(StatType<T> type, T value, IStatFormatter formatter) {
        this.type = type;
        this.value = value;
        this.formatter = formatter;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Stat<?> stat && stat.type == type && Objects.equals(stat.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(type), value);
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
