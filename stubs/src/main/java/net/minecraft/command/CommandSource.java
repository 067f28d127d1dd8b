// Stand-in for the game's command layer, written from the mod's calls: who runs a command, on
// which server.
package net.minecraft.command;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

/// The source of a command: the server it runs on and the entity that sent it, if any.
public final class CommandSource {

    /**
     * A fixed English message here, where the game's error is a translated text.
     */
    private static final SimpleCommandExceptionType NOT_A_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command"));

    private final MinecraftServer server;
    private final @Nullable Entity entity;

    public CommandSource(MinecraftServer server, @Nullable Entity entity) {
        this.server = server;
        this.entity = entity;
    }

    /// The sending player; any other sender fails the command.
    public ServerPlayerEntity func_197035_h() throws CommandSyntaxException {
        if (entity instanceof ServerPlayerEntity player) {
            return player;
        }
        throw NOT_A_PLAYER.create();
    }

    public MinecraftServer func_197028_i() {
        return server;
    }
}
