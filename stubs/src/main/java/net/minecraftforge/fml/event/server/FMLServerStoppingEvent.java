// Stand-in for the Forge host (1.16.5): a server lifecycle event.
package net.minecraftforge.fml.event.server;

import net.minecraft.server.MinecraftServer;

/** The server is stopping; its levels are still loaded. */
public class FMLServerStoppingEvent extends ServerLifecycleEvent {
    public FMLServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
