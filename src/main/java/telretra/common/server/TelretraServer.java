package telretra.common.server;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IItemProvider;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.FolderName;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.arena.ArenaSlots;
import telretra.common.arena.TelretraArena;
import telretra.common.automaton.ExecutionUnitFactory;
import telretra.common.automaton.LevelAutomata;
import telretra.common.automaton.LevelPlayerSession;
import telretra.common.automaton.MinerEntity;
import telretra.common.config.TelretraConfig;
import telretra.common.content.BuiltinContent;
import telretra.common.content.LoadedContent;
import telretra.common.mission.MissionSession;
import telretra.common.mission.MissionSessions;
import telretra.common.net.Payloads;
import telretra.common.net.ServerNet;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.MissionBoardBlock;
import telretra.common.progression.ProgressStore;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.progression.SkillTreeBlock;
import telretra.common.quest.QuestStore;
import telretra.common.quest.Quests;
import telretra.common.terminal.TerminalBlock;
import telretra.common.workshop.FirstJoin;
import telretra.compat.RuntimeCompat;
import telretra.compat.locale.ClientLocale;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;

/**
 * The server side of the mod. The lifecycle, the tick, the items and the player events all
 * reach the logic through here.
 */
public final class TelretraServer {
    /** The execution unit factory of a running server, handed to the network and the automata. */
    public static final ExecutionUnitFactory UNITS = ExecutionUnitFactory.vm();

    /** The id of the built in core pack. */
    public static final ResourceLocation CORE_PACK = TelretraMod.id("telretra-core");

    /** The core pack's resource path. */
    public static final String CORE_PACK_PATH = "resourcepacks/telretra-core";

    /** The config and game directories, set at initialization. */
    private static Path configDir = Paths.get("config");
    /**
     * Relative defaults used until initialize replaces them, so config and logs land in the
     * working directory if the loader never calls it.
     */
    private static Path gameDir = Paths.get(".");

    private TelretraServer() {
    }

    /**
     * Initializes the common mod, takes the runtime paths from the loader and wires the
     * network and the openers.
     */
    public static void initialize(Path configDirectory, Path gameDirectory) {
        // The common mod is set up before the paths and openers. loadConfig reads configDir, so
        // initialize must run before a server starts.
        TelretraMod.initialize();
        configDir = configDirectory;
        gameDir = gameDirectory;
        // The network gets the same factory the automata use in tickLevel.
        ServerNet.setUnits(UNITS);
        installOpeners();
    }

    /** The game directory. */
    static Path gameDir() {
        return gameDir;
    }

    /** Plugs the gameplay openers into the server side registries and the network. */
    public static void installOpeners() {
        // A right click on a terminal opens the editor on main.c, the main source file.
        TerminalBlock.setOpener((player, terminal) ->
                ServerNet.openEditor(player, terminal, "main.c"));
        // A miner opens the editor on itself.
        MinerEntity.setOpener(ServerNet::openEditor);
        // A finished mission sends its report to the player.
        MissionSession.setReporter((player, data) ->
                ServerNet.send(player, new Payloads.MissionReport(data)));
        // The skill tree block opens the skill tree screen.
        SkillTreeBlock.setOpener(ServerNet::openSkillTree);
        // The mission board block opens the board, whatever its position.
        MissionBoardBlock.setOpener((player, pos) -> ServerNet.openBoard(player));
        // Console lines reach the player as text with their stderr flag.
        LevelPlayerSession.setConsoleSink((player, line) ->
                ServerNet.sendConsole(player, line.text(), line.stderr()));
        // Black box data from a miner goes to the player.
        MinerEntity.setBlackBoxSender(ServerNet::sendBlackBox);
    }

    /**
     * Puts every item the mod registered into the creative tab, in a readable order, the
     * machines first then the modules, then the upgrades, then the tools.
     */
    public static void fillCreativeTab(Consumer<IItemProvider> output) {
        // The calls run in tab order, so moving one moves the item in the creative tab.
        output.accept(TelretraContent.TERMINAL_ITEM);
        output.accept(TelretraContent.PROGRAM_DISK);
        output.accept(TelretraContent.MINER_EGG);
        output.accept(TelretraContent.BUILDER_EGG);
        output.accept(TelretraContent.FARMER_EGG);
        output.accept(TelretraContent.MINER_ITEM);
        output.accept(TelretraContent.BUILDER_ITEM);
        output.accept(TelretraContent.FARMER_ITEM);
        output.accept(TelretraContent.BUILDER_MODULE);
        output.accept(TelretraContent.FARMER_MODULE);
        TelretraContent.UPGRADES.forEach(output);
        output.accept(TelretraContent.SKILL_TREE_ITEM);
        output.accept(TelretraContent.MISSION_BOARD_ITEM);
        output.accept(TelretraContent.CODEX_ITEM);
        output.accept(TelretraContent.WORKSHOP_BEACON_ITEM);
        output.accept(TelretraContent.SCREEN_ITEM);
        output.accept(TelretraContent.CONSTRUCTION_BEACON_ITEM);
        output.accept(CodeScrolls.ITEM);
    }

    /** Loads the configuration, then the content, when the server starts. */
    public static void starting(MinecraftServer server) {
        // The config is installed before the content reload runs.
        loadConfig();
        reloadContent(server);
    }

    /**
     * Loads and installs the server configuration, starting the playtest log when it has a
     * path, and returns it.
     */
    public static TelretraConfig loadConfig() {
        TelretraConfig config = TelretraConfig.load(configDir.resolve("telretra-server.properties"));
        TelretraConfig.install(config);
        // An empty path means no playtest log. An absolute path replaces the game directory under
        // Path.resolve; a relative one lands inside it.
        if (!config.playtestLogPath().isEmpty()) {
            PlaytestLog.start(gameDir.resolve(config.playtestLogPath()), config.playtestLogMaxBytes());
        }
        return config;
    }

    /** Reloads the content from the built in pack and the world's datapacks. */
    public static LoadedContent reloadContent(MinecraftServer server) {
        return LoadedContent.reload(server,
                contentRoots(BuiltinContent.root(), server.func_240776_a_(FolderName.field_237251_g_)));
    }

    /**
     * The roots of one reload, the built in pack first, then the world's packs. The built in
     * pack must be there, a missing one fails loudly.
     */
    static List<Path> contentRoots(Optional<Path> builtin, Path datapackDir) {
        // The order of this list is the order of the reload: the built in pack first, world packs
        // after it.
        List<Path> roots = new ArrayList<>();
        // With no built in pack the reload throws IllegalStateException instead of loading only
        // the world packs.
        roots.add(builtin.orElseThrow(() -> new IllegalStateException(
                "The built-in pack " + CORE_PACK_PATH + " is missing")));
        roots.addAll(LoadedContent.worldPackRoots(datapackDir));
        return roots;
    }

    /** Starts the mirror hooks. */
    public static void started(MinecraftServer server) {
        MirrorHooks.started(server);
    }

    /** Ticks the mirror hooks and ends the automata's server tick. */
    public static void tickServer(MinecraftServer server) {
        MirrorHooks.tick(server);
        LevelAutomata.endServerTick(server);
    }

    /** Reconciles a level with its missions, then advances its automata and missions. */
    public static void tickLevel(ServerWorld level) {
        // One sessions object for the server serves both mission calls of this level.
        MissionSessions sessions = MissionSessions.of(level.func_73046_m());
        // Missions are reconciled before the automata tick, and advance after it. Keep this order.
        sessions.reconcile(level);
        LevelAutomata.of(level, UNITS).tick();
        sessions.tickLevel(level);
    }

    /** Shuts down the mirror hooks, the mission sessions and the arena slots. */
    public static void stopping(MinecraftServer server) {
        // These run while the server stops, before stopped.
        MirrorHooks.stopping(server);
        MissionSessions.shutdown(server);
        ArenaSlots.shutdown(server);
    }

    /** Shuts down the automata, stops the playtest log and forgets the loaded content. */
    public static void stopped(MinecraftServer server) {
        // The automata, the log and the content go last, after the sessions and arena slots were
        // shut down in stopping.
        LevelAutomata.shutdown(server);
        PlaytestLog.stop();
        LoadedContent.forget(server);
    }

    /**
     * Syncs a joining player's scrolls, session, progress, quests and advancements, then runs
     * the first join.
     */
    public static void joined(ServerPlayerEntity player, MinecraftServer server) {
        // Scrolls are synced first because the advancements below read CodeScrolls.learned.
        CodeScrolls.sync(player);
        // A mission session is restored, or the player leaves the arena, before progress and
        // quests are sent.
        onJoin(player, server);
        ServerNet.sendProgress(player, ProgressStore.global().get(player));
        QuestStore.global().joined(player);
        TelretraAdvancements.joined(player, CodeScrolls.learned(player), LoadedContent.of(server)::mission);
        // The first join runs last, after everything else is synced.
        FirstJoin.onJoin(player, server);
    }

    /** Marks the player's editor closed and drops what follows them. */
    public static void left(ServerPlayerEntity player, MinecraftServer server) {
        // The editor is marked closed even when the session below is kept.
        LevelPlayerSession.setEditorOpen(player.func_110124_au(), false);
        onDisconnect(player, server);
    }

    /**
     * A player left, drop everything that follows them. The player session is cleared only
     * when no mission session holds them.
     */
    public static void onDisconnect(ServerPlayerEntity player, MinecraftServer server) {
        ServerNet.forgetHub(player.func_110124_au());
        // No open quest stays registered for a player that is gone.
        Quests.forget(player.func_110124_au());
        // Their locale is forgotten too.
        ClientLocale.left(player);
        // A player held by a mission session keeps their player session, so rejoin can give it
        // back on the next join.
        if (RuntimeCompat.optionalIsEmpty(MissionSessions.of(server).of(player))) {
            LevelPlayerSession.clear(player.func_110124_au());
        }
    }

    /**
     * A player came in, give them back their mission session if there is one, otherwise take
     * them out of the arena.
     */
    public static void onJoin(ServerPlayerEntity player, MinecraftServer server) {
        // A restored session means the player may stay in the arena, so the arena check is
        // skipped.
        if (MissionSessions.of(server).rejoin(player)) {
            return;
        }
        leaveArenaWithoutSession(player, server);
    }

    /** A player in the arena without their session is outside by definition, send them to spawn. */
    static void leaveArenaWithoutSession(ServerPlayerEntity player, MinecraftServer server) {
        // Only players in the arena level with no mission session are moved. Players in any other
        // level stay where they are.
        if (Levels.of(player).func_234923_W_().equals(TelretraArena.key())
                && !MissionSessions.of(server).of(player).isPresent()) {
            Compat.sendToSpawn(player, server.func_241755_D_());
        }
    }
}
