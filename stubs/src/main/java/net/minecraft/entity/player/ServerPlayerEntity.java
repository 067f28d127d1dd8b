// Stand-in for the host game (Minecraft 1.16.5): a player on the server, written from the mod's calls alone.
package net.minecraft.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Random;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.inventory.container.Container;
import net.minecraft.inventory.container.INamedContainerProvider;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.ServerStatisticsManager;
import net.minecraft.stats.Stats;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.server.ServerWorld;

import org.jspecify.annotations.Nullable;

public class ServerPlayerEntity extends PlayerEntity {
    public final MinecraftServer field_71133_b;
    /** The player's connection; null until the player is connected. */
    public @Nullable ServerPlayNetHandler field_71135_a;
    private final ServerStatisticsManager stats = new ServerStatisticsManager();
    private final List<ITextComponent> messages = new ArrayList<>();
    private int nextMenuId;

    public ServerPlayerEntity(MinecraftServer server, ServerWorld level, GameProfile profile) {
        super(level, profile);
        this.field_71133_b = server;
    }

    public ServerWorld func_71121_q() {
        return (ServerWorld) field_70170_p;
    }

    /** Delivers a chat message to the player; {@link #messages} reads them back. */
    public void func_145747_a(ITextComponent message, UUID sender) {
        // Kept in a list here rather than sent over the connection.
        synchronized (messages) {
            messages.add(message);
        }
    }

    /** The chat messages delivered so far, oldest first; the caller may clear the list. */
    public List<ITextComponent> messages() {
        return messages;
    }

    public ServerStatisticsManager func_147099_x() {
        return stats;
    }

    /** Adds to a custom statistic. */
    public void func_195067_a(ResourceLocation stat, int amount) {
        // Scoreboard objectives on the stat are not updated here, as they are in the game.
        stats.increment(Stats.field_199092_j.func_199076_b(stat), amount);
    }

    public Random func_70681_au() {
        return field_70146_Z;
    }

    /** Moves the player to the pose in the level, changing level when needed. */
    public void func_200619_a(ServerWorld level, double x, double y, double z, float yaw, float pitch) {
        // Nothing is sent and riding does not stop here, unlike the game.
        if (level != field_70170_p) {
            func_71121_q().removeEntity(this);
            field_70170_p = level;
            level.func_217376_c(this);
        }
        func_70012_b(x, y, z, yaw, pitch);
    }

    /** Opens the menu the provider makes; empty when it makes none. */
    public OptionalInt func_213829_a(@Nullable INamedContainerProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (field_71070_bA != inventoryMenu) {
            closeMenu();
        }
        nextMenuId = nextMenuId % 100 + 1;
        Container menu = provider.createMenu(nextMenuId, field_71071_by, this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        // No open packet or slot listener here, unlike the game.
        field_71070_bA = menu;
        return OptionalInt.of(nextMenuId);
    }

    /** Sends the menu's contents to the client; nothing to do here. */
    public void func_71120_a(Container menu) {
    }

    /** Closes the open menu, back to the player's own inventory. */
    public void closeMenu() {
        field_71070_bA.func_75134_a(this);
        field_71070_bA = inventoryMenu;
    }
}
