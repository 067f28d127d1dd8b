// Stand-in for the game's client (Minecraft 1.16.5): the client's play connection.
package net.minecraft.client.network.play;

import net.minecraft.client.multiplayer.ClientAdvancementManager;
import net.minecraft.network.NetworkManager;

/** Holds the client end of the play connection and what came over it. */
public class ClientPlayNetHandler {
    private final NetworkManager connection;
    private final ClientAdvancementManager advancements = new ClientAdvancementManager();

    /** The handler of {@code connection}, the client end of the loopback. */
    public ClientPlayNetHandler(NetworkManager connection) {
        // The game's handler also takes the client, the previous screen and the player's profile.
        this.connection = connection;
    }

    /** The connection. */
    public NetworkManager func_147298_b() {
        return connection;
    }

    /** The advancements the server sent. */
    public ClientAdvancementManager func_191982_f() {
        return advancements;
    }
}
