// Stand-in for the Minecraft host (1.16.5): the two kinds of pack content (inert here).
package net.minecraft.resources;

/** Client assets or server data. */
public enum ResourcePackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");

    private final String directory;

    ResourcePackType(String directory) {
        this.directory = directory;
    }

    /** The top folder of this kind in a pack. */
    public String func_198956_a() {
        return directory;
    }
}
