/*
 * Builds a native loot pool through a fluent builder fed by the wrapper types in this package.
 * setRolls, when and add each overwrite one builder field, so a repeated call keeps only the last
 * value. build then packs that state into a pool with one entry, one random-chance condition, a
 * fixed roll count and zero bonus rolls. With the defaults, 1 roll and chance 1.0, the condition
 * always passes.
 */
package telretra.compat.events;

import net.minecraft.world.storage.loot.LootEntry;
import net.minecraft.world.storage.loot.LootEntryItem;
import net.minecraft.world.storage.loot.RandomValueRange;
import net.minecraft.world.storage.loot.conditions.LootCondition;
import net.minecraft.world.storage.loot.conditions.RandomChance;
import net.minecraft.world.storage.loot.functions.LootFunction;

public final class LootPool {
    public static final String NAME = "telretra_scroll";

    private LootPool() { }

    public static Builder lootPool() {
        return new Builder();
    }

    public static final class Builder {
        private int rolls = 1;
        private float chance = 1.0f;
        private LootEntry entry;

        Builder() { }

        public Builder setRolls(ConstantValue value) {
            this.rolls = value.value();
            return this;
        }

        public Builder when(LootItemRandomChanceCondition condition) {
            this.chance = condition.chance();
            return this;
        }

        public Builder add(LootItem item) {
            // A second add replaces the entry rather than adding another; the entry has weight 1,
            // quality 0, and no functions or conditions of its own.
            this.entry = new LootEntryItem(item.item(), 1, 0, new LootFunction[0], new LootCondition[0],
                    "telretra_telretra_scroll");
            return this;
        }

        public net.minecraft.world.storage.loot.LootPool build() {
            return new net.minecraft.world.storage.loot.LootPool(
                    new LootEntry[] {entry},
                    new LootCondition[] {new RandomChance(chance)},
                    new RandomValueRange(rolls),
                    new RandomValueRange(0.0f),
                    NAME);
        }
    }
}
