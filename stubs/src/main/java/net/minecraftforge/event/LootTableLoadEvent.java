// Stand-in for the Forge host (1.16.5): a loot table has been loaded; listeners may add pools to it.
package net.minecraftforge.event;

import net.minecraft.loot.LootTable;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** A loaded loot table and its id. */
public class LootTableLoadEvent extends Event {
    private final ResourceLocation name;
    /**
     * Final here; Forge's event lets listeners replace the table with setTable.
     */
    private final LootTable table;

    public LootTableLoadEvent(ResourceLocation name, LootTable table) {
        this.name = name;
        this.table = table;
    }

    public ResourceLocation getName() {
        return name;
    }

    public LootTable getTable() {
        return table;
    }
}
