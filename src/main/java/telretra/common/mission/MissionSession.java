package telretra.common.mission;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

import org.jspecify.annotations.Nullable;

import telretra.common.arena.ArenaBuilder;
import telretra.common.arena.ArenaSlots;
import telretra.common.arena.ArenaView;
import telretra.common.automaton.ExecutionUnitFactory;
import telretra.common.automaton.LevelAutomata;
import telretra.common.automaton.LevelPlayerSession;
import telretra.common.automaton.LevelWorldAccess;
import telretra.common.automaton.MinerEntity;
import telretra.common.content.LoadedContent;
import telretra.common.i18n.ComponentMessages;
import telretra.common.persistence.RunData;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.ProgressStore;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.terminal.EditorProfiles;
import telretra.common.terminal.ProgramCompiler;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.RuntimeCompat;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;
import telretra.content.compile.ProgramCompilation;
import telretra.content.exec.ProgramLoader;
import telretra.content.model.Arena;
import telretra.content.model.CodexEntry;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.model.SkillTreeNode;
import telretra.content.objective.MissionReport;
import telretra.content.objective.ObjectiveDisplay;
import telretra.content.objective.RunStatistics;
import telretra.content.objective.TargetResolver;
import telretra.content.pack.ProfileConverter;
import telretra.content.progression.CodexAutoOpen;
import telretra.content.progression.HintPolicy;
import telretra.content.progression.PlayerProgress;
import telretra.content.progression.ProgressionService;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.runtime.SchedulerConfig;
import telretra.content.runtime.TickReport;
import telretra.content.sim.MissionRunner;
import telretra.content.sim.RecordingPlayerSession;
import telretra.content.world.EntityState;
import telretra.content.world.Region;
import telretra.content.world.WorldCommand;
import telretra.content.world.WorldSnapshot;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.profile.LanguageProfile;

/**
 * One player's mission: the arena slot built for them, the miner inside it, the run being
 * watched and the verdict that waits for them while they are offline.
 */
public final class MissionSession {

    public static final String STARTED_KEY = "ui.telretra.mission.started";
    public static final String ENDED_KEY = "ui.telretra.mission.ended";
    public static final String MARKERS_KEY = "ui.telretra.mission.markers";
    public static final String MARKER_KEY_PREFIX = "ui.telretra.mission.marker.";
    public static final String VIOLATION_KEY = "ui.telretra.mission.violation";
    public static final String PROTECTED_KEY = "ui.telretra.mission.protected";
    public static final String AREA_KEY = "ui.telretra.mission.area";
    public static final String SUCCESS_KEY = "ui.telretra.mission.report.success";
    public static final String FAILURE_KEY = "ui.telretra.mission.report.failure";
    public static final String MAX_TICKS_KEY = "ui.telretra.mission.report.max_ticks";
    public static final String SAFETY_KEY = "ui.telretra.mission.report.safety";
    public static final String SAFETY_PLACE_KEY = "ui.telretra.mission.report.safety_place";
    public static final String STAR_EARNED_KEY = "ui.telretra.mission.star.earned";
    public static final String STAR_MISSED_KEY = "ui.telretra.mission.star.missed";
    public static final String STATS_KEY = "ui.telretra.mission.stats";
    public static final String HIDDEN_FAILED_KEY = "ui.telretra.mission.report.hidden_failed";

    public static final String HINT_REVEAL_KEY = "ui.telretra.hint.reveal";
    public static final String HINT_USED_KEY = "ui.telretra.hint.used";
    public static final String HINT_NONE_KEY = "ui.telretra.hint.none";
    public static final String HINT_OFFER_KEY = "ui.telretra.hint.offer";
    /** The command the hint offer line runs when clicked. */
    public static final String HINT_COMMAND = "/telretra hint";

    /** Where a session is in its run lifecycle. */
    public enum State {
        /** No successful compilation yet. */
        PLACED,
        /** The player's project compiled; a run can start. */
        COMPILED,
        /** A run is being watched. */
        RUNNING,
        /** The last run has a verdict, or the session has ended. */
        FINISHED
    }

    /** Where the player stood before the mission, to send them back when it ends. */
    private record Home(RegistryKey<World> dimension, Vector3d position, float yaw, float pitch) {
    }

    /**
     * Until setReporter is called, reports are only logged.
     */
    private static BiConsumer<ServerPlayerEntity, ReportData> reporter =
            (player, data) -> telretra.common.TelretraMod.LOGGER.warn(
                    "No report screen installed for {}", data.head().missionId());

    private final MinecraftServer server;
    private final UUID owner;
    private final Mission mission;
    private final Arena arena;
    private final Mission.Bot bot;
    private final @Nullable Path starter;
    private final ServerWorld level;
    private final BlockPos origin;
    private final BlockPos terminalPos;
    private final Region area;
    private final Region arenaBounds;
    private final ArenaView view;
    private final TargetResolver targets;
    private final ObjectiveMarkers markers;
    private final String profileId;
    private final LanguageProfile profile;
    private final AutomatonModel model;
    private final ExecutionUnitFactory units;
    private final Home home;
    private final String title;

    private State state = State.PLACED;
    private boolean built;
    private boolean restoring;
    private boolean pristine;
    private int runs;
    private @Nullable MinerEntity miner;
    private long startTick;
    private int sourceLines;
    private Set<String> usedFeatures = Set.of();
    private @Nullable MissionRun run;
    private @Nullable MissionReport last;
    private MissionRun.@Nullable Outcome pending;
    /** The hidden pass still running off-thread after the visible verdict; {@code null}
     * once folded in, or when there was nothing hidden to replay. */
    private @Nullable HiddenReplay pendingReplay;
    private @Nullable String lastFault;
    private boolean padPending;
    private final StaticCrops crops = new StaticCrops();
    /** Whether this session has already logged its first report. */
    private boolean reported;
    /** The codex entry the last verdict opens, as a string; {@code null} when there is none.
     * Set on delivery, read when the {@link ReportData} is built. */
    private @Nullable String codex;

    /** Installs what shows a run's report to the player. */
    public static void setReporter(
            BiConsumer<ServerPlayerEntity, ReportData> reporter) {
        MissionSession.reporter = reporter;
    }

    /** Opens a session that sends the player back to where they stand now when it ends. */
    MissionSession(ServerPlayerEntity player, ServerWorld level, Mission mission, Arena arena,
                   @Nullable Path starter, String title) {
        this(player, level, mission, arena, starter, title, OptionalInt.empty(),
                new Home(Levels.of(player).func_234923_W_(), player.func_213303_ch(),
                player.field_70177_z, player.field_70125_A));
    }

    /**
     * A session taken up again after a restart: it reattaches to the miner already in the
     * given slot, and ending it sends the player to the overworld spawn.
     */
    static MissionSession restoring(ServerPlayerEntity player, ServerWorld level, Mission mission,
                                    Arena arena, @Nullable Path starter, String title, int slot) {
        // A restored session's home is the overworld spawn, looking straight ahead.
        ServerWorld overworld = Objects.requireNonNull(level.func_73046_m()).func_241755_D_();
        Home spawnHome = new Home(World.field_234918_g_,
                Compat.spawnAt(player, overworld), Compat.spawnYaw(overworld), 0.0F);
        MissionSession session = new MissionSession(player, level, mission, arena,
                starter, title, OptionalInt.of(slot), spawnHome);
        session.restoring = true;
        return session;
    }

    private MissionSession(ServerPlayerEntity player, ServerWorld level, Mission mission,
                           Arena arena, @Nullable Path starter, String title, OptionalInt slot,
                           Home home) {
        this.server = level.func_73046_m();
        this.owner = player.func_110124_au();
        this.mission = mission;
        this.arena = arena;
        // Only the first bot is used. A mission with no bots fails here.
        this.bot = mission.bots().get(0);
        this.starter = starter;
        this.level = level;
        this.profileId = ProfileConverter.runtimeId(mission.languageProfile());
        this.profile = EditorProfiles.forModel(EditorProfiles.byId(profileId), modelId());
        this.model = MissionRunner.modelOf(bot, LoadedContent.of(server).automata());
        this.units = ExecutionUnitFactory.vm(profile, mission.id());
        this.home = home;
        this.title = title;
        telretra.content.world.BlockPos terminal = ArenaBuilder.terminalPosition(arena);
        ArenaSlots slots = ArenaSlots.of(level);
        // A restored session takes back its saved slot index. A new one takes any free slot.
        this.origin = (slot.isPresent()
                ? slots.acquire(owner, arena, slot.getAsInt())
                : slots.acquire(owner, arena)).origin();
        telretra.content.world.BlockPos at = new telretra.content.world.BlockPos(
                origin.func_177958_n(), origin.func_177956_o(), origin.func_177952_p());
        this.terminalPos = ArenaBuilder.toLevel(origin, terminal);
        this.area = ArenaBuilder.footprint(arena).translate(at);
        this.arenaBounds = arena.bounds().translate(at);
        this.view = ArenaView.of(new LevelWorldAccess(level), origin, arena);
        this.targets = TargetResolver.fromPack(LoadedContent.of(server).targets());
        this.markers = new ObjectiveMarkers(level, view,
                ArenaBuilder.box(origin, ArenaBuilder.footprint(arena)));
    }

    /** The slot's footprint in level coordinates. */
    public Region area() {
        return area;
    }

    public State state() {
        return state;
    }

    public Mission mission() {
        return mission;
    }

    public UUID owner() {
        return owner;
    }

    public BlockPos origin() {
        return origin;
    }

    public ServerWorld level() {
        return level;
    }

    public int runs() {
        return runs;
    }

    public Optional<MissionReport> lastReport() {
        return Optional.ofNullable(last);
    }

    /** The automaton model id of the mission's bot. */
    public String modelId() {
        return bot.type().toString();
    }

    /** The factory of the execution units this session's programs run on. */
    public ExecutionUnitFactory units() {
        return units;
    }

    public Optional<MinerEntity> miner() {
        // A miner that has died reads as absent.
        return Optional.ofNullable(miner).filter(m -> !m.field_70128_L);
    }

    /** True when {@code terminal} is this session's terminal. */
    public boolean owns(TerminalBlockEntity terminal) {
        return owns(terminal.func_145831_w(), terminal.func_174877_v());
    }

    /** True when {@code pos} in {@code level} is this session's terminal. */
    public boolean owns(@Nullable World level, BlockPos pos) {
        // A null level never matches.
        return this.level.equals(level) && pos.equals(terminalPos);
    }

    public void onCompiled(ProgramCompilation.Report report) {
        sourceLines = report.sourceLines();
        usedFeatures = report.usedFeatures();
        // A successful compile during a run leaves the state RUNNING, so the watched run goes on.
        if (report.success() && state != State.RUNNING) {
            state = State.COMPILED;
        }
        ServerPlayerEntity player = player();
        // A failed compile counts as an attempt only when the owner is online.
        if (!report.success() && player != null) {
            ProgressStore store = ProgressStore.global();
            store.set(player, ProgressionService.attempted(store.get(player), mission.id()));
        }
        PlaytestLog.global().compiled(levelTick(), owner, mission.id(), report.success(),
                report.entries().stream().map(ProgramCompilation.Entry::code).toList());
    }

    /** Rebuilds the slot before a retry when the mission asks for a clean arena. */
    public void beforeRun() {
        // The slot is rebuilt only when it has changed since the last build or reset, and only if
        // the mission asks for it.
        if (pristine || !mission.arena().resetOnRetry()) {
            return;
        }
        reset();
    }

    /** Starts watching a new run of the miner. */
    public void onRunStarted() {
        // A run still running is closed, logged as stopped, and its hidden pass is cancelled
        // before the new run replaces it.
        interrupt();
        run = new MissionRun(mission, arena, targets, sourceLines, usedFeatures);
        startTick = automata().scheduler().tick();
        runs++;
        // From here until the first evaluated tick, reportData throws.
        last = null;
        codex = null;
        pristine = false;
        state = State.RUNNING;
        LevelPlayerSession.clear(owner);
        LevelPlayerSession.preload(owner, MissionRun.liveVariant(mission).stdin());
        PlaytestLog.global().runStarted(startTick, owner, mission.id(), sourceLines);
    }

    /** Ends the watched run without a verdict; a run that had already been evaluated shows
     * its last report as still running. */
    public void onStopped() {
        // The state is read before interrupt, which turns RUNNING into COMPILED.
        boolean running = state == State.RUNNING;
        interrupt();
        ServerPlayerEntity player = player();
        // Without an evaluated tick, reportData would throw, so a run stopped before its first
        // evaluation shows nothing.
        if (running && last != null && player != null) {
            reporter.accept(player, reportData(ReportData.Verdict.RUNNING));
        }
    }

    /** Drops whatever a stopping run owes: the hidden pass in flight, the running state. */
    private void interrupt() {
        if (pendingReplay != null) {
            pendingReplay.cancel();
            pendingReplay = null;
        }
        if (state == State.RUNNING) {
            state = State.COMPILED;
            PlaytestLog.global().stopped(levelTick(), owner, mission.id());
        }
    }

    /** Rebuilds the slot to the mission's starting state and respawns the miner. */
    public void reset() {
        ServerPlayerEntity player = player();
        // Nothing happens before the arena is built or while the owner is offline.
        // ArenaBuilder.reset needs the player.
        if (!built || player == null) {
            return;
        }
        MinerEntity spawned = ArenaBuilder.reset(level, origin, arena, bot, player);
        crops.capture(level, area);
        spawned.setModel(model);
        spawned.claim(owner, area);
        spawned.setArenaBounds(arenaBounds);
        miner = spawned;
        markers.clear();
        refreshMarkers();
        terminal().ifPresent(terminal -> {
            terminal.setProfile(profileId);
            terminal.link(spawned.uuid());
        });
        run = null;
        last = null;
        pristine = true;
        // This comes last so a running run is logged as stopped and any hidden pass is cancelled.
        // pristine was just set, so the next beforeRun skips the rebuild.
        interrupt();
    }

    /** Reconciles the slot's crops with their captured state. */
    void reconcileCrops() {
        crops.reconcile(level);
    }

    /** Builds the slot once it is ready, then watches the running program each tick. */
    public void tick() {
        if (!built) {
            if (restoring) {
                attach();
            } else {
                place();
            }
            return;
        }
        // Writes are recorded before reconcile compares the crops with their captured state.
        crops.recordWrites(level, area);
        crops.reconcile(level);
        // The flag survives ticks on which the owner is still offline.
        if (padPending) {
            ServerPlayerEntity joined = player();
            if (joined != null) {
                padPending = false;
                teleportToPad(joined);
            }
        }
        refreshMarkers();

        MissionRun current = run;
        MinerEntity bot = miner;
        // A session that is not running, or has no run or miner, only refreshes its markers.
        if (state != State.RUNNING || current == null || bot == null) {
            return;
        }
        LevelAutomata automata = automata();
        Optional<Automaton> automaton = automata.automatonOf(bot);

        HiddenReplay waiting = pendingReplay;
        if (waiting != null) {
            // While the hidden pass is in flight, the run is no longer observed. Each tick only
            // polls, and the folded outcome replaces the live one in finish.
            waiting.poll().ifPresent(folded -> finish(automata, automaton, folded));
            return;
        }

        // The miner is alive but has no automaton yet, so it waits. A refused restore drops the
        // run back to COMPILED. A dead miner falls through and is evaluated with no automaton.
        if (automaton.isEmpty() && !bot.field_70128_L) {
            if (bot.restoreRefused()) {
                interrupt();
            }
            return;
        }

        // A paused miner does not use up the run's time.
        if (bot.paused()) {
            startTick += 1;
        }
        // Elapsed run time. For example, a run started at tick 100, paused for 5 ticks, and read
        // at tick 130 has startTick 105, which gives 25 ticks.
        long ticks = automata.scheduler().tick() - startTick;
        WorldSnapshot snapshot = WorldSnapshot.capture(view, view, view,
                automata.scheduler(), arena.bounds());

        Optional<EntityState> entity = view.entity(bot.entityId());
        if (entity.isPresent()) {
            for (String region : current.observe(ticks, entity.get().id(),
                    entity.get().position())) {
                say(Texts.translatable(VIOLATION_KEY, region));
                PlaytestLog.global().violation(automata.scheduler().tick(), owner,
                        mission.id(), region);
            }
        }
        for (String region : current.observeProtected(ticks, bot.entityId(), snapshot)) {
            say(Texts.translatable(PROTECTED_KEY, region));
            PlaytestLog.global().violation(automata.scheduler().tick(), owner,
                    mission.id(), region);
        }
        for (TickReport.AppliedCommand applied : automata.lastReport()
                .map(TickReport::commands).orElse(List.of())) {
            WorldCommand command = applied.command();
            // Only blocks placed by this miner are checked, converted to arena-local coordinates.
            if (command instanceof WorldCommand.PlaceBlock place
                    && place.actor() == bot.entityId()) {
                current.observePlacement(ticks, place.actor(),
                        view.toLocal(place.pos())).ifPresent(region -> {
                    say(Texts.translatable(AREA_KEY));
                    PlaytestLog.global().violation(automata.scheduler().tick(), owner,
                            mission.id(), region);
                });
            }
        }
        // A safety violation stops the miner at once.
        if (current.hasViolations()) {
            bot.emergencyStop();
        }

        MissionRun.Outcome live = current.evaluate(snapshot,
                automaton.map(Automaton::totalCycles).orElse(0L),
                automaton.map(Automaton::memoryPeakBytes).orElse(0L),
                ticks, automaton.map(Automaton::state).orElse(AutomatonState.FAULTED),
                bot.console());
        // The report is updated on every watched tick, so reportData always shows the latest
        // evaluated tick, even mid-run.
        last = live.report();
        if (live.verdict() == MissionRun.Verdict.RUNNING) {
            return;
        }
        // A failed run leaves the miner as it is; any other verdict stops it.
        if (live.verdict() != MissionRun.Verdict.FAILURE) {
            // SUCCESS and MAX_TICKS stop the miner.
            bot.stop();
        }
        // The state stays RUNNING while the replay runs, so onStopped, onRunStarted, reset and end
        // all cancel it through interrupt.
        pendingReplay = replayHidden(live, bot);
        if (pendingReplay == null) {
            finish(automata, automaton, live);
        }
    }

    /** Closes the run with its final verdict and delivers it. */
    private void finish(LevelAutomata automata, Optional<Automaton> automaton,
                        MissionRun.Outcome outcome) {
        pendingReplay = null;
        last = outcome.report();
        state = State.FINISHED;
        if (miner != null && outcome.report().succeeded()) {
            miner.cheer();
        }
        PlaytestLog.global().report(automata.scheduler().tick(), owner, mission.id(),
                outcome.report(), automaton.flatMap(Automaton::faultCode).orElse(null));
        if (!reported) {
            reported = true;
            PlaytestLog.global().firstRun(automata.scheduler().tick(), owner,
                    mission.id(), "first_report", Map.of());
        }
        // This must be set before deliver, which passes it to CodexAutoOpen to choose the codex
        // entry.
        lastFault = automaton.flatMap(Automaton::faultCode).orElse(null);
        deliver(player(), outcome);
    }

    /**
     * Hands {@code outcome} to the player if they are online, keeps it for their rejoin
     * otherwise.
     */
    private void deliver(@Nullable ServerPlayerEntity player, MissionRun.Outcome outcome) {
        // Only one outcome is held. A second verdict finished while the owner is offline replaces
        // it. Progression is applied only at delivery, so a verdict dropped by forgetPending never
        // counts.
        if (player == null) {
            telretra.common.TelretraMod.LOGGER.info(
                    "Mission {}: owner {} offline, verdict recorded at rejoin",
                    mission.id(), owner);
            pending = outcome;
            return;
        }
        ProgressStore store = ProgressStore.global();
        PlayerProgress before = store.get(player);
        PlayerProgress applied = ProgressionService.apply(before, mission, outcome.report());
        store.set(player, applied);
        TelretraAdvancements.missions(player, applied, LoadedContent.of(server)::mission);
        Messages messages = LoadedContent.of(server)
                .messages(ComponentMessages.locale(player));
        // This must be set before reportData is built below, since ReportData reads this field.
        codex = CodexAutoOpen.entryFor(
                ProgressionService.firstUnlocks(before, applied),
                outcome.report().succeeded(), lastFault,
                key -> messages.format(key).orElse(key.value()))
                .map(ContentId::toString).orElse(null);
        for (ITextComponent line : reportLines(outcome, title)) {
            Compat.tell(player, line);
        }
        ReportData data = reportData(player, verdictOf(outcome));
        if (data.hints().offered()) {
            Compat.tell(player, Texts.translatable(HINT_OFFER_KEY)
                    .func_240700_a_(style -> style
                            .func_240715_a_(new net.minecraft.util.text.event.ClickEvent(
                                    net.minecraft.util.text.event.ClickEvent.Action.RUN_COMMAND,
                                    HINT_COMMAND))));
        }
        reporter.accept(player, data);
    }

    /** Delivers the verdict held while the owner was offline and brings them back to the arena. */
    void rejoin(ServerPlayerEntity player) {
        MissionRun.Outcome outcome = pending;
        if (outcome != null) {
            pending = null;
            deliver(player, outcome);
        }
        // A player outside the arena is sent to its pad on the next tick.
        padPending = built && !inArena(player);
        // A restoring session greets the player in attach, so the resumed line is not sent twice.
        if (!restoring) {
            Compat.tell(player, Texts.translatable("ui.telretra.mission.resumed", title));
        }
    }

    /** True when {@code player} stands inside this session's slot footprint. */
    private boolean inArena(ServerPlayerEntity player) {
        BlockPos at = player.func_233580_cy_();
        return Levels.of(player).equals(level) && area.contains(new telretra.content.world.BlockPos(
                at.func_177958_n(), at.func_177956_o(), at.func_177952_p()));
    }

    /** The progress record of this session: the mission, the slot origin and the current tick. */
    PlayerProgress.Session identity() {
        return new PlayerProgress.Session(mission.id(),
                new telretra.content.world.BlockPos(origin.func_177958_n(), origin.func_177956_o(),
                        origin.func_177952_p()), levelTick());
    }

    /**
     * Reveals the next hint the player has not seen and counts it as used.
     *
     * <p>{@code empty} when the owner is offline or every hint has been shown.
     */
    public Optional<ITextComponent> revealHint() {
        ServerPlayerEntity player = player();
        if (player == null) {
            return Optional.empty();
        }
        ProgressStore store = ProgressStore.global();
        PlayerProgress progress = store.get(player);
        OptionalInt next = HintPolicy.next(progress.of(mission.id()), mission.hints().size());
        if (next.isEmpty()) {
            say(Texts.translatable(HINT_NONE_KEY));
            return Optional.empty();
        }
        int index = next.getAsInt();
        // The hint counts as used before it is shown.
        store.set(player, ProgressionService.hintUsed(progress, mission.id()));
        PlaytestLog.global().hint(levelTick(), owner, mission.id(), index);
        String text = ComponentMessages.forPlayer(player).text(mission.hints().get(index), Map.of());
        ITextComponent line = Texts.translatable(HINT_REVEAL_KEY, text);
        say(line);
        // The count is one-based. For example, index 0 of 3 hints reads 1 of 3.
        say(Texts.translatable(HINT_USED_KEY, index + 1, mission.hints().size()));
        return Optional.of(line);
    }

    /** The report screen's verdict for a run outcome; a failure with safety violations is an
     * emergency stop. */
    private ReportData.Verdict verdictOf(MissionRun.Outcome outcome) {
        return switch (outcome.verdict()) {
            case SUCCESS -> ReportData.Verdict.SUCCESS;
            case MAX_TICKS -> ReportData.Verdict.MAX_TICKS;
            case RUNNING -> ReportData.Verdict.RUNNING;
            // A failure with a safety violation is shown as an emergency stop.
            case FAILURE -> outcome.report().statistics().safetyViolations().isEmpty()
                    ? ReportData.Verdict.FAILURE : ReportData.Verdict.EMERGENCY_STOP;
        };
    }

    /**
     * Everything the Terminal report screen shows for the last evaluated tick, built for the
     * owner.
     */
    public ReportData reportData(ReportData.Verdict verdict) {
        return reportData(player(), verdict);
    }

    private ReportData reportData(@Nullable ServerPlayerEntity player, ReportData.Verdict verdict) {
        MissionReport report = last;
        // Callers must only ask after a tick has been evaluated. last is null after reset, at the
        // start of a run, and before the first run.
        if (report == null) {
            throw new IllegalStateException("No evaluated tick to report");
        }
        // With the owner offline, anti-solutions fall back to their reason keys and no unlocks are
        // listed.
        ComponentMessages messages = player == null ? null : ComponentMessages.forPlayer(player);
        boolean success = verdict == ReportData.Verdict.SUCCESS;
        RunStatistics statistics = report.statistics();
        // The reference solution is shown only after a success.
        Optional<LoadedContent.Reference> reference = success
                ? LoadedContent.of(server).reference(mission.id()) : Optional.empty();
        List<ReportData.StarRow> stars = new ArrayList<>();
        for (MissionReport.StarOutcome star : report.stars()) {
            String condition = mission.stars().stream()
                    .filter(s -> s.id().equals(star.id())).findFirst()
                    .map(s -> s.condition().format()).orElse("");
            stars.add(new ReportData.StarRow(star.id(), condition, star.earned()));
        }
        List<ReportData.TestRow> tests = testRows(report);
        List<String> antis = new ArrayList<>();
        for (Mission.AntiSolution anti : mission.tests().anti()) {
            antis.add(anti.explanation() != null && messages != null
                    ? messages.text(anti.explanation(), Map.of())
                    : ReportData.reasonKey(anti.reason().jsonName()));
        }
        // With the owner offline, the hint counts start from an empty record.
        PlayerProgress.MissionRecord record = player == null
                ? PlayerProgress.MissionRecord.none()
                : ProgressStore.global().get(player).of(mission.id());
        List<String> unlocks = new ArrayList<>();
        if (success && messages != null) {
            for (ContentReference unlock : mission.unlocks()) {
                unlocks.add(unlockName(messages, unlock));
            }
        }
        return new ReportData(
                terminalPos.func_218275_a(),
                new ReportData.Head(mission.id().toString(), title, verdict,
                        verdict == ReportData.Verdict.EMERGENCY_STOP ? statistics
                                .safetyViolations().stream().findFirst()
                                .map(RunStatistics.SafetyViolation::region).orElse("") : ""),
                new ReportData.Numbers(statistics.cycles(), statistics.ticks(),
                        statistics.sourceLines(), statistics.memoryPeakBytes(),
                        reference.map(LoadedContent.Reference::cycles).orElse(-1L),
                        reference.map(LoadedContent.Reference::ticks).orElse(-1L)),
                stars, tests, antis,
                new ReportData.Hints(record.hintsUsed(), mission.hints().size(),
                        !success && HintPolicy.offers(record, mission.hints().size())),
                unlocks,
                reference.map(LoadedContent.Reference::source).orElse(""),
                codex);
    }

    /**
     * One row per variant of the report, then one per function test case.
     */
    static List<ReportData.TestRow> testRows(MissionReport report) {
        // Variant rows come first, then case rows, in the order the report holds them.
        List<ReportData.TestRow> tests = new ArrayList<>();
        for (MissionReport.VariantVerdict v : report.variants()) {
            tests.add(new ReportData.TestRow(v.id(), v.hidden(), v.succeeded()));
        }
        for (RunStatistics.CaseResult c : report.statistics().cases()) {
            tests.add(new ReportData.TestRow(c.call(), c.hidden(), c.passed()));
        }
        return tests;
    }

    /** The display name of an unlocked reference: a mission by its title, a skill node or a
     * codex entry by theirs. Recipes and unresolved references show the reference itself. */
    private String unlockName(ComponentMessages messages, ContentReference unlock) {
        LoadedContent content = LoadedContent.of(server);
        Optional<MessageKey> title = switch (unlock.kind()) {
            case MISSION -> content.mission(unlock.target()).map(Mission::title);
            // When several packs hold the target, the first pack that has it wins.
            case SKILL -> content.packs().stream()
                    .map(pack -> pack.skillNodes().get(unlock.target()))
                    .filter(java.util.Objects::nonNull).findFirst().map(SkillTreeNode::title);
            case CODEX -> content.packs().stream()
                    .map(pack -> pack.codexEntries().get(unlock.target()))
                    .filter(java.util.Objects::nonNull).findFirst().map(CodexEntry::title);
            case RECIPE -> Optional.empty();
        };
        // Unresolved titles and recipes show the reference's own string form.
        return title.map(key -> messages.text(key, Map.of())).orElse(unlock.toString());
    }

    /**
     * Starts the off-thread pass over the hidden variants of a successful run and over the
     * mission's function tests.
     *
     * <p>{@code null} when there is nothing to replay and the live verdict stands.
     */
    private @Nullable HiddenReplay replayHidden(MissionRun.Outcome live, MinerEntity bot) {
        // Hidden variants are replayed only after a visible success.
        List<Mission.Variant> hidden = live.verdict() == MissionRun.Verdict.SUCCESS
                ? mission.variants().stream().filter(Mission.Variant::hidden).toList()
                : List.of();
        boolean tests = mission.objectives().stream()
                .anyMatch(Objective.FunctionTests.class::isInstance);
        if (hidden.isEmpty() && !tests) {
            return null;
        }
        // A copy of the files, so later edits do not reach the worker.
        Map<String, String> files = Map.copyOf(bot.data().project().files());
        // The resolver uses a fixed locale, independent of the player's.
        ProgramLoader loader = ProgramLoader.forMission(profile,
                ProgramCompiler.resolver(TelretraLocale.EN_US));
        LoadedContent content = LoadedContent.of(server);
        // The values are copied into locals so the worker uses this run's values, not whatever the
        // session's fields hold when the task actually runs. sourceLines and usedFeatures change
        // on every compile.
        Mission played = mission;
        Arena placed = arena;
        long ram = model.hardware().ramBytes();
        // The seed depends only on the mission id, so every replay of a mission uses the same
        // seed.
        long seed = telretra.content.exec.VmSeeds.mission(mission.id());
        String player = owner.toString();
        int lines = sourceLines;
        Set<String> features = usedFeatures;
        return HiddenReplay.start(LevelAutomata.replayWorker(server), played, live, hidden, () -> {
            java.util.function.Function<Mission.Variant, telretra.content.exec.VmExecutionUnit> load =
                    variant -> loader.load(files, "main.c", ram, 65536,
                                    seed, new RecordingPlayerSession(player, variant.stdin()))
                            .orElseThrow(() -> new IllegalStateException(
                                    "variant " + variant.id() + ": the workspace no longer loads"))
                            .unit();
            MissionRunner runner = new MissionRunner(played, placed,
                    TargetResolver.fromPack(content.targets()),
                    SchedulerConfig.defaults(), content.automata());
            // Nothing runs in this case when hidden is empty.
            if (hidden.isEmpty()) {
                // Only the function tests: run on the visible variant.
                return new HiddenReplay.Result(
                        runner.cases(load.apply(MissionRun.liveVariant(played))), List.of());
            }
            List<MissionRunner.VariantRun> runs = runner.runVariants(
                    hidden, (variant, b) -> load.apply(variant), lines, features,
                    // A hidden variant may stage another arena.
                    variant -> content
                            .arena(played.arenaOf(variant))
                            .orElseThrow(() -> new IllegalStateException(
                                    "hidden variant " + variant.id()
                                            + ": no arena " + played.arenaOf(variant))));
            // The test cases are taken from the first variant's run only.
            return new HiddenReplay.Result(runs.get(0).outcome().report().statistics().cases(),
                    runs.stream().map(run -> run.outcome().report().variants().get(0)).toList());
        });
    }

    /** The chat lines of a verdict: the headline, one line per star, a line counting failed
     * hidden tests after a visible pass, and the statistics. */
    public static List<ITextComponent> reportLines(MissionRun.Outcome outcome, String title) {
        List<RunStatistics.SafetyViolation> violations = outcome.report().statistics()
                .safetyViolations();
        ITextComponent heading = switch (outcome.verdict()) {
            case SUCCESS -> Texts.translatable(SUCCESS_KEY, title);
            case MAX_TICKS -> Texts.translatable(MAX_TICKS_KEY, title);
            // A verdict still RUNNING gets the failure heading. Only the first violation is named.
            // The region "area" picks the placement message instead of naming a region.
            case RUNNING, FAILURE -> violations.isEmpty()
                    ? Texts.translatable(FAILURE_KEY, title)
                    : "area".equals(violations.get(0).region())
                            ? Texts.translatable(SAFETY_PLACE_KEY, title)
                            : Texts.translatable(SAFETY_KEY, title, violations.get(0).region());
        };
        List<ITextComponent> lines = new ArrayList<>();
        lines.add(heading);
        for (MissionReport.StarOutcome star : outcome.report().stars()) {
            lines.add(Texts.translatable(star.earned() ? STAR_EARNED_KEY : STAR_MISSED_KEY,
                    star.id()));
        }
        List<RunStatistics.CaseResult> cases = outcome.report().statistics().cases();
        // The count is shown only when every visible variant and case passed. For example, 2
        // failed hidden variants and 1 failed hidden case give 3.
        boolean visiblePassed = outcome.report().variants().stream()
                .allMatch(verdict -> verdict.hidden() || verdict.succeeded())
                && cases.stream().allMatch(c -> c.hidden() || c.passed());
        long hiddenFailed = outcome.report().variants().stream()
                .filter(verdict -> verdict.hidden() && !verdict.succeeded()).count()
                + cases.stream().filter(c -> c.hidden() && !c.passed()).count();
        // Failed hidden cases are only counted, never named.
        if (visiblePassed && hiddenFailed > 0) {
            lines.add(Texts.translatable(HIDDEN_FAILED_KEY, hiddenFailed));
        }
        lines.add(Texts.translatable(STATS_KEY, outcome.report().statistics().cycles(),
                outcome.report().statistics().ticks()));
        return lines;
    }

    public void end(boolean teleportHome) {
        end(teleportHome, ENDED_KEY);
    }

    /**
     * Ends the session: clears the markers, stops the miner, frees the slot, drops a held
     * verdict and, when asked, sends the player home.
     */
    void end(boolean teleportHome, String chatKey) {
        // The order matters: markers, then the miner, then the slot. The state is set to FINISHED
        // after interrupt, so a running run is still logged as stopped.
        markers.clear();
        miner().ifPresent(MinerEntity::stop);
        ArenaSlots.of(level).release(owner);
        interrupt();
        state = State.FINISHED;
        // A held verdict is dropped even when the player is not told.
        forgetPending();

        ServerPlayerEntity player = player();
        if (player == null) {
            return;
        }
        Compat.tell(player, Texts.translatable(chatKey, title));
        // An unknown home dimension leaves the player where they stand, after the chat line.
        ServerWorld homeLevel = teleportHome ? server.func_71218_a(home.dimension()) : null;
        if (homeLevel != null) {
            Vector3d at = home.position();
            Compat.teleport(player, homeLevel, at.field_72450_a, at.field_72448_b, at.field_72449_c,
                    home.yaw(), home.pitch());
        }
    }

    /** Drops a report held for a player that never came back. */
    private void forgetPending() {
        if (pending != null) {
            telretra.common.TelretraMod.LOGGER.info(
                    "Mission {}: owner {} never rejoined, the verdict of the last run is lost",
                    mission.id(), owner);
            pending = null;
        }
    }

    /**
     * Prepares the session for being saved: clears the markers and stamps a running miner
     * with the elapsed ticks and unread input, so the run can resume after the restart.
     */
    void suspend() {
        markers.clear();
        MinerEntity bot = miner;
        if (state == State.RUNNING && bot != null) {
            // The elapsed ticks are stored in the same form that resumeRun subtracts from the
            // scheduler tick, so the two must stay in step.
            bot.suspendRun(automata().scheduler().tick() - startTick,
                    LevelPlayerSession.unread(owner));
        }
        // A held verdict does not survive the save.
        forgetPending();
    }

    /**
     * Takes over the owner's miner a restored slot already holds and resumes its run; waits
     * while the slot is not ready.
     */
    private void attach() {
        if (!ArenaSlots.of(level).isReady(owner)) {
            return;
        }
        List<MinerEntity> miners = level.func_175647_a(MinerEntity.class,
                ArenaBuilder.box(origin, ArenaBuilder.footprint(arena)), m -> !m.field_70128_L);
        // When several miners of the owner remain, the lowest UUID is taken, so the choice is the
        // same on every try.
        MinerEntity bot = miners.stream()
                .filter(m -> m.owner().filter(owner::equals).isPresent())
                .min(Comparator.comparing(Entity::func_110124_au))
                .orElse(null);
        if (bot == null) {
            // No miner of the owner in the slot: the restore is abandoned.
            telretra.common.TelretraMod.LOGGER.warn(
                    "Mission {}: no readable Miner of {} in slot {}, restore abandoned, {} kept raw discarded",
                    mission.id(), owner, origin, miners.stream().filter(MinerEntity::undecodable).count());
            // This ends the restore without waiting for further ticks.
            MissionSessions.of(server).abandon(owner);
            return;
        }
        miner = bot;
        bot.setArenaBounds(arenaBounds);
        built = true;
        restoring = false;
        crops.capture(level, area);
        terminal().ifPresent(terminal -> {
            terminal.setProfile(profileId);
            terminal.link(bot.uuid());
        });
        markers.clear();
        refreshMarkers();
        RunData stamp = bot.run().orElse(null);
        // A miner whose program had ended only loses its stamp, and its state is left as is.
        if (bot.data().state().isTerminal()) {
            // The program had already ended: there is no run to resume.
            bot.clearRun();
        } else if (stamp != null) {
            resumeRun(bot, stamp);
        } else {
            // Saved running without a stamp: the run cannot be resumed, so the miner stops.
            telretra.common.TelretraMod.LOGGER.warn(
                    "Mission {}: Miner of {} saved running without a run stamp (a crash, or a refused restore), run dropped",
                    mission.id(), owner);
            bot.stop();
        }
        ServerPlayerEntity player = player();
        if (player == null) {
            // The player is sent to the pad on the first tick after they come back online.
            padPending = true;
            return;
        }
        if (!inArena(player)) {
            teleportToPad(player);
        }
        Compat.tell(player, Texts.translatable("ui.telretra.mission.resumed", title));
    }

    /**
     * Recompiles the saved project and watches the run again from where the stamp left it:
     * the clock is set back by the elapsed ticks and the unread input is preloaded. A
     * project that no longer compiles stops the miner.
     */
    private void resumeRun(MinerEntity bot, RunData stamp) {
        // The project is compiled again from the miner's saved files with a fixed locale, and the
        // result becomes the run's line count and features.
        ProgramCompilation.Report report = ProgramCompiler.compile(
                bot.data().project().files(), "main.c", TelretraLocale.EN_US, profile);
        if (!report.success()) {
            telretra.common.TelretraMod.LOGGER.warn(
                    "Mission {}: the project of {} no longer compiles, run dropped",
                    mission.id(), owner);
            bot.stop();
            return;
        }
        sourceLines = report.sourceLines();
        usedFeatures = report.usedFeatures();
        run = new MissionRun(mission, arena, targets, sourceLines, usedFeatures);
        state = State.RUNNING;
        // Rebuilds the clock so the elapsed ticks carry on from the stamp. For example, a stamp of
        // 400 ticks and a scheduler now at 50 give a startTick of -350, so the next elapsed value
        // is 50 - (-350) = 400. startTick may therefore be negative.
        startTick = automata().scheduler().tick() - stamp.ticks();
        LevelPlayerSession.clear(owner);
        LevelPlayerSession.preload(owner, stamp.stdin());
        // The stamp is cleared once it has been used, so a later restore will not apply it again.
        bot.clearRun();
    }

    /** Builds the arena once the slot is ready, spawns the miner and brings the player in. */
    private void place() {
        ArenaSlots slots = ArenaSlots.of(level);
        if (!slots.isReady(owner)) {
            // The slot is not ready yet; this is retried on the next tick.
        } else {
            MinerEntity spawned;
            try {
                ArenaBuilder.build(level, origin, arena);
                spawned = ArenaBuilder.spawnMiner(level, origin, arena, bot);
            } catch (IllegalStateException | IllegalArgumentException e) {
                telretra.common.TelretraMod.LOGGER.error("Cannot build {} for {}", arena.id(), owner, e);
                say(Texts.translatable("ui.telretra.mission.no_arena"));
                MissionSessions.of(server).end(owner, true);
                return;
            }
            TerminalBlockEntity terminal = terminal().orElse(null);
            if (terminal != null) {
                terminal.setProfile(profileId);
                String text = starterText().orElse(null);
                // No starter, or one that cannot be read, leaves the terminal's file as it is.
                if (text != null && !terminal.write("main.c", text)) {
                    telretra.common.TelretraMod.LOGGER.warn("Starter {} of {} refused by the Terminal",
                            starter, mission.id());
                }
            }
            // The miner is fully set up before the session counts as built.
            spawned.setModel(model);
            spawned.claim(owner, area);
            spawned.setArenaBounds(arenaBounds);
            if (terminal != null) {
                terminal.link(spawned.uuid());
            }
            miner = spawned;
            built = true;
            // The freshly built slot counts as clean, so the first beforeRun does not rebuild it.
            pristine = true;
            crops.capture(level, area);
            refreshMarkers();
            PlaytestLog.global().opened(levelTick(), owner, mission.id());
            ServerPlayerEntity player = player();
            if (player != null) {
                teleportToPad(player);
                Compat.tell(player, Texts.translatable(STARTED_KEY, title));
            }
            markerLine().ifPresent(this::say);
        }
    }

    /** Puts the player on the pad south of the terminal, facing north towards it. */
    private void teleportToPad(ServerPlayerEntity player) {
        // The 0.5 offsets centre the player on the block.
        BlockPos pad = terminalPos.func_177968_d();
        Compat.teleport(player, level, pad.func_177958_n() + 0.5, pad.func_177956_o(),
                pad.func_177952_p() + 0.5, 180.0F, 0.0F);
    }

    /**
     * The starter program of the mission.
     *
     * <p>Empty when the mission has none or the file cannot be read.
     */
    private Optional<String> starterText() {
        if (starter == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(
                    RuntimeCompat.filesReadString(starter, StandardCharsets.UTF_8));
        } catch (IOException e) {
            telretra.common.TelretraMod.LOGGER.warn("Cannot read the starter {} of {}",
                    starter, mission.id(), e);
            return Optional.empty();
        }
    }

    private Optional<TerminalBlockEntity> terminal() {
        TileEntity entity = level.func_175625_s(terminalPos);
        return entity instanceof TerminalBlockEntity terminal
                ? Optional.of(terminal)
                : Optional.empty();
    }

    private void refreshMarkers() {
        markers.refresh(ObjectiveDisplay.of(mission, arena, targets, WorldSnapshot.capture(view,
                view, view, this::levelTick, arena.bounds())));
    }

    private Optional<ITextComponent> markerLine() {
        List<String> kinds = new ArrayList<>();
        // Ghosts are listed before the objective kinds.
        if (markers.ghosts() > 0) {
            kinds.add("ghost");
        }
        for (ObjectiveDisplay.Kind kind : markers.kinds()) {
            kinds.add(kind.name().toLowerCase(Locale.ROOT));
        }
        if (kinds.isEmpty()) {
            return Optional.empty();
        }
        IFormattableTextComponent list = Texts.empty();
        // The kinds are joined with commas. Three kinds read as "a, b, c".
        for (int i = 0; i < kinds.size(); i++) {
            if (i > 0) {
                list.func_240702_b_(", ");
            }
            list.func_230529_a_(Texts.translatable(MARKER_KEY_PREFIX + kinds.get(i)));
        }
        return Optional.of(Texts.translatable(MARKERS_KEY, list));
    }

    private LevelAutomata automata() {
        // This throws until the level's automata hook has run once.
        return LevelAutomata.existing(level).orElseThrow(
                () -> new IllegalStateException("The level tick hook has not run yet"));
    }

    long levelTick() {
        return LevelAutomata.tickOf(level);
    }

    private @Nullable ServerPlayerEntity player() {
        // This is null while the owner is offline.
        return server.func_184103_al().func_177451_a(owner);
    }

    private void say(ITextComponent message) {
        // Messages to an offline owner are dropped.
        ServerPlayerEntity player = player();
        if (player != null) {
            Compat.tell(player, message);
        }
    }

}
