// Stand-in for the host game (Minecraft 1.16.5): a creative inventory tab, written from the mod's calls alone.
package net.minecraft.item;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.util.NonNullList;
import net.minecraftforge.registries.ForgeRegistries;

import org.jspecify.annotations.Nullable;

/** A tab of the creative inventory; every tab made joins the game's list of tabs. */
public class ItemGroup {
    /** The game's tabs, in the order they were made. */
    private static final List<ItemGroup> GROUPS = new CopyOnWriteArrayList<>();
    /** The tab of miscellaneous items. */
    public static final ItemGroup field_78028_d = new ItemGroup("misc");

    private final String label;
    private @Nullable ItemStack icon;

    public ItemGroup(String label) {
        this.label = label;
        GROUPS.add(this);
    }

    /** The game's tabs, in the order they were made. */
    public static List<ItemGroup> groups() {
        return List.copyOf(GROUPS);
    }

    /** Makes the tab's icon; a tab with one overrides this. */
    public ItemStack func_78016_d() {
        // Gives the empty stack here; in the game this method is abstract, so every tab supplies
        // its icon.
        return ItemStack.field_190927_a;
    }

    /** Adds the tab's items to {@code items}: by default the registered items made with this tab. */
    public void func_78018_a(NonNullList<ItemStack> items) {
        // Matches items by their group here; the game asks each item to fill the tab.
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (item.group == this) {
                items.add(new ItemStack(item));
            }
        }
    }

    /** The icon, made the first time it is asked for. */
    public ItemStack icon() {
        if (icon == null) {
            icon = func_78016_d();
        }
        return icon;
    }

    /** The tab's items, as the creative inventory lists them. */
    public NonNullList<ItemStack> items() {
        NonNullList<ItemStack> items = NonNullList.create();
        func_78018_a(items);
        return items;
    }

    @Override
    public String toString() {
        return "ItemGroup{" + label + "}";
    }
}
