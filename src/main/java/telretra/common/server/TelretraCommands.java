/*
 * Builds the "telretra" command tree. Each subcommand takes the command's player, finds the
 * MissionSessions for that player's server, and hands the work to it or to the helpers below.
 * Executors return 1 on success and 0 on failure; failures that are handled here also send a chat
 * message.
 */
package telretra.common.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;

import telretra.common.automaton.MinerEntity;
import telretra.common.mission.MissionSessions;
import telretra.common.net.ServerNet;
import telretra.compat.RuntimeCompat;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;

/// The /telretra command: listing, starting, stopping, resetting and
/// hinting missions, and opening a miner's last black box.
public final class TelretraCommands {

    private TelretraCommands() {
    }

    public static void register(CommandDispatcher<CommandSource> dispatcher) {
        // Every subcommand uses the source's player, so running one from a source without a player
        // fails before any branch logic runs.
        dispatcher.register(Commands.func_197057_a("telretra")
                .then(Commands.func_197057_a("missions")
                        .executes(ctx -> {
                            var player = ctx.getSource().func_197035_h();
                            sessions(player).list(player);
                            return 1;
                        }))
                .then(Commands.func_197057_a("start")
                        .then(Commands.func_197056_a("id", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    var player = ctx.getSource().func_197035_h();
                                    return start(player,
                                            StringArgumentType.getString(ctx, "id"));
                                })))
                .then(Commands.func_197057_a("stop")
                        .executes(ctx -> {
                            var player = ctx.getSource().func_197035_h();
                            // end reports whether the player had a session to end; false gives the
                            // "none" message and 0.
                            return sessions(player).end(player.func_110124_au(), true)
                                    ? 1 : none(player);
                        }))
                .then(Commands.func_197057_a("reset")
                        .executes(ctx -> {
                            var player = ctx.getSource().func_197035_h();
                            // A player with no session gets null here and the "none" reply instead
                            // of a reset.
                            var session = sessions(player).of(player).orElse(null);
                            if (session == null) {
                                return none(player);
                            }
                            session.reset();
                            return 1;
                        }))
                .then(Commands.func_197057_a("hint")
                        .executes(ctx -> {
                            var player = ctx.getSource().func_197035_h();
                            // The hint always returns 1; what happens with no session is left to
                            // MissionSessions.hint.
                            sessions(player).hint(player);
                            return 1;
                        }))
                // Opens the given miner's last black box in the editor.
                .then(Commands.func_197057_a("box")
                        .then(Commands.func_197056_a("miner", IntegerArgumentType.integer())
                                .executes(ctx -> {
                                    var source = ctx.getSource();
                                    return box(source.func_197028_i(),
                                            source.func_197035_h(),
                                            IntegerArgumentType.getInteger(ctx, "miner"));
                                }))));
    }

    // Finds the miner by entity id in any level, checks that the player
    // may control it and that it has a black box, then opens the editor
    // and sends the box.
    private static int box(MinecraftServer server, ServerPlayerEntity player,
                           int minerId) {
        MinerEntity miner = null;
        // Each level is checked; if the id resolves to a MinerEntity in more than one level, the
        // last one found is used.
        for (var level : server.func_212370_w()) {
            if (level.func_73045_a(minerId) instanceof MinerEntity found) {
                miner = found;
            }
        }
        if (miner == null) {
            Compat.tell(player, Texts.translatable("ui.telretra.terminal.no_miner"));
            return 0;
        }
        // Control is checked before the black box is read, so a player without control learns
        // nothing about the box.
        if (!miner.canControl(player.func_110124_au())) {
            Compat.tell(player, Texts.translatable("ui.telretra.terminal.not_owner"));
            return 0;
        }
        var box = miner.lastBox().orElse(null);
        if (box == null) {
            Compat.tell(player, Texts.translatable("ui.telretra.terminal.no_box"));
            return 0;
        }
        // The editor must open before the box is sent. If opening fails, the command returns 0
        // with no message from here and the box is not sent.
        if (!ServerNet.openEditor(player, miner)) {
            return 0;
        }
        ServerNet.sendBlackBox(player, box);
        return 1;
    }

    private static int start(ServerPlayerEntity player, String id) {
        ContentId mission;
        try {
            // The id is stripped before parsing, but a parse failure reports the raw text the
            // player typed.
            mission = ContentId.parse(RuntimeCompat.stringStrip(id));
        } catch (IllegalArgumentException e) {
            Compat.tell(player, Texts.translatable("ui.telretra.mission.unknown", id));
            return 0;
        }
        // An empty result from start gives 0, with no message from this method.
        return sessions(player).start(player, mission).isPresent() ? 1 : 0;
    }

    private static int none(ServerPlayerEntity player) {
        Compat.tell(player, Texts.translatable("ui.telretra.mission.none"));
        return 0;
    }

    private static MissionSessions sessions(ServerPlayerEntity player) {
        // Sessions are found through the server that owns the player's level.
        return MissionSessions.of(Levels.of(player).func_73046_m());
    }
}
