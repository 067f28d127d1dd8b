// Stand-in for the game's client (Minecraft 1.16.5): one collection of the recipe book.
package net.minecraft.client.gui.recipebook;

import java.util.List;

import net.minecraft.item.crafting.IRecipe;

/** Recipes shown together in the book. */
public class RecipeList {
    private final List<IRecipe<?>> recipes;

    public RecipeList(List<IRecipe<?>> recipes) {
        this.recipes = List.copyOf(recipes);
    }

    /** The recipes. */
    public List<IRecipe<?>> func_192711_b() {
        return recipes;
    }
}
