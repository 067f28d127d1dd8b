// Stand-in for the Forge host (1.16.5): the physical side the game runs on.
package net.minecraftforge.api.distmarker;

/** The physical side: the game client, or a dedicated server. */
public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}
