// Stand-in for the host game (Minecraft 1.16.5): one pool of a loot table; inert, written from the mod's calls alone.
package net.minecraft.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.loot.conditions.RandomChance;

public class LootPool {
    private final ConstantRange rolls;
    private final List<RandomChance> conditions;
    private final List<ItemLootEntry> entries;

    private LootPool(ConstantRange rolls, List<RandomChance> conditions, List<ItemLootEntry> entries) {
        this.rolls = rolls;
        this.conditions = List.copyOf(conditions);
        this.entries = List.copyOf(entries);
    }

    public static Builder func_216096_a() {
        return new Builder();
    }

    public static class Builder {
        private ConstantRange rolls = ConstantRange.func_215835_a(1);
        private final List<RandomChance> conditions = new ArrayList<>();
        private final List<ItemLootEntry> entries = new ArrayList<>();

        public Builder func_216046_a(ConstantRange rolls) {
            this.rolls = rolls;
            return this;
        }

        /**
         * Takes a random-chance condition itself, where the game's builder takes any condition
         * builder.
         */
        public Builder func_212840_b_(RandomChance condition) {
            conditions.add(condition);
            return this;
        }

        /**
         * Takes the entry itself, where the game's builder takes a loot entry builder.
         */
        public Builder func_216045_a(ItemLootEntry entry) {
            entries.add(entry);
            return this;
        }

        public LootPool func_216044_b() {
            return new LootPool(rolls, conditions, entries);
        }
    }
}
