// Stand-in for the Forge host (1.16.5): a server lifecycle event.
package net.minecraftforge.fml.event.server;

import net.minecraft.server.MinecraftServer;

/** The server has started. */
public class FMLServerStartedEvent extends ServerLifecycleEvent {
    public FMLServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
