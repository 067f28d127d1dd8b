// Stand-in for the host game (Minecraft 1.16.5): one player's statistic values, written from the mod's calls alone.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerStatisticsManager {
    private final Map<Stat<?>, Integer> values = new ConcurrentHashMap<>();

    /** The value, 0 when never counted. */
    public int func_77444_a(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    /** Adds to the value. */
    public void increment(Stat<?> stat, int amount) {
        // Sums with int overflow here, where the game caps the total at Integer.MAX_VALUE.
        values.merge(stat, amount, Integer::sum);
    }
}
