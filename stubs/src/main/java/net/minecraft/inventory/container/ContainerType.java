// Stand-in for the host game (Minecraft 1.16.5): a kind of menu; inert, written from the mod's calls alone.
package net.minecraft.inventory.container;

public final class ContainerType<T extends Container> {
    /** Chest menus of one to six rows. */
    public static final ContainerType<ChestContainer> field_221507_a = new ContainerType<>(1);
    public static final ContainerType<ChestContainer> field_221508_b = new ContainerType<>(2);
    public static final ContainerType<ChestContainer> field_221509_c = new ContainerType<>(3);
    public static final ContainerType<ChestContainer> field_221510_d = new ContainerType<>(4);
    public static final ContainerType<ChestContainer> field_221511_e = new ContainerType<>(5);
    public static final ContainerType<ChestContainer> field_221512_f = new ContainerType<>(6);

    private final int rows;

    /**
     * Keeps only a row count here; the game's menu types hold a factory that builds the menu.
     */
    private ContainerType(int rows) {
        this.rows = rows;
    }

    @Override
    public String toString() {
        return "ContainerType{rows=" + rows + "}";
    }
}
