// Stand-in for the Minecraft host (1.16.5): the server's handler of one player's connection.
package net.minecraft.network.play;

import net.minecraft.network.NetworkManager;

/** Holds the server end of a player's connection. */
public class ServerPlayNetHandler {
    private final NetworkManager connection;

    public ServerPlayNetHandler(NetworkManager connection) {
        this.connection = connection;
    }

    /** The connection. */
    public NetworkManager connection() {
        return connection;
    }
}
