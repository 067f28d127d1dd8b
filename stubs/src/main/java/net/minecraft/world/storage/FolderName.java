// Stand-in for the host game (Minecraft 1.16.5): a folder of a world save, written from the mod's calls alone.
package net.minecraft.world.storage;

public final class FolderName {
    /** The world's data packs. */
    public static final FolderName field_237251_g_ = new FolderName("datapacks");
    /** The save folder itself. */
    public static final FolderName field_237253_i_ = new FolderName(".");

    private final String id;

    public FolderName(String id) {
        this.id = id;
    }

    /** The folder's path relative to the save folder. */
    public String func_237255_a_() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
