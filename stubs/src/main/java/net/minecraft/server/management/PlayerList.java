// Stand-in for the Minecraft host (1.16.5): the players on a server.
package net.minecraft.server.management;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

/** The logged-in players, in join order and by UUID. */
public class PlayerList {
    private final MinecraftServer server;
    /**
     * A copy-on-write list, so iterating while players join or leave never fails here; the game's
     * list is a plain ArrayList that would throw ConcurrentModificationException.
     */
    private final List<ServerPlayerEntity> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayerEntity> byId = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Logs {@code player} in: its connection opens (its client end is then
     * {@link NetworkManager#clientEnd()}, unless the local client already plays), it joins the list,
     * the data packs are sent to it, then the login event fires.
     */
    public void login(ServerPlayerEntity player) {
        player.field_71135_a = new ServerPlayNetHandler(NetworkManager.connect(player).peer());
        players.add(player);
        byId.put(player.func_110124_au(), player);
        server.func_152358_ax().add(player.func_146103_bH());
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs {@code player} out: the logout event fires, then it leaves the list and its connection closes. */
    public void logout(ServerPlayerEntity player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        // No player data is saved here, unlike the game, which writes it when a player is removed.
        players.remove(player);
        byId.remove(player.func_110124_au(), player);
        if (player.field_71135_a != null) {
            player.field_71135_a.connection().close();
            player.field_71135_a = null;
        }
    }

    /** The player with {@code id}, or null. */
    public @Nullable ServerPlayerEntity func_177451_a(UUID id) {
        return byId.get(id);
    }

    /** The server. */
    public MinecraftServer func_72365_p() {
        return server;
    }

    /** The players in join order. */
    public List<ServerPlayerEntity> getPlayers() {
        return players;
    }
}
