// Stand-in for the host game (Minecraft 1.16.5): the statistic families the mod counts, written from the mod's calls alone.
package net.minecraft.stats;

import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;

/**
 * These types go into no registry in this stub, unlike the game's.
 */
public final class Stats {
    /** Custom statistics, keyed by id. */
    public static final StatType<ResourceLocation> field_199092_j = new StatType<>("custom");
    /** Uses of an item. */
    public static final StatType<Item> field_75929_E = new StatType<>("used");

    private Stats() {
    }
}
