// Stand-in for the host game (Minecraft 1.16.5): the map colour of a block; inert, written from the mod's calls alone.
package net.minecraft.block.material;

public final class MaterialColor {
    public static final MaterialColor field_151668_h = new MaterialColor(0);
    public static final MaterialColor field_151651_C = new MaterialColor(1);
    public static final MaterialColor field_151663_o = new MaterialColor(2);
    public static final MaterialColor field_151648_G = new MaterialColor(3);
    public static final MaterialColor field_151646_E = new MaterialColor(4);
    public static final MaterialColor field_151676_q = new MaterialColor(5);

    private final int index;

    private MaterialColor(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return "MaterialColor#" + index;
    }
}
