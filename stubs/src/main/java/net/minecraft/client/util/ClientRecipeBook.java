// Stand-in for the game's client (Minecraft 1.16.5): the player's recipe book. With no recipe sync
// here, the book reads what the server would send it: every shaped crafting recipe in the data on the
// class path (data/<namespace>/recipes/*.json), all unlocked.
package net.minecraft.client.util;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.gui.recipebook.RecipeList;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.item.crafting.ShapedRecipe;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.Registry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The recipes in the book, one collection each, and which of them are unlocked. */
public class ClientRecipeBook {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String SHAPED = "minecraft:crafting_shaped";

    private final List<RecipeList> collections = new ArrayList<>();
    private final Set<ResourceLocation> unlocked = new HashSet<>();

    /** A book of the shaped recipes on the class path, all unlocked. */
    public ClientRecipeBook() {
        for (ShapedRecipe recipe : shapedRecipes()) {
            // Each recipe gets its own collection; the game puts recipes that share a group into
            // one collection and sorts collections into book categories.
            collections.add(new RecipeList(List.of(recipe)));
            unlocked.add(recipe.func_199560_c());
        }
    }

    /** Every collection. */
    public List<RecipeList> func_199642_d() {
        return collections;
    }

    /** Whether {@code recipe} is unlocked. */
    public boolean func_193830_f(IRecipe<?> recipe) {
        return unlocked.contains(recipe.func_199560_c());
    }

    private static List<ShapedRecipe> shapedRecipes() {
        List<ShapedRecipe> recipes = new ArrayList<>();
        try {
            for (URL root : Collections.list(ClientRecipeBook.class.getClassLoader().getResources("data"))) {
                Path data = path(root.toURI());
                try (Stream<Path> namespaces = Files.list(data)) {
                    for (Path namespace : namespaces.sorted().toList()) {
                        Path folder = namespace.resolve("recipes");
                        if (!Files.isDirectory(folder)) {
                            continue;
                        }
                        try (Stream<Path> files = Files.walk(folder)) {
                            for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                                String name = folder.relativize(file).toString().replace('\\', '/');
                                ResourceLocation id = new ResourceLocation(leaf(namespace), name.substring(0, name.length() - ".json".length()));
                                try (Reader in = Files.newBufferedReader(file)) {
                                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                                    // Other recipe types are passed over; the game's book holds
                                    // every type.
                                    if (SHAPED.equals(json.get("type").getAsString())) {
                                        recipes.add(shaped(id, json));
                                    }
                                } catch (RuntimeException e) {
                                    // As when loading data, a recipe that does not parse is left out.
                                    LOGGER.error("Skipping recipe {}: {}", id, e.toString());
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read the recipes", e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("cannot read the recipes", e);
        }
        return recipes;
    }

    private static Path path(URI uri) throws IOException {
        if (!"jar".equals(uri.getScheme())) {
            return Path.of(uri);
        }
        try {
            return FileSystems.newFileSystem(uri, Map.of()).provider().getPath(uri);
        } catch (FileSystemAlreadyExistsException e) {
            return FileSystems.getFileSystem(uri).provider().getPath(uri);
        }
    }

    private static String leaf(Path path) {
        String name = path.getFileName().toString();
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    /** A shaped recipe: its pattern's rows, the ingredient of each key character (space: none) and its result. */
    private static ShapedRecipe shaped(ResourceLocation id, JsonObject json) {
        JsonArray pattern = json.getAsJsonArray("pattern");
        JsonObject key = json.getAsJsonObject("key");
        int height = pattern.size();
        int width = 0;
        for (JsonElement row : pattern) {
            // Shorter rows are padded with empty cells; the game rejects rows of unequal width,
            // larger than three by three, or with unused key symbols, and trims blank edge rows
            // and columns.
            width = Math.max(width, row.getAsString().length());
        }
        NonNullList<Ingredient> ingredients = NonNullList.func_191197_a(width * height, new Ingredient());
        for (int y = 0; y < height; y++) {
            String row = pattern.get(y).getAsString();
            for (int x = 0; x < row.length(); x++) {
                String symbol = String.valueOf(row.charAt(x));
                if (!symbol.equals(" ")) {
                    if (!key.has(symbol)) {
                        throw new IllegalArgumentException("recipe " + id + ": the pattern's '" + symbol + "' has no key");
                    }
                    ingredients.set(y * width + x, ingredient(key.get(symbol)));
                }
            }
        }
        JsonObject result = json.getAsJsonObject("result");
        int count = result.has("count") ? result.get("count").getAsInt() : 1;
        return new ShapedRecipe(id, width, height, ingredients, new ItemStack(item(result), count));
    }

    /** The items one key accepts: an item, or a list of items (tags name no items here). */
    private static Ingredient ingredient(JsonElement json) {
        List<ItemStack> stacks = new ArrayList<>();
        for (JsonElement choice : json.isJsonArray() ? json.getAsJsonArray() : List.of(json)) {
            // An entry naming a tag adds no items here; the game fills it with the tag's items.
            if (choice.getAsJsonObject().has("item")) {
                stacks.add(new ItemStack(item(choice.getAsJsonObject())));
            }
        }
        // An empty list gives an ingredient of no items here; the game throws for an empty item
        // array.
        return new Ingredient(stacks.toArray(ItemStack[]::new));
    }

    private static Item item(JsonObject json) {
        ResourceLocation id = new ResourceLocation(json.get("item").getAsString());
        return Registry.field_212630_s.func_241873_b(id)
                .orElseThrow(() -> new IllegalArgumentException("unknown item " + id));
    }
}
