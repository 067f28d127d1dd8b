// Stand-in for the Forge host (1.16.5): a server lifecycle event.
package net.minecraftforge.fml.event.server;

import net.minecraft.server.MinecraftServer;

/** The server has stopped. */
public class FMLServerStoppedEvent extends ServerLifecycleEvent {
    public FMLServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
