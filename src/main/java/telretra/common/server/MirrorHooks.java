package telretra.common.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.FolderName;

import telretra.common.TelretraMod;
import telretra.common.automaton.ExecutionUnitFactory;
import telretra.common.automaton.MinerEntity;
import telretra.common.config.TelretraConfig;
import telretra.common.mirror.MirrorActivation;
import telretra.common.mirror.MirrorSync;
import telretra.common.mission.MissionSession;
import telretra.common.mission.MissionSessions;
import telretra.common.net.Payloads;
import telretra.common.net.ServerNet;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.RuntimeCompat;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.content.compile.ProgramCompilation;
import telretra.lang.mirror.MirrorPaths;

/// The server's hooks for the disk mirror: starting and stopping it,
/// ticking it while it stays enabled, and the listener that passes
/// its changes on to players.
public final class MirrorHooks {

    public static final String RELOADED_KEY = "ui.telretra.mirror.reloaded";

    private MirrorHooks() {
    }

    /**
     * A world that is not eligible at startup gets no mirror; tick only acts on one that already
     * exists and never starts one.
     */
    static void started(MinecraftServer server) {
        if (enabled(server)) {
            start(server, TelretraServer.UNITS);
        }
    }

    static void stopping(MinecraftServer server) {
        MirrorSync.of(server).ifPresent(MirrorSync::stop);
    }

    /**
     * The tick count is passed on while the mirror stays enabled. Once it is disabled the mirror
     * stops and is not restarted here.
     */
    static void tick(MinecraftServer server) {
        MirrorSync.of(server).ifPresent(sync -> {
            if (enabled(server)) {
                sync.tick(server.func_71259_af());
            } else {
                // The world may have been opened to others since the
                // mirror started.
                sync.stop();
                TelretraMod.LOGGER.info("Disk mirror stopped: the world is no longer solo");
            }
        });
    }

    /// Whether this server mirrors to disk, judged from whether it is a
    /// local single-player host, whether it is open to others, and the
    /// config.
    public static boolean enabled(MinecraftServer server) {
        return MirrorActivation.enabled(!server.func_71262_S() && server.func_71264_H(),
                server.func_71344_c(), TelretraConfig.current().mirrorEnabled());
    }

    /// Where one world's mirror lives: under the game folder, named
    /// after the (sanitized) save folder.
    public static Path root(MinecraftServer server) {
        // Absolute plus normalize resolves a trailing "." to the real folder name. String.valueOf
        // turns a null file name, as for a filesystem root, into "null" instead of throwing.
        var name = String.valueOf(server.func_240776_a_(FolderName.field_237253_i_)
                .toAbsolutePath().normalize().getFileName());
        return TelretraServer.gameDir().resolve("telretra")
                .resolve(MirrorPaths.sanitize(name));
    }

    private static void start(MinecraftServer server,
                              ExecutionUnitFactory units) {
        // On IOException the world runs unmirrored for the rest of the session, because tick finds
        // no mirror.
        try {
            var sync = MirrorSync.start(server, root(server),
                    listener(server, units));
            TelretraMod.LOGGER.info("Disk mirror at {}", sync.root());
        } catch (IOException e) {
            // An unmirrored world is still playable.
            TelretraMod.LOGGER.warn("Disk mirror off: {}", e.getMessage());
        }
    }

    /// The player an external change reaches: the owner of the
    /// terminal's mission session, else the owner of its bound miner,
    /// else the single-player owner. None means the change stays on
    /// disk.
    public static Optional<ServerPlayerEntity> target(MinecraftServer server,
                                                      TerminalBlockEntity terminal) {
        // The precedence is session owner, then the bound miner's owner, then the single-player
        // owner. Each step runs only if the one before found nothing.
        Optional<UUID> owner = MissionSessions.of(server).ownerOf(terminal)
                .map(MissionSession::owner);
        if (RuntimeCompat.optionalIsEmpty(owner)
                && terminal.func_145831_w() instanceof ServerWorld level) {
            owner = terminal.boundMiner(level).flatMap(MinerEntity::owner);
        }
        if (RuntimeCompat.optionalIsEmpty(owner)) {
            owner = Compat.singleplayerOwner(server);
        }
        // An owner with no matching player gives an empty Optional, since map turns a null result
        // into empty.
        return owner.map(id -> server.func_184103_al().func_177451_a(id));
    }

    /// The mirror's listener: a changed file is sent to the target
    /// player's editor and main.c is compiled for them.
    public static MirrorSync.Listener listener(MinecraftServer server,
                                               ExecutionUnitFactory units) {
        return new MirrorSync.Listener() {
            @Override
            public void fileChanged(TerminalBlockEntity terminal,
                                    String file, String text) {
                MirrorHooks.target(server, terminal).ifPresent(player -> {
                    // The editor gets the new text first. main.c is then compiled whatever file
                    // changed, and the message reports the entry count.
                    ServerNet.send(player, new Payloads.FileChanged(
                            terminal.func_174877_v(), file, text));
                    ProgramCompilation.Report report = ServerNet.compile(player, terminal,
                            "main.c", false, units);
                    Compat.tell(player, Texts.translatable(RELOADED_KEY,
                            file, report.entries().size()));
                });
            }

            @Override
            public void notify(TerminalBlockEntity terminal,
                               ITextComponent message) {
                MirrorHooks.target(server, terminal)
                        .ifPresent(player -> Compat.tell(player, message));
            }
        };
    }
}
