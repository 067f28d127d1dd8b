// Stand-in for the host game (Minecraft 1.16.5): a creative inventory tab; inert, written from the mod's calls alone.
package net.minecraft.item;

public class ItemGroup {
    /** The tab of miscellaneous items. */
    public static final ItemGroup field_78028_d = new ItemGroup("misc");

    private final String label;

    public ItemGroup(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return "ItemGroup{" + label + "}";
    }
}
