/*
 * Wraps the Item that LootPool.Builder.add turns into the pool's single loot entry, read through a
 * package-private accessor.
 */
package telretra.compat.events;

import net.minecraft.item.Item;

public final class LootItem {
    private final Item item;

    private LootItem(Item item) {
        this.item = item;
    }

    public static LootItem lootTableItem(Item item) {
        return new LootItem(item);
    }

    Item item() {
        return item;
    }
}
