// Stand-in for the host game (Minecraft 1.16.5): reads loot conditions of an advancement; inert, written from the mod's calls alone.
package net.minecraft.loot;

import net.minecraft.util.ResourceLocation;

public class ConditionArrayParser {
    private final ResourceLocation id;

    /**
     * Takes only the id; the game's constructor also takes the loot predicate manager.
     */
    public ConditionArrayParser(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "ConditionArrayParser{" + id + "}";
    }
}
