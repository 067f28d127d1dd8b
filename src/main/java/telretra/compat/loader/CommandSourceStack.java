/*
 * Wraps a server and a command sender so that command code can reach the server, require a player,
 * or check a permission level. Both values are stored as given and returned unchanged, and every
 * check asks the wrapped sender.
 */
package telretra.compat.loader;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

public final class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_A_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("This command needs a player"));

    private final MinecraftServer server;
    private final ICommandSender sender;

    public CommandSourceStack(MinecraftServer server, ICommandSender sender) {
        this.server = server;
        this.sender = sender;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ICommandSender sender() {
        return sender;
    }

    public EntityPlayerMP getPlayerOrException() throws CommandSyntaxException {
        // func_174793_f gives the sender's command entity; any entity that is not a server player,
        // including null, falls through to the exception.
        Entity entity = sender.func_174793_f();
        if (entity instanceof EntityPlayerMP) {
            return (EntityPlayerMP) entity;
        }
        // create() builds a fresh CommandSyntaxException on each call, carrying the fixed
        // not-a-player message.
        throw NOT_A_PLAYER.create();
    }

    /**
     * Passes "telretra" as the command name along with the required level.
     */
    public boolean hasPermission(int level) {
        return sender.func_70003_b(level, "telretra");
    }
}
