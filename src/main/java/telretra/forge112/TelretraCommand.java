package telretra.forge112;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

import telretra.common.server.TelretraCommands;
import telretra.compat.loader.CommandSourceStack;

/**
 * O {@code /telretra} no Forge 1.12. O despacho e os argumentos são os do núcleo; aqui a linha do
 * comando é reconstruída e passada ao despachante do Brigadier.
 */
public final class TelretraCommand extends CommandBase {

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public TelretraCommand() {
        TelretraCommands.register(dispatcher);
    }

    @Override
    public String func_71517_b() {
        return "telretra";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/telretra missions | start <id> | stop | reset | hint | box <miner>";
    }

    @Override
    public int func_82362_a() {
        // Level 0 with the check below lets every sender reach the dispatcher.
        return 0;
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        return true;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        try {
            dispatcher.execute(line(args), new CommandSourceStack(server, sender));
        } catch (CommandSyntaxException e) {
            // The message is passed as the argument of "%s", so percent signs in it are not read
            // as format codes.
            throw new CommandException("%s", e.getMessage());
        }
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender,
            String[] args, BlockPos targetPos) {
        ParseResults<CommandSourceStack> parse =
                dispatcher.parse(line(args), new CommandSourceStack(server, sender));
        // join() waits for the suggestions before the list is returned.
        return dispatcher.getCompletionSuggestions(parse).join().getList().stream()
                .map(Suggestion::getText)
                .collect(Collectors.toList());
    }

    private String line(String[] args) {
        // The line is rebuilt with single spaces. For example, ["start", "a"] gives "telretra start
        // a", and no arguments give "telretra".
        return args.length == 0 ? func_71517_b() : func_71517_b() + " " + String.join(" ", args);
    }
}
