// Stand-in for the host game (Minecraft 1.16.5): a loot entry giving one item; inert, written from the mod's calls alone.
package net.minecraft.loot;

import net.minecraft.item.Item;
import net.minecraft.util.IItemProvider;

public final class ItemLootEntry {
    private final Item item;

    private ItemLootEntry(Item item) {
        this.item = item;
    }

    /**
     * Returns the entry itself; the game's method returns a builder for the entry.
     */
    public static ItemLootEntry func_216168_a(IItemProvider item) {
        return new ItemLootEntry(item.func_199767_j());
    }

    @Override
    public String toString() {
        return "ItemLootEntry{" + item + "}";
    }
}
