// Stand-in for the Minecraft host (1.16.5): the server inside the game client (single player).
package net.minecraft.server.integrated;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** The single-player server, hosted by {@code owner}; it can be opened to the local network. */
public class IntegratedServer extends MinecraftServer {
    private boolean published;

    public IntegratedServer(Path worldDir, String owner) {
        super(worldDir, false, owner);
    }

    /** Opens the game to the local network. */
    public void publish() {
        // Only sets the flag; the game's also opens a LAN port.
        published = true;
    }

    @Override
    public boolean func_71344_c() {
        return published;
    }
}
