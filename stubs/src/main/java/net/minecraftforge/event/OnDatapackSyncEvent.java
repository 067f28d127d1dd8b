// Stand-in for the Forge host (1.16.5): data packs are sent to one player (on join) or to all (after a reload).
package net.minecraftforge.event;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.management.PlayerList;
import net.minecraftforge.eventbus.api.Event;

import org.jspecify.annotations.Nullable;

/** Data packs are synced to {@link #getPlayer()}, or to every player when it is null (a reload). */
public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final @Nullable ServerPlayerEntity player;

    public OnDatapackSyncEvent(PlayerList playerList, @Nullable ServerPlayerEntity player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public @Nullable ServerPlayerEntity getPlayer() {
        return player;
    }
}
