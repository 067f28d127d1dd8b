// Stand-in for the host game (Minecraft 1.16.5): a recipe; inert, written from the mod's calls alone.
package net.minecraft.item.crafting;

import net.minecraft.inventory.IInventory;
import net.minecraft.util.ResourceLocation;

public interface IRecipe<C extends IInventory> {
    ResourceLocation func_199560_c();
}
