// Stand-in for the host game (Minecraft 1.16.5): a crafting recipe with a shape, written from the mod's calls alone.
package net.minecraft.item.crafting;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;

public class ShapedRecipe implements IRecipe<IInventory> {
    private final ResourceLocation id;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    /**
     * Takes no group string, unlike the game's constructor, which takes a recipe group between the
     * id and the width.
     */
    public ShapedRecipe(ResourceLocation id, int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override
    public ResourceLocation func_199560_c() {
        return id;
    }

    /** The ingredients, row by row. */
    public NonNullList<Ingredient> func_192400_c() {
        return ingredients;
    }

    public int func_192403_f() {
        return width;
    }

    public int func_192404_g() {
        return height;
    }

    public ItemStack func_77571_b() {
        return result;
    }
}
