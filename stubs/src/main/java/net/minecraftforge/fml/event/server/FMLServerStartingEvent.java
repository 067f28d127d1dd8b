// Stand-in for the Forge host (1.16.5): a server lifecycle event.
package net.minecraftforge.fml.event.server;

import net.minecraft.server.MinecraftServer;

/** The server is starting; its levels are loaded. */
public class FMLServerStartingEvent extends ServerLifecycleEvent {
    public FMLServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
