/*
 * Builds the recipe list from the client player's recipe book. It keeps shaped recipes that pass
 * book.func_193830_f, turns each ingredient into its list of stacks, and wraps them through
 * Recipe.shaped. The result is ordered by the registry number of the result item.
 */
package telretra.compat.recipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.recipebook.RecipeList;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.item.crafting.ShapedRecipe;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.Registry;

import telretra.compat.RuntimeCompat;

/** Minecraft-bound recipe view. */
public final class ClientRecipes implements RecipeView {
    @Override
    public List<Recipe> recipes(Minecraft minecraft) {
        var player = minecraft.field_71439_g;
        var level = minecraft.field_71441_e;
        // Without both a player and a world there is no recipe book to read, so the result is an
        // empty list.
        if (player == null || level == null) {
            return RuntimeCompat.listOf();
        }
        var book = player.func_199507_B();
        var seen = new HashSet<ResourceLocation>();
        List<Recipe> recipes = new ArrayList<>();
        for (RecipeList collection : book.func_199642_d()) {
            for (IRecipe<?> recipe : collection.func_192711_b()) {
                // The same recipe can appear in several collections; seen keeps only the first
                // occurrence of each func_199560_c key.
                if (!(recipe instanceof ShapedRecipe shaped) || !book.func_193830_f(recipe) || !seen.add(recipe.func_199560_c())) {
                    continue;
                }
                var result = shaped.func_77571_b();
                // Results rejected by func_190926_b are skipped, as are items whose registry key
                // part is not "telretra".
                if (result.func_190926_b() || !Registry.field_212630_s.func_177774_c(result.func_77973_b()).func_110624_b().equals("telretra")) {
                    continue;
                }
                List<List<ItemStack>> ingredients = new ArrayList<>();
                for (Ingredient ingredient : shaped.func_192400_c()) {
                    ingredients.add(RuntimeCompat.listOf(ingredient.func_193365_a()));
                }
                recipes.add(Recipe.shaped(result, shaped.func_192403_f(), shaped.func_192404_g(), ingredients));
            }
        }
        // Orders by the int Registry.field_212630_s.func_148757_b gives for each result item, so
        // output order does not depend on book order.
        recipes.sort(Comparator.comparingInt(r -> Registry.field_212630_s.func_148757_b(r.result().func_77973_b())));
        return RuntimeCompat.listCopyOf(recipes);
    }
}
