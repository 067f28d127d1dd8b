// Stand-in for the host game (Minecraft 1.16.5): a loot table; holds its pools but rolls nothing, written from the mod's calls alone.
package net.minecraft.loot;

import java.util.ArrayList;
import java.util.List;

public class LootTable {
    private final List<LootPool> pools = new ArrayList<>();

    /** Adds a pool to the table. */
    public void addPool(LootPool pool) {
        // Adds without checks, where Forge's addPool throws on a frozen table or a duplicate pool.
        pools.add(pool);
    }

    /** The pools, in the order they were added. */
    public List<LootPool> pools() {
        return List.copyOf(pools);
    }
}
