// Stand-in for the host game (Minecraft 1.16.5): the stacks one recipe slot accepts, written from the mod's calls alone.
package net.minecraft.item.crafting;

import net.minecraft.item.ItemStack;

public final class Ingredient {
    private final ItemStack[] items;

    public Ingredient(ItemStack... items) {
        this.items = items.clone();
    }

    public ItemStack[] func_193365_a() {
        // Returns a copy here; the game returns its own array.
        return items.clone();
    }
}
