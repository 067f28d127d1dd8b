// Stand-in for the host game (Minecraft 1.16.5): a family of statistics keyed by a value, written from the mod's calls alone.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new ConcurrentHashMap<>();

    StatType(String name) {
        this.name = name;
    }

    /** The statistic of the value, made with the plain number format the first time. */
    public Stat<T> func_199076_b(T value) {
        return func_199077_a(value, IStatFormatter.field_223218_b_);
    }

    /** The statistic of the value, made with the formatter the first time. */
    public Stat<T> func_199077_a(T value, IStatFormatter formatter) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v, formatter));
    }

    @Override
    public String toString() {
        return name;
    }
}
