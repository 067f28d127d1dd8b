package telretra.common.net;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.arena.TelretraArena;
import telretra.common.automaton.ExecutionUnitFactory;
import telretra.common.automaton.LevelAutomata;
import telretra.common.automaton.LevelPlayerSession;
import telretra.common.automaton.MinerEntity;
import telretra.common.config.TelretraConfig;
import telretra.common.content.LoadedContent;
import telretra.common.debug.BlackBoxData;
import telretra.common.debug.DebugOp;
import telretra.common.i18n.ComponentMessages;
import telretra.common.mirror.MirrorSync;
import telretra.common.mission.MissionSession;
import telretra.common.mission.MissionSessions;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.BoardData;
import telretra.common.progression.ProgressStore;
import telretra.common.progression.ProgressSyncData;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.quest.QuestState;
import telretra.common.terminal.EditorProfiles;
import telretra.common.terminal.FileOperations;
import telretra.common.terminal.Markers;
import telretra.common.terminal.ProgramCompiler;
import telretra.common.terminal.ProgramDisk;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.RuntimeCompat;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;
import telretra.content.compile.ProgramCompilation;
import telretra.content.model.Mission;
import telretra.content.progression.PlayerProgress;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;

/**
 * Серверная часть сетевого протокола Telretra: разобранные нагрузки вызывают
 * соответствующий метод здесь, а ответы уходят обратно через {@link #send}:
 * тип канала берётся из {@link Payloads}, а саму отправку выполняет
 * установленный {@link Sender}.
 */
public final class ServerNet {

    /**
     * These are translation keys for the chat messages passed to Texts.translatable.
     */
    public static final String NO_MINER_KEY = "ui.telretra.terminal.no_miner";
    public static final String NO_MISSION_KEY = "ui.telretra.terminal.no_mission";
    public static final String COMPILED_KEY = "ui.telretra.terminal.compiled";
    public static final String STARTED_KEY = "ui.telretra.terminal.started";
    public static final String STOPPED_KEY = "ui.telretra.terminal.stopped";
    public static final String NOT_YOURS_KEY = "ui.telretra.terminal.not_yours";
    public static final String NOT_OWNER_KEY = "ui.telretra.terminal.not_owner";
    public static final String NO_BOX_KEY = "ui.telretra.terminal.no_box";
    public static final String LOCKED_KEY = "ui.telretra.board.locked";
    public static final String FILE_REFUSED_KEY = "ui.telretra.terminal.file_refused";
    public static final String DATA_UNREADABLE_KEY = "ui.telretra.terminal.data_unreadable";

    /** Players whose hub opening has already been written to the playtest log. */
    private static final Set<UUID> HUB_LOGGED = ConcurrentHashMap.newKeySet();

    /** Платформенно-зависимая отправка нагрузки игроку. */
    @FunctionalInterface
    public interface Sender {
        void send(ServerPlayerEntity player, PayloadType<?> type, Object payload);
    }

    /**
     * Until setSender is called, every send is logged as a warning and dropped.
     */
    private static Sender sender = (player, type, payload) -> TelretraMod.LOGGER.warn(
            "No packet sender installed; {} to {} dropped", type.id(), player);

    /**
     * saveAndCompile uses this factory. control and compile take theirs as a parameter, and a
     * mission session supplies its own factory for the run.
     */
    private static ExecutionUnitFactory units = ExecutionUnitFactory.vm();

    private ServerNet() {
    }

    /** Установить платформенно-зависимый отправщик. */
    public static void setSender(Sender newSender) {
        sender = newSender;
    }

    /** Заменить фабрику исполнения по умолчанию. */
    public static void setUnits(ExecutionUnitFactory newUnits) {
        units = newUnits;
    }

    /** Фабрика исполнения по умолчанию. */
    public static ExecutionUnitFactory units() {
        return units;
    }

    public static void send(ServerPlayerEntity player, Object payload) {
        sender.send(player, Payloads.of(payload), payload);
    }

    // --------------------------------------------------------------- вход

    /**
     * Resolve the terminal a client's packet names and run the action on it,
     * but only if it is loaded, within reach and accessible to the player.
     */
    public static void onTerminal(ServerPlayerEntity player, BlockPos pos,
                                  Consumer<TerminalBlockEntity> action) {
        // The action runs only for a terminal that passed every check; otherwise nothing happens
        // here.
        TerminalBlockEntity terminal = reachableTerminal(player, pos);
        if (terminal != null) {
            action.accept(terminal);
        }
    }

    /** A console line from the client. */
    public static void offerLine(ServerPlayerEntity player, String line) {
        LevelPlayerSession.offer(player.func_110124_au(), line);
    }

    /** The editor opened ({@code true}) or closed ({@code false}). */
    public static void editorState(ServerPlayerEntity player, boolean open) {
        LevelPlayerSession.setEditorOpen(player.func_110124_au(), open);
    }

    /** Back up a terminal file through the disk mirror, if this server has one. */
    public static void mirrorBackup(ServerPlayerEntity player, TerminalBlockEntity terminal, String path) {
        MirrorSync.of(Levels.of(player).func_73046_m()).ifPresent(sync -> sync.backup(terminal, path));
    }

    /** Save the file, then compile {@code main.c} (and optionally run it) if the save succeeded. */
    public static void saveAndCompile(ServerPlayerEntity player, TerminalBlockEntity terminal,
                                String path, String text, boolean run) {
        // This compiles main.c whatever path was saved, and only when save returned true. The run
        // uses the default units factory.
        if (save(player, terminal, path, text)) {
            compile(player, terminal, "main.c", run, units);
        }
    }

    // ------------------------------------------------------------ команды

    /**
     * Forward a debugger command to the miner linked to the terminal and
     * record it in the playtest log.
     */
    public static void debugControl(ServerPlayerEntity player, TerminalBlockEntity terminal,
                              DebugOp op, String path, int line) {
        // The playtest line is written only when a controllable miner received the command. The
        // mission id is null outside a session.
        MissionSession session = session(player, terminal).orElse(null);
        MinerEntity miner = controllable(player, terminal, session);
        if (miner != null) {
            miner.debugControl(op, path, line);
            PlaytestLog.global().debug(LevelAutomata.tickOf(Levels.of(player)), player.func_110124_au(),
                    session == null ? null : session.mission().id(), op);
        }
    }

    /** Send a runtime fault's black-box record to its owner. */
    public static void sendBlackBox(ServerPlayerEntity player, BlackBoxData box) {
        send(player, new Payloads.BlackBox(box));
    }

    /** Send console output to the player in chunks that never split a surrogate pair. */
    public static void sendConsole(ServerPlayerEntity player, String text, boolean stderr) {
        // Each chunk holds at most 32767 chars. An empty string sends no payload at all, and the
        // loop ends once start reaches the text length.
        for (int start = 0; start < text.length(); ) {
            int end = Math.min(text.length(), start + Payloads.ConsoleText.MAX_CHARS);
            // Step back one char when a chunk would end on a high surrogate, so its low surrogate
            // starts the next chunk. With 40000 chars and a high surrogate at index 32766, the
            // chunks are 0..32766 and 32766..40000. A chunk never becomes empty this way, since it
            // had 32767 chars before the step.
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
                end--;
            }
            send(player, new Payloads.ConsoleText(text.substring(start, end), stderr));
            start = end;
        }
    }

    // ----------------------------------------------------------- прогресс

    /** Sync the player's progress together with the mission order and the feature toggles. */
    public static void sendProgress(ServerPlayerEntity player, PlayerProgress progress) {
        send(player, new Payloads.ProgressSync(ProgressSyncData.of(
                LoadedContent.of(Levels.of(player).func_73046_m()).missionOrder(), progress,
                TelretraConfig.current().storyEnabled(),
                TelretraConfig.current().blocksEnabled())));
    }

    /** Codex progress: completed quests and unlocked codex topics. */
    public static void sendQuests(ServerPlayerEntity player, QuestState state) {
        send(player, new Payloads.QuestSync(RuntimeCompat.listCopyOf(state.done()), RuntimeCompat.listCopyOf(state.codex())));
    }

    /** Replace the player's learned-instruction set on the client. */
    public static void sendLibrarySync(ServerPlayerEntity player, List<String> learned) {
        send(player, new Payloads.LibrarySync(learned));
    }

    /** The board assembled from the pack's definitions and the player's progress. */
    public static BoardData board(ServerPlayerEntity player) {
        // Localize with this player's locale: the board is a per-client screen.
        ComponentMessages messages = ComponentMessages.forPlayer(player);
        // ProgressStore supplies the player's progress, and every key is resolved with no
        // arguments.
        return BoardData.of(LoadedContent.of(Levels.of(player).func_73046_m()).missionOrder(),
                ProgressStore.global().get(player), key -> messages.text(key, RuntimeCompat.mapOfVarargs()));
    }

    /** Open the skill tree on the requester. */
    public static void openSkillTree(ServerPlayerEntity player) {
        send(player, new Payloads.OpenSkillTree());
    }

    /** Open the mission board, unless story mode is disabled. */
    public static Optional<BoardData> openBoard(ServerPlayerEntity player) {
        // When story mode is disabled, the player gets a chat message and no board payload is
        // sent.
        if (!TelretraConfig.current().storyEnabled()) {
            Compat.tell(player, Texts.translatable("ui.telretra.mission.story_disabled"));
            return Optional.empty();
        }
        BoardData board = board(player);
        send(player, new Payloads.OpenBoard(board));
        return Optional.of(board);
    }

    /**
     * Log the first hub opening of a player to the playtest log. Returns
     * whether a line was actually written.
     */
    public static boolean hubOpened(ServerPlayerEntity player) {
        // add returns false when the UUID is already present, so concurrent calls for one player
        // log at most once. The record lasts until forgetHub removes it.
        if (!HUB_LOGGED.add(player.func_110124_au())) {
            return false;
        }
        PlaytestLog.global().hubOpened(LevelAutomata.tickOf(Levels.of(player)),
                player.func_110124_au());
        return true;
    }

    /** Drop a {@link #hubOpened} record so the next opening is logged again. */
    public static void forgetHub(UUID player) {
        HUB_LOGGED.remove(player);
    }

    /** Start a mission in the shared arena level, if the server has one. */
    public static Optional<MissionSession> startMission(ServerPlayerEntity player, String missionId) {
        // Without an arena level the mission is refused with a message. The other overload takes
        // the level directly.
        Optional<ServerWorld> arena = TelretraArena.level(Levels.of(player).func_73046_m());
        if (RuntimeCompat.optionalIsEmpty(arena)) {
            Compat.tell(player, Texts.translatable("ui.telretra.mission.no_arena"));
            return Optional.empty();
        }
        return startMission(player, missionId, arena.get());
    }

    public static Optional<MissionSession> startMission(ServerPlayerEntity player, String missionId,
            ServerWorld level) {
        // A player who fails this check gets no message and no session.
        if (!player.func_70089_S()) {
            return Optional.empty();
        }
        // A malformed id and an unknown one get the same message, carrying the raw string.
        ContentId id;
        try {
            id = ContentId.parse(missionId);
        } catch (IllegalArgumentException e) {
            Compat.tell(player, Texts.translatable("ui.telretra.mission.unknown", missionId));
            return Optional.empty();
        }
        LoadedContent content = LoadedContent.of(Levels.of(player).func_73046_m());
        Optional<Mission> mission = content.mission(id);
        if (RuntimeCompat.optionalIsEmpty(mission)) {
            Compat.tell(player, Texts.translatable("ui.telretra.mission.unknown", missionId));
            return Optional.empty();
        }
        // This is checked against the player's stored progress, only after the id parses and names
        // a loaded mission. Each of the three failures sends a chat message and returns empty.
        if (!content.missionOrder().available(ProgressStore.global().get(player), mission.get())) {
            // A client can request a locked mission with a crafted id.
            Compat.tell(player, Texts.translatable("ui.telretra.board.locked"));
            return Optional.empty();
        }
        MissionSessions sessions = MissionSessions.of(Levels.of(player).func_73046_m());
        // Only a FINISHED session is ended here. A session in any other state is handed to
        // sessions.start as it is.
        if (sessions.of(player).filter(s -> s.state() == MissionSession.State.FINISHED).isPresent()) {
            // A finished session still being held is ended before the new one starts.
            sessions.end(player.func_110124_au(), true);
        }
        return sessions.start(player, id, level);
    }

    /** Reveal the next hint of the player's session if it owns the given terminal. */
    public static void revealHint(ServerPlayerEntity player, BlockPos terminal) {
        // The hint is revealed only when the session owns the given position in the session's own
        // level.
        MissionSessions.of(Levels.of(player).func_73046_m()).of(player)
                .filter(session -> session.owns(session.level(), terminal))
                .ifPresent(MissionSession::revealHint);
    }

    // --------------------------------------------------------- действия

    /**
     * Write a file, refusing anything the file limits reject with a chat
     * message instead.
     */
    public static boolean save(ServerPlayerEntity player, TerminalBlockEntity terminal, String path, String text) {
        // This is checked before the write limits, so an unreadable project gets only this
        // message.
        if (terminal.projectKeptRaw()) {
            // Write nothing over bytes this build could not read.
            Compat.tell(player, Texts.translatable(DATA_UNREADABLE_KEY));
            return false;
        }
        // Limits are judged on the existing file names, the path and the text length in UTF-16
        // chars, against the current config.
        Optional<FileOperations.Refusal> refused = FileOperations.refuseWrite(terminal.files().keySet(),
                path, text.length(), TelretraConfig.current());
        if (refused.isPresent()) {
            Compat.tell(player, Texts.translatable(refused.get().key(), refused.get().arguments().toArray()));
            return false;
        }
        return terminal.write(path, text);
    }

    /**
     * Apply a create, rename or delete on the terminal's project and send the
     * resulting change to the player's client.
     */
    public static void fileOperation(ServerPlayerEntity player, TerminalBlockEntity terminal,
                                     Payloads.FileOperation.Op op, String path, String to) {
        BlockPos pos = terminal.func_174877_v();
        // This is checked before any operation, Create included.
        if (terminal.projectKeptRaw()) {
            Compat.tell(player, Texts.translatable(DATA_UNREADABLE_KEY));
            return;
        }
        // The path comes from the client: a refused or duplicate Create must
        // leave the existing files untouched.
        if (op == Payloads.FileOperation.Op.CREATE
                && FileOperations.refuseCreate(terminal.files().keySet(), path).isPresent()) {
            Compat.tell(player, Texts.translatable(FILE_REFUSED_KEY, path));
            return;
        }
        boolean applied = switch (op) {
            // Create goes through save with empty text, so the unreadable-data check and the write
            // limits also apply to new files. Save reports its own refusals.
            case CREATE -> save(player, terminal, path, "");
            case RENAME -> terminal.rename(path, to);
            case DELETE -> terminal.delete(path);
        };
        if (!applied) {
            // A failed Create has already been reported by save(); rename and
            // delete failures are reported here.
            if (op != Payloads.FileOperation.Op.CREATE) {
                Compat.tell(player, Texts.translatable(FILE_REFUSED_KEY, path));
            }
            return;
        }
        switch (op) {
            case CREATE -> send(player, new Payloads.FileChanged(pos, path, ""));
            // The old path's removal is sent before the new path's file. The new text is read back
            // from the terminal after the rename.
            case RENAME -> {
                send(player, new Payloads.FileRemoved(pos, path));
                send(player, new Payloads.FileChanged(pos, to, terminal.text(to)));
            }
            case DELETE -> send(player, new Payloads.FileRemoved(pos, path));
        }
    }

    /** Run control from the editor toolbar. */
    public static void control(ServerPlayerEntity player, TerminalBlockEntity terminal,
                               Payloads.RunControl.Command command, ExecutionUnitFactory runOn) {
        // The mission session's miner first, otherwise the terminal's own bound miner.
        MissionSession session = session(player, terminal).orElse(null);
        switch (command) {
            case RUN -> {
                MinerEntity miner = linked(player, terminal, session);
                // A miner that is running and not paused is left alone, so RUN does nothing.
                // controllable is consulted only for a paused miner, so ownership messages appear
                // only then.
                if (miner == null || miner.data().state().isTerminal()) {
                    // Absent or finished: build, and a successful compile
                    // starts a miner.
                    compile(player, terminal, "main.c", true, runOn);
                } else if (miner.paused() && controllable(player, terminal, session) != null) {
                    miner.resume();
                }
            }
            case STOP -> stop(player, terminal);
            case PAUSE -> {
                MinerEntity miner = controllable(player, terminal, session);
                if (miner != null) {
                    miner.pause();
                }
            }
            case STEP -> {
                MinerEntity miner = controllable(player, terminal, session);
                if (miner != null) {
                    miner.requestStep();
                }
            }
            case RESET -> {
                // Reset needs a mission session; a terminal's bound miner alone is not enough.
                if (session != null) {
                    session.reset();
                } else {
                    Compat.tell(player, Texts.translatable(NO_MISSION_KEY));
                }
            }
        }
    }

    // -------------------------------------------------------------- поток

    /**
     * Send the editor-open payload for this terminal if the player may open
     * it; returns whether it was sent.
     */
    public static boolean openEditor(ServerPlayerEntity player, TerminalBlockEntity terminal, String path) {
        Optional<Payloads.OpenEditor> editor = editorFor(player, terminal, path);
        editor.ifPresent(payload -> send(player, payload));
        return editor.isPresent();
    }

    public static boolean openEditor(ServerPlayerEntity player, MinerEntity miner) {
        Optional<Payloads.OpenEditor> editor = editorFor(player, miner);
        editor.ifPresent(payload -> send(player, payload));
        return editor.isPresent();
    }

    /**
     * The editor payload for a terminal, or empty if the player may not
     * access it. A linked miner is adopted onto the disk before the files are
     * copied out.
     */
    public static Optional<Payloads.OpenEditor> editorFor(ServerPlayerEntity player, TerminalBlockEntity terminal,
                                                          String path) {
        if (!accessible(player, terminal)) {
            return Optional.empty();
        }
        MissionSession session = session(player, terminal).orElse(null);
        MinerEntity miner = linked(player, terminal, session);
        // Adoption comes before files() is read, so the payload carries the project as it stands
        // after adoption.
        if (miner != null) {
            ProgramDisk.adopt(player, terminal, miner);
        }
        // Without a session the model id is empty, and -1 marks that no miner is linked.
        return Optional.of(new Payloads.OpenEditor(
                terminal.func_174877_v(), path, terminal.files(), terminal.profile(),
                session == null ? "" : session.modelId(), miner == null ? Payloads.OpenEditor.NO_MINER : miner.entityId()));
    }

    /** The editor payload for a miner, through its terminal if it has one. */
    public static Optional<Payloads.OpenEditor> editorFor(ServerPlayerEntity player, MinerEntity miner) {
        Optional<TerminalBlockEntity> terminal = TerminalBlockEntity.forMiner(
                Levels.of(player), miner, player.func_110124_au());
        if (terminal.isPresent()) {
            // Same payload a click on the terminal itself produces.
            return editorFor(player, terminal.get(), "main.c");
        }
        // Without a terminal, only a player who may control the miner gets its project.
        if (!miner.canControl(player.func_110124_au())) {
            Compat.tell(player, Texts.translatable(NOT_OWNER_KEY));
            return Optional.empty();
        }
        // Without a terminal, the payload uses the miner's block position, its project files, the
        // sandbox profile and an empty model id.
        return Optional.of(new Payloads.OpenEditor(
                miner.blockPos(), "main.c",
                miner.data().project().files(), Profiles.SANDBOX.id(), "", miner.entityId()));
    }

    /**
     * Whether the player may open this terminal: it is not another player's
     * mission terminal, and its linked miner, if any, is controllable by them.
     */
    private static boolean accessible(ServerPlayerEntity player, TerminalBlockEntity terminal) {
        // Foreign is tested first. A player refused there gets only the not-yours message, and the
        // miner is never looked up.
        if (foreign(player, terminal)) {
            return false;
        }
        MinerEntity miner = linked(player, terminal, session(player, terminal).orElse(null));
        if (miner != null && !miner.canControl(player.func_110124_au())) {
            Compat.tell(player, Texts.translatable(NOT_OWNER_KEY));
            return false;
        }
        return true;
    }

    private static Optional<MissionSession> session(ServerPlayerEntity player, TerminalBlockEntity terminal) {
        // This yields only the player's own session, and only when it owns this terminal.
        // Otherwise it is empty, even if the player has a session elsewhere.
        return MissionSessions.of(Levels.of(player).func_73046_m())
                .of(player).filter(session -> session.owns(terminal));
    }

    private static @Nullable MinerEntity linked(ServerPlayerEntity player,
            TerminalBlockEntity terminal, @Nullable MissionSession session) {
        // With a session, only the session's miner counts, even when the terminal has a bound
        // miner of its own.
        return session == null
                ? terminal.boundMiner(Levels.of(player), player.func_110124_au()).orElse(null)
                : session.miner().orElse(null);
    }

    /**
     * This tells the player why on each null return, so callers return quietly when it yields
     * null.
     */
    private static @Nullable MinerEntity controllable(ServerPlayerEntity player,
            TerminalBlockEntity terminal, @Nullable MissionSession session) {
        MinerEntity miner = linked(player, terminal, session);
        if (miner == null) {
            Compat.tell(player, Texts.translatable(NO_MINER_KEY));
            return null;
        }
        if (!miner.canControl(player.func_110124_au())) {
            Compat.tell(player, Texts.translatable(NOT_OWNER_KEY));
            return null;
        }
        return miner;
    }

    private static boolean foreign(ServerPlayerEntity player, TerminalBlockEntity terminal) {
        // Only a terminal owned by another player's session counts. A terminal that no session
        // owns is never foreign.
        boolean foreign = MissionSessions.of(Levels.of(player).func_73046_m())
                .ownerOf(terminal)
                .filter(session -> !session.owner().equals(player.func_110124_au()))
                .isPresent();
        if (foreign) {
            Compat.tell(player, Texts.translatable(NOT_YOURS_KEY));
        }
        return foreign;
    }

    /** The diagnostic payload for one build. */
    public static Payloads.Diagnostics diagnostics(ProgramCompilation.Report report, String path) {
        return new Payloads.Diagnostics(report.success(), Markers.of(report, path));
    }

    /**
     * Compile the terminal's project, report the diagnostics, and optionally
     * start the linked miner on a successful build.
     */
    public static ProgramCompilation.Report compile(ServerPlayerEntity player,
                                                    TerminalBlockEntity terminal,
                                                    String main, boolean run,
                                                    ExecutionUnitFactory runOn) {
        if (terminal.projectKeptRaw()) {
            // The project could not be read: compiling it could start a
            // miner on data this build never understood.
            Compat.tell(player, Texts.translatable(DATA_UNREADABLE_KEY));
            // This returns a failed report with no entries. On this path no diagnostics payload is
            // sent and no advancement fires.
            return new ProgramCompilation.Report(false, RuntimeCompat.listOf());
        }
        MissionSession session = session(player, terminal).orElse(null);
        // The terminal's own profile is the base; a mission model or the
        // bound miner's kits narrow it.
        LanguageProfile base = EditorProfiles.byId(terminal.profile());
        // The bound miner is looked up only when there is no session, so a session's model always
        // takes precedence over the miner's kits.
        MinerEntity bound = session == null ? linked(player, terminal, null) : null;
        LanguageProfile profile = session != null
                ? EditorProfiles.forModel(base, session.modelId())
                : bound != null ? EditorProfiles.forKits(base, bound.kits()) : base;
        ProgramCompilation.Report report = ProgramCompiler.compile(
                terminal.files(), main, ComponentMessages.locale(player), profile);
        for (String rendered : report.rendered()) {
            Compat.tell(player, Texts.literal(rendered));
        }
        // The diagnostics payload is sent for every build that got past the unreadable-data check,
        // whether it succeeded or failed.
        send(player, diagnostics(report, main));
        // The compiled message appears only for a clean build. A successful build that still has
        // entries shows only its rendered lines and markers.
        if (report.success() && report.entries().isEmpty()) {
            Compat.tell(player, Texts.translatable(COMPILED_KEY));
        }
        TelretraAdvancements.fire(
                player, report.success() ? "compiled" : "compile_error", 1);
        if (session != null) {
            session.onCompiled(report);
        }
        if (run && report.success()) {
            if (session != null) {
                session.beforeRun();
            }
            // beforeRun has already been called at this point, even when controllable then finds
            // no usable miner and nothing starts.
            MinerEntity miner = controllable(player, terminal, session);
            if (miner != null
                    && miner.start(terminal.files(), player.func_110124_au(),
                    session == null ? runOn : session.units())) {
                Compat.tell(player, Texts.translatable(STARTED_KEY));
                // Judged on the program that actually started running.
                TelretraAdvancements.started(
                        player, terminal.files().getOrDefault("main.c", ""));
                if (session != null) {
                    session.onRunStarted();
                }
            }
        }
        return report;
    }

    /** Stop the linked miner and notify the session; no-op if nothing was running. */
    public static void stop(ServerPlayerEntity player, TerminalBlockEntity terminal) {
        MissionSession session = session(player, terminal).orElse(null);
        MinerEntity miner = controllable(player, terminal, session);
        // A missing or uncontrollable miner was already reported by controllable. A miner already
        // in a terminal state returns with no message.
        if (miner == null || miner.data().state().isTerminal()) {
            return;
        }
        // Without a session, the stopped message goes out before stop. With a session, onStopped
        // runs after stop and before the message.
        if (session == null) {
            Compat.tell(player, Texts.translatable(STOPPED_KEY));
            miner.stop();
            return;
        }
        miner.stop();
        session.onStopped();
        Compat.tell(player, Texts.translatable(STOPPED_KEY));
    }

    /**
     * The terminal at {@code pos} if it is loaded, within reach of the player
     * (directly or through its linked miner) and accessible to them.
     */
    public static @Nullable TerminalBlockEntity reachableTerminal(ServerPlayerEntity player, BlockPos pos) {
        // A position holding no terminal returns null without any message, before any access test.
        if (!Levels.of(player).func_195588_v(pos)) {
            return null;
        }
        TileEntity entity = Levels.of(player).func_175625_s(pos);
        if (!(entity instanceof TerminalBlockEntity)) {
            return null;
        }
        TerminalBlockEntity terminal = (TerminalBlockEntity) entity;
        // accessible runs only once the player is in reach, so its chat messages go only to
        // players near the terminal or its miner. A player out of both reaches gets null silently.
        if (Compat.reachesBlock(player, pos, 1.0)) {
            return accessible(player, terminal) ? terminal : null;
        }
        // Out of reach of the block itself: the linked miner's reach also counts.
        MinerEntity miner = linked(player, terminal, session(player, terminal).orElse(null));
        if (miner != null && miner.reaches(player, 1.0)) {
            return accessible(player, terminal) ? terminal : null;
        }
        return null;
    }
}
