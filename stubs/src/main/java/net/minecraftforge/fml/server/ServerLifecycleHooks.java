// Stand-in for the Forge host (1.16.5): the running server, set by the server as it starts and stops.
package net.minecraftforge.fml.server;

import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

/** The server that is running. */
public final class ServerLifecycleHooks {
    private static volatile @Nullable MinecraftServer current;

    private ServerLifecycleHooks() {
    }

    /** The running server, or null. */
    public static @Nullable MinecraftServer getCurrentServer() {
        return current;
    }

    /** Sets the running server (null once it has stopped). */
    public static void setCurrentServer(@Nullable MinecraftServer server) {
        current = server;
    }
}
