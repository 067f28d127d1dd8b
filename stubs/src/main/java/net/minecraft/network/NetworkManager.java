// Stand-in for the Minecraft host (1.16.5): one end of a connection; here an in-process loopback.
package net.minecraft.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.ServerPlayerEntity;

import org.jspecify.annotations.Nullable;

/**
 * One end of the in-process connection between the client and the server: the server end belongs
 * to the connected player, the client end to the local client.
 */
public class NetworkManager {
    /**
     * Both ends live in this one process and nothing is ever sent, unlike the game's class, which
     * wraps a netty channel to a remote peer.
     */
    private static final Map<ServerPlayerEntity, NetworkManager> SERVER_ENDS = new ConcurrentHashMap<>();
    private static volatile @Nullable NetworkManager clientEnd;

    private final @Nullable ServerPlayerEntity player;
    private NetworkManager peer;
    private volatile boolean open = true;

    private NetworkManager(@Nullable ServerPlayerEntity player) {
        this.player = player;
    }

    /**
     * Connects {@code player} to the server; returns the client end. It is the local client's end
     * unless the local client is already connected: then the player plays elsewhere.
     */
    public static NetworkManager connect(ServerPlayerEntity player) {
        NetworkManager server = new NetworkManager(player);
        NetworkManager client = new NetworkManager(null);
        server.peer = client;
        client.peer = server;
        SERVER_ENDS.put(player, server);
        if (clientEnd() == null) {
            clientEnd = client;
        }
        return client;
    }

    /** The server end of {@code player}'s connection, or null when the player has none. */
    public static @Nullable NetworkManager serverEnd(ServerPlayerEntity player) {
        NetworkManager end = SERVER_ENDS.get(player);
        return end != null && end.open ? end : null;
    }

    /** The local client's end, or null when it is not connected. */
    public static @Nullable NetworkManager clientEnd() {
        NetworkManager end = clientEnd;
        return end != null && end.open ? end : null;
    }

    /** The player on the server end (on the client end: the player it plays as). */
    public @Nullable ServerPlayerEntity player() {
        return player != null ? player : peer.player;
    }

    /** The other end. */
    public NetworkManager peer() {
        return peer;
    }

    /** Whether this is the client's end. */
    public boolean isClientEnd() {
        return player == null;
    }

    public boolean isOpen() {
        return open;
    }

    /** Closes both ends. */
    public void close() {
        open = false;
        peer.open = false;
        SERVER_ENDS.remove(player(), isClientEnd() ? peer : this);
        if (clientEnd == this || clientEnd == peer) {
            clientEnd = null;
        }
    }
}
