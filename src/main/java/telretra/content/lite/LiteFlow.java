package telretra.content.lite;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.exec.ProgramLoader;
import telretra.content.i18n.DiagnosticMessages;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.CodexEntry;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.content.model.Quest;
import telretra.content.objective.MissionReport;
import telretra.content.pack.ContentPack;
import telretra.content.pack.ProfileConverter;
import telretra.content.progression.HintPolicy;
import telretra.content.progression.PlayerProgress;
import telretra.content.progression.ProgressionService;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.TickReport;
import telretra.content.runtime.TickScheduler;
import telretra.content.sim.GridWorld;
import telretra.content.sim.HeadlessArena;
import telretra.content.sim.InMemoryNetworkChannel;
import telretra.content.sim.MissionTester;
import telretra.content.world.BlockPos;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.Region;
import telretra.content.world.WorldAccess;
import telretra.content.world.WorldCommand;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;
import telretra.lang.compile.CompilationResult;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.diag.MessageResolver;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;
import telretra.lang.vm.VmOptions;

/**
 * The whole Telretra Lite command surface, as one transport-free brain.
 *
 * <p>{@link #execute} receives {@code (source, line)}, updates the source's session and returns the
 * lines to show, in the source's locale.</p>
 *
 * <p>All public methods are synchronized; compiling and mission runs happen on a worker thread with a
 * large stack ({@link #onBigStack}). Missions and the sandbox play on a {@link GridWorld}; only
 * {@code deploy} places a bot in the adapter's world.</p>
 */
public final class LiteFlow {
    /** The extent of the deployed bot's area, on every side of it. */
    public static final int AREA_RADIUS = 16;
    /** The most code a source may hold. */
    public static final int MAX_CODE_CHARS = 32_768;
    /** Longest a world deployment runs before it is stopped and reported. */
    public static final long MAX_DEPLOY_TICKS = 24_000;

    /** The console's source id. */
    public static final String CONSOLE = "console";

    /**
     * The bot type used when no mission supplies one.
     */
    private static final ContentId MINER = new ContentId("telretra", "miner");
    /**
     * The single file name the code buffer is compiled under.
     */
    private static final String MAIN = "main.c";

    /** Wraps a bare statement block typed with {@code code} into a complete program. */
    private static final String STARTER_WRAP_HEAD = "#include <telretra/bot.h>\n#include <stdio.h>\nint main(void) {\n  ";
    private static final String STARTER_WRAP_TAIL = """

              return 0;
            }
            """;
    /** A starter for a mission whose bot ships none – there is always something to compile and edit. */
    private static final String PROGRAM_STARTER = """
            #include <telretra/bot.h>

            int main(void) {
              return 0;
            }
            """;

    /** A mission list page: a screen, not a scroll-back novel. */
    private static final int PAGE_SIZE = 12;
    /** Tick limit of a sandbox run. */
    private static final long SANDBOX_TICKS = 2_000;
    /** Compiling recurses per expression, so the worker thread gets a large stack. */
    private static final long COMPILE_STACK_BYTES = 4L << 20;

    private final ContentPack pack;
    private final LiteSetup setup;
    /** The Lite message catalogue, including the mod catalogues. */
    final LiteMessages texts;
    private final Map<ContentId, LanguageProfile> profiles;
    private final List<Mission> missions;

    /** id → source, sorted by id. */
    private final Map<String, Source> sources = new TreeMap<>();

    /** One thing that talks to the flow: a chat player, the console, or a test. */
    private static final class Source {
        final String id;
        TelretraLocale locale;
        /** The mission being coded, or {@code null} while free-coding the sandbox. */
        @Nullable ContentId mission;
        /** This source's one code buffer, free-coded or mission-seeded – there is only ever one. */
        String code = "";
        /** Loaded lazily on first use. */
        @Nullable PlayerProgress progress;
        @Nullable Deployment deployment;
        /** Lines typed with {@code input}, queued for the program's stdin. */
        final ArrayDeque<String> input = new ArrayDeque<>();

        Source(String id, TelretraLocale locale) {
            this.id = id;
            this.locale = locale;
        }
    }

    /** A runnable world bot and how to watch it work. */
    private record Deployment(TickScheduler scheduler, Automaton automaton, LiteBots bots, LineSession session) {
    }

    /** The lines one command produced, in the player's locale. */
    private final class Lines {
        private final Source source;
        final List<LiteMessage> lines = new ArrayList<>();

        Lines(Source source) {
            this.source = source;
        }

        /**
         * nameValues alternates argument name and value. The names must be Strings and the count
         * even, otherwise the cast or the index throws.
         */
        void add(String key, Object... nameValues) {
            Map<String, Object> arguments = new LinkedHashMap<>();
            for (int i = 0; i < nameValues.length; i += 2) {
                arguments.put((String) nameValues[i], nameValues[i + 1]);
            }
            add(new MessageKey(key), arguments);
        }

        /** One message per newline, so every line relays and wraps alone. */
        void add(MessageKey key, Map<String, Object> arguments) {
            // Trailing whitespace is removed first, so a final newline adds no empty message. The
            // -1 limit keeps blank lines in the middle.
            String text = texts.format(source.locale, key, arguments).replaceAll("\\s+$", "");
            for (String line : text.split("\r?\n", -1)) {
                lines.add(new LiteMessage(key, arguments, line));
            }
        }

        void addAll(List<LineSession.Sent> sent) {
            sent.forEach(message -> add(message.key(), message.arguments()));
        }
    }

    /**
     * Open the flow over a loaded content pack.
     *
     * @param pack  every layer already overlaid
     * @param setup the durable roots and per-platform edges
     */
    public LiteFlow(ContentPack pack, LiteSetup setup) {
        this.pack = pack;
        this.setup = setup;
        texts = new LiteMessages(pack, setup.modCatalogues());
        profiles = ProfileConverter.convertAll(pack.profiles());
        missions = pack.missions().values().stream()
                .sorted(Comparator.comparingInt(Mission::act).thenComparingInt(Mission::chapter)
                        .thenComparingInt(Mission::order).thenComparing(Mission::id))
                .toList();
    }

    /** Run one command line and return what to show. */
    public synchronized List<LiteMessage> execute(String source, String line) {
        Source s = source(source);
        Lines out = new Lines(s);
        String text = line.strip();
        // Normalise every way the text reaches us: with a slash, the "telretra" prefix, or neither.
        if (text.startsWith("/")) {
            text = text.substring(1).strip();
        }
        // Only "telretra" alone or followed by a space is a prefix. "telretrafoo" stays a command name
        // and ends up as unknown. Together with the slash rule above, "/telretra missions 2" becomes
        // the name "missions" and the rest "2".
        if (text.equals("telretra") || text.startsWith("telretra ")) {
            text = text.substring("telretra".length()).strip();
        }
        int space = text.indexOf(' ');
        // Only the command name is lowercased. The rest keeps its case because it can be code or
        // input.
        String name = (space < 0 ? text : text.substring(0, space)).toLowerCase(Locale.ROOT);
        String rest = space < 0 ? "" : text.substring(space + 1);
        try {
            dispatch(s, name, rest, out);
        } catch (RuntimeException e) {
            out.add("lite.error.internal", "reason", String.valueOf(e));
        }
        return out.lines;
    }

    /** Advance a source's deployment by one tick and say what happened, as that source. */
    public synchronized List<LiteMessage> tick(String source) {
        Source s = sources.get(source);
        if (s == null || s.deployment == null) {
            return List.of();
        }
        Deployment d = s.deployment;
        Lines out = new Lines(s);
        try {
            if (step(d, MAX_DEPLOY_TICKS, out)) {
                // On the tick that ends the run, the bot is taken down. Its final lines are still
                // returned.
                unregister(s); // the deployment is over
            }
        } catch (RuntimeException e) {
            unregister(s);
            out.add("lite.error.internal", "reason", String.valueOf(e));
        }
        return out.lines;
    }

    /** The sources with a bot in the world, sorted by id. */
    public synchronized List<String> deployed() {
        List<String> ids = new ArrayList<>();
        for (Source s : sources.values()) {
            if (s.deployment != null) {
                ids.add(s.id);
            }
        }
        return ids;
    }

    /** Set a source's language. */
    public synchronized void setLocale(String source, TelretraLocale locale) {
        source(source).locale = locale;
    }

    /** Forget a source (a left player): its bot is unregistered. */
    public synchronized void close(String source) {
        // The source is removed before its bot is taken down, so later commands with the same id
        // start a fresh session.
        Source s = sources.remove(source);
        if (s != null) {
            unregister(s);
        }
    }

    private void dispatch(Source s, String name, String rest, Lines out) {
        switch (name) {
            case "", "status" -> status(s, out);
            case "help" -> help(out);
            case "missions" -> missions(s, rest.strip(), out);
            case "start" -> start(s, rest.strip(), out);
            case "leave" -> leave(s, out);
            case "reset" -> reset(s, out);
            case "code" -> code(s, rest, out);
            case "add" -> add(s, rest, out);
            case "clear" -> clear(s, out);
            case "load" -> load(s, rest.strip(), out);
            case "input" -> input(s, rest, out);
            case "compile" -> compile(s, out);
            case "run" -> run(s, out);
            case "hint" -> hint(s, out);
            case "stars" -> stars(s, out);
            case "deploy" -> deploy(s, out);
            case "stop" -> stop(s, out);
            case "quests" -> quests(s, out);
            case "codex" -> codex(s, rest.strip(), out);
            case "lang" -> lang(s, rest.strip(), out);
            default -> out.add("lite.unknown", "command", name);
        }
    }

    private void help(Lines out) {
        out.add("lite.help.title");
        for (String command : List.of("missions", "start", "leave", "reset", "code", "add", "clear",
                "load", "input", "compile", "run", "hint", "stars", "deploy", "stop", "quests",
                "codex", "lang", "status")) {
            out.add("lite.help." + command);
        }
    }

    private void status(Source s, Lines out) {
        out.add("lite.status.content", "missions", pack.missions().size(),
                "quests", pack.quests().size(), "codex", pack.codexEntries().size());
        Mission mission = active(s);
        if (mission == null) {
            out.add("lite.status.free");
        } else {
            out.add("lite.status.mission", "id", mission.id().toString(), "title", title(s, mission));
        }
        out.add("lite.status.code", "lines", lineCount(s.code));
        out.add(s.deployment == null ? "lite.status.bot_idle" : "lite.status.bot_running");
    }

    private void missions(Source s, String arg, Lines out) {
        PlayerProgress progress = progress(s);
        boolean all = arg.equals("all");
        int page = all ? 0 : number(arg, 1) - 1;
        // This is ceiling division with at least one page. For example, 25 missions at 12 per page
        // give 3 pages, and "missions 5" is clamped to page 3, which shows rows 24 to 25. A
        // non-number falls back to page 1, and 0 or a negative number is clamped to the first
        // page.
        int pages = Math.max(1, (missions.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        page = Math.max(0, Math.min(page, pages - 1));
        int from = all ? 0 : page * PAGE_SIZE;
        int to = all ? missions.size() : Math.min(missions.size(), from + PAGE_SIZE);
        // "all" shows every row but reports itself as page 1 of 1.
        out.add("lite.missions.header", "page", all ? 1 : page + 1, "pages", all ? 1 : pages,
                "count", missions.size());
        for (Mission mission : missions.subList(from, to)) {
            String state = progress.completed(mission.id()) ? "done"
                    : ProgressionService.available(progress, mission) ? "open" : "locked";
            out.add("lite.missions.row." + state, "id", mission.id().toString(), "title", title(s, mission));
        }
        if (!all && page + 1 < pages) {
            out.add("lite.missions.more", "next", page + 2);
        }
    }

    private void start(Source s, String arg, Lines out) {
        PlayerProgress progress = progress(s);
        Mission mission;
        if (arg.isEmpty()) {
            mission = next(progress).orElse(null);
            if (mission == null) {
                out.add("lite.start.all_done");
                return;
            }
        } else {
            mission = find(arg).orElse(null);
            if (mission == null) {
                out.add("lite.start.unknown", "id", arg);
                return;
            }
        }
        if (!ProgressionService.available(progress, mission)) {
            String missing = "";
            for (ContentReference need : mission.requires()) {
                if (!progress.unlocked().contains(need)) {
                    // This keeps the first requirement not yet unlocked. It stays empty if the
                    // mission is unavailable for another reason.
                    missing = need.toString(); // naming the gate beats a flat "denied"
                    break;
                }
            }
            out.add("lite.start.locked", "id", mission.id().toString(), "need", missing);
            return;
        }
        // The code buffer is then replaced by the mission's starter, so earlier code is lost.
        unregister(s); // stop any running bot before switching missions
        s.mission = mission.id();
        s.code = starter(mission);
        out.add("lite.start.ok", "id", mission.id().toString(), "title", title(s, mission));
        out.add("lite.start.brief", "text", text(s, mission.brief()));
        out.add("lite.start.starter", "lines", lineCount(s.code));
    }

    private void leave(Source s, Lines out) {
        unregister(s);
        // The message is chosen before the mission is cleared. The code buffer is kept.
        out.add(s.mission == null ? "lite.leave.none" : "lite.leave.ok");
        s.mission = null;
    }

    private void reset(Source s, Lines out) {
        unregister(s);
        Mission mission = active(s);
        s.code = mission == null ? "" : starter(mission);
        out.add("lite.reset.ok", "lines", lineCount(s.code));
    }

    private void code(Source s, String rest, Lines out) {
        if (rest.isBlank()) {
            if (s.code.isBlank()) {
                out.add("lite.code.empty");
                return;
            }
            String[] lines = s.code.split("\n", -1);
            out.add("lite.code.header", "lines", lineCount(s.code));
            for (int i = 0; i < lines.length; i++) {
                // Splitting "a\nb\n" gives a trailing empty element, which is dropped. Interior
                // blank lines are numbered, unlike lineCount, which skips them.
                if (i < lines.length - 1 || !lines[i].isEmpty()) { // one split artifact is not a line
                    out.add("lite.code.line", "number", i + 1, "text", lines[i]);
                }
            }
            return;
        }
        String body = unescape(rest.strip());
        // A full program is stored whole; a bare statement block is wrapped in a main.
        setCode(s, body.contains("main(") ? body + "\n" : STARTER_WRAP_HEAD + body + STARTER_WRAP_TAIL, out);
    }

    /** Append one line to the code, the workhorse of a first program typed in a chat box. */
    private void add(Source s, String rest, Lines out) {
        if (rest.isEmpty()) {
            out.add("lite.add.empty");
            return;
        }
        // rest is not stripped, so leading spaces survive as indentation. A whitespace-only line
        // is accepted, and an embedded \n adds several lines at once.
        setCode(s, s.code + unescape(rest) + "\n", out);
    }

    private void clear(Source s, Lines out) {
        s.code = "";
        out.add("lite.code.cleared");
    }

    private void setCode(Source s, String code, Lines out) {
        // Over the cap, the previous code is left as it was. Callers detect this by comparing
        // against what they passed in.
        if (code.length() > MAX_CODE_CHARS) {
            out.add("lite.code.too_long", "max", MAX_CODE_CHARS);
            return;
        }
        s.code = code;
        out.add("lite.code.set", "lines", lineCount(code), "chars", code.length());
    }

    /** Pull a named .c file from the fixed work directory into the code buffer – never anywhere else. */
    private void load(Source s, String name, Lines out) {
        if (name.isEmpty()) {
            out.add("lite.load.usage");
            return;
        }
        Path base = setup.workDir().toAbsolutePath().normalize();
        // name is resolved and normalised against the absolute work directory, so a name such as
        // "../x.c" lands outside base and is denied by the startsWith test.
        Path file = base.resolve(name).normalize();
        if (!file.startsWith(base) || !name.endsWith(".c")) {
            out.add("lite.load.denied", "file", name);
            return;
        }
        try {
            if (!Files.isRegularFile(file)) {
                out.add("lite.load.missing", "file", name);
                return;
            }
            // 128 KiB is 131,072 bytes. A smaller file can still exceed 32,768 characters and is
            // then refused by setCode.
            if (Files.size(file) > 128L * 1024L) { // far over the cap: refuse without reading it
                out.add("lite.code.too_long", "max", MAX_CODE_CHARS);
                return;
            }
            // CRLF line endings become \n, so the file matches code typed in chat.
            String code = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("\r\n", "\n");
            setCode(s, code, out);
            // The code only equals the file contents if setCode stored it. A refused file
            // therefore gets only the too-long line.
            if (s.code.equals(code)) { // it fit: confirm the file the way typing is confirmed
                out.add("lite.load.ok", "file", name);
            }
        } catch (IOException e) {
            out.add("lite.load.failed", "file", name, "reason", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Type the bot's stdin by hand: a command has one line, a graphical terminal has no stdin at all,
     * and chat is where the typing already happens.
     */
    private void input(Source s, String rest, Lines out) {
        if (rest.isBlank()) {
            out.add("lite.input.usage");
            return;
        }
        s.input.addLast(rest.strip()); // queued in arrival order
        out.add("lite.input.queued", "text", rest.strip());
    }

    private void compile(Source s, Lines out) {
        if (s.code.isBlank()) {
            out.add("lite.code.none");
            return;
        }
        LanguageProfile profile = profile(s);
        ProgramLoader.Compiled compiled = onBigStack(
                () -> ProgramLoader.compile(Map.of(MAIN, s.code), MAIN, profile));
        DiagnosticRenderer renderer = new DiagnosticRenderer(compiled.sources(),
                DiagnosticMessages.resolver(texts.messages(s.locale)));
        if (compiled.result() instanceof CompilationResult.Success success) {
            if (!success.diagnostics().isEmpty()) { // warnings travel with a successful build
                out.add("lite.compile.warning", "text", renderer.renderAll(success.diagnostics()));
            }
            // This is the sum of the line counts of every compiled source.
            int lines = success.sourceLines().values().stream().mapToInt(Integer::intValue).sum();
            out.add("lite.compile.ok", "lines", lines);
        } else {
            out.add("lite.compile.error", "text", renderer.renderAll(compiled.result().diagnostics()));
        }
    }

    private void run(Source s, Lines out) {
        if (s.code.isBlank()) {
            out.add("lite.code.none");
            return;
        }
        // Without a mission the code runs in the sandbox.
        Mission mission = active(s);
        if (mission == null) {
            sandbox(s, out);
            return;
        }
        MessageResolver resolver = DiagnosticMessages.resolver(texts.messages(s.locale));
        MissionTester.Run run = onBigStack(() -> new MissionTester(pack, resolver).play(mission, s.code));
        run.session().messages().forEach(message -> out.add(message.key(), message.arguments()));
        // Progress is updated from the tester's report.
        PlayerProgress before = progress(s);
        MissionReport replay = run.report();
        // A null report still records an attempt, so the hint policy counts the run.
        if (replay == null) { // the program never got its bot onto the grid
            save(s, ProgressionService.attempted(before, mission.id()), out);
            out.add("lite.run.not_started");
            return;
        }
        boolean passed = replay.allVariantsSucceeded();
        // The report is rebuilt with its success flag taken from allVariantsSucceeded. The mission
        // therefore counts as passed only if every variant succeeded, and progression is applied
        // from that flag.
        MissionReport report = new MissionReport(replay.mission(), replay.objectives(), replay.stars(),
                replay.statistics(), passed, replay.variants());
        PlayerProgress after = ProgressionService.apply(before, mission, report);
        save(s, after, out);
        out.add(passed ? "lite.run.success" : "lite.run.failure",
                "id", mission.id().toString(), "title", title(s, mission));
        if (passed) {
            runSuccess(report, before, after, out);
        } else {
            out.add("lite.run.why." + run.observed().name().toLowerCase(Locale.ROOT));
            for (MissionReport.ObjectiveOutcome objective : report.objectives()) {
                if (!objective.state().isSatisfied()) {
                    out.add("lite.run.objective_open", "number", objective.index() + 1, "detail", objective.detail());
                }
            }
            // The offer is based on the progress after this run, so the failure just saved already
            // counts.
            if (HintPolicy.offers(after.of(mission.id()), mission.hints().size())) {
                out.add("lite.run.hint_offer");
            }
        }
    }

    private void runSuccess(MissionReport report, PlayerProgress before, PlayerProgress after, Lines out) {
        out.add("lite.run.stats", "cycles", report.statistics().cycles(), "ticks", report.statistics().ticks(),
                "lines", report.statistics().sourceLines());
        for (MissionReport.StarOutcome star : report.stars()) {
            out.add(star.earned() ? "lite.run.star_earned" : "lite.run.star_missed", "id", star.id());
        }
        Set<ContentReference> fresh = ProgressionService.firstUnlocks(before, after);
        if (!fresh.isEmpty()) {
            out.add("lite.run.unlocked", "list", String.join(", ",
                    fresh.stream().map(Object::toString).toList()));
        }
        Optional<Mission> next = next(after);
        if (next.isPresent()) {
            out.add("lite.run.next", "id", next.get().id().toString());
        } else {
            out.add("lite.run.all_done");
        }
    }

    /** One more ladder rung, in the player's locale, on demand. */
    private void hint(Source s, Lines out) {
        Mission mission = active(s);
        if (mission == null) {
            out.add("lite.run.no_mission");
            return;
        }
        List<MessageKey> hints = mission.hints();
        if (hints.isEmpty()) {
            out.add("lite.hint.none");
            return;
        }
        PlayerProgress before = progress(s);
        OptionalInt next = HintPolicy.next(before.of(mission.id()), hints.size());
        // Once HintPolicy has no next rung, the last hint is shown again and no further hint use
        // is saved. For example, with 3 hints, every later request shows 3/3.
        int index = next.orElse(hints.size() - 1); // once the ladder is used up, repeat the last rung
        if (next.isPresent()) {
            save(s, ProgressionService.hintUsed(before, mission.id()), out);
        }
        out.add("lite.hint.line", "number", index + 1, "total", hints.size(),
                "text", text(s, hints.get(index)));
    }

    private void stars(Source s, Lines out) {
        PlayerProgress progress = progress(s);
        Mission mission = active(s);
        if (mission != null) {
            PlayerProgress.MissionRecord record = progress.of(mission.id());
            int earned = 0;
            for (Mission.Star star : mission.stars()) {
                earned += record.stars().contains(star.id()) ? 1 : 0;
            }
            out.add("lite.stars.mission", "title", title(s, mission), "earned", earned,
                    "total", mission.stars().size());
            for (Mission.Star star : mission.stars()) {
                out.add(record.stars().contains(star.id()) ? "lite.stars.row_earned" : "lite.stars.row_open",
                        "id", star.id(), "condition", star.condition().format());
            }
        }
        int stars = 0;
        // This sums every recorded star id across all records, whereas the per-mission count above
        // only counts stars the mission declares.
        for (PlayerProgress.MissionRecord record : progress.missions().values()) {
            stars += record.stars().size();
        }
        long done = missions.stream().filter(m -> progress.completed(m.id())).count();
        out.add("lite.stars.total", "stars", stars, "done", done, "missions", missions.size());
    }

    /** Place the code's own bot in the adapter's world; {@link #tick} advances it. */
    private void deploy(Source s, Lines out) {
        LiteWorld world = setup.world();
        if (world == null) {
            out.add("lite.deploy.no_world");
            return;
        }
        if (s.deployment != null) {
            out.add("lite.deploy.busy");
            return;
        }
        if (s.code.isBlank()) {
            out.add("lite.code.none");
            return;
        }
        Optional<LiteWorld.Placement> placement = world.placement(s.id);
        if (placement.isEmpty()) {
            out.add("lite.deploy.no_position");
            return;
        }
        BlockPos at = placement.get().position();
        // The corners lie AREA_RADIUS blocks from the bot on each axis. For example, a bot at x =
        // 100 gets x corners at 84 and 116.
        Region area = new Region(at.offset(-AREA_RADIUS, -AREA_RADIUS, -AREA_RADIUS),
                at.offset(AREA_RADIUS, AREA_RADIUS, AREA_RADIUS));
        // The deployment is stored only after launch succeeds, so a failed launch leaves the
        // source idle and deploy can be retried.
        Deployment d = launch(s, world.blocks(), world.listener(), area, at, placement.get().facing(), out);
        if (d != null) {
            s.deployment = d;
            out.add("lite.deploy.started", "x", String.valueOf(at.x()), "y", String.valueOf(at.y()),
                    "z", String.valueOf(at.z()));
        }
    }

    /** Stand the code up as a bot on the given world and confine it to the area, or explain why not. */
    private @Nullable Deployment launch(Source s, WorldAccess blocks, LiteWorld.BotListener listener,
            Region area, BlockPos at, Direction facing, Lines out) {
        Mission mission = active(s);
        // The first bot of the mission defines the type, RAM and starting inventory. Without a
        // mission, the miner model is used.
        Mission.@Nullable Bot spec = mission == null ? null : mission.bots().getFirst();
        ContentId type = spec == null ? MINER : spec.type();
        AutomatonDefinition definition = pack.automata().get(type);
        if (definition == null) {
            out.add("lite.deploy.no_model");
            return null;
        }
        AutomatonModel model = definition.model();
        LineSession session = new LineSession(s.id, s.input);
        LanguageProfile profile = profile(s);
        MessageResolver resolver = DiagnosticMessages.resolver(texts.messages(s.locale));
        Optional<ProgramLoader.Loaded> loaded = onBigStack(() -> new ProgramLoader(profile, resolver)
                .load(Map.of(MAIN, s.code), MAIN, model.hardware().ramBytes(),
                        VmOptions.DEFAULT_CONSOLE_LIMIT_BYTES, 0L, session));
        // The session is drained right after loading, so compiler diagnostics appear in this reply
        // even when loading fails.
        out.addAll(session.drain()); // whatever the loader reported
        if (loaded.isEmpty()) {
            return null; // the compiler already explained itself
        }
        LiteBots bots = new LiteBots(blocks, listener, area);
        TickScheduler scheduler = new TickScheduler(blocks, bots, bots,
                new InMemoryNetworkChannel(), setup.scheduler());
        Inventory inventory = Inventory.of(definition.inventorySlots(),
                spec == null ? Map.of() : spec.inventory());
        EntityState bot = bots.spawn(type, at, facing, inventory);
        Automaton automaton = scheduler.register(bot.id(), model, loaded.get().unit());
        // Bounds use the same region that LiteBots was built with, so world access and movement
        // share one limit.
        automaton.setBounds(area); // the bot stays inside its area
        return new Deployment(scheduler, automaton, bots, session);
    }

    /** One tick of a deployment; {@code true} once it is over and should be taken down. */
    private boolean step(Deployment d, long maxTicks, Lines out) {
        TickReport report = d.scheduler().runTick();
        for (TickReport.AppliedCommand applied : report.commands()) {
            // Only Say commands that the world accepted are echoed. Failed ones stay silent.
            if (applied.succeeded() && applied.command() instanceof WorldCommand.Say say) {
                out.add("lite.deploy.say", "text", say.text());
            }
        }
        out.addAll(d.session().drain());
        Automaton automaton = d.automaton();
        if (!automaton.state().isTerminal()) {
            // The tick limit is checked only while the bot is still running. A bot that ends on
            // the limit tick is reported by its end state.
            if (d.scheduler().tick() >= maxTicks) {
                out.add("lite.deploy.timeout", "ticks", maxTicks);
                return true;
            }
            return false;
        }
        switch (automaton.state()) {
            case HALTED -> out.add("lite.deploy.halted", "exit", automaton.exitCode());
            case FAULTED -> out.add("lite.deploy.faulted", "code", automaton.faultCode().orElse("?"));
            // Any terminal state other than HALTED or FAULTED is reported as overheated.
            default -> out.add("lite.deploy.overheated");
        }
        return true;
    }

    /** Code runs against a fresh grid world even without a mission. */
    private void sandbox(Source s, Lines out) {
        Region area = Region.ofSize(16, 3, 16);
        // The sandbox deployment is never stored on the source, so tick and stop do not see it.
        // Each run gets a fresh 16 by 3 by 16 grid.
        Deployment d = launch(s, new GridWorld(area), LiteWorld.BotListener.NONE, area,
                HeadlessArena.START, HeadlessArena.START_FACING, out);
        if (d == null) {
            out.add("lite.run.not_started");
            return;
        }
        boolean over = false;
        // The loop ends because step returns true at the latest once the scheduler reaches
        // SANDBOX_TICKS.
        while (!over) {
            over = step(d, SANDBOX_TICKS, out);
        }
        out.add("lite.run.sandbox", "cycles", d.automaton().totalCycles(),
                "ticks", d.scheduler().tick());
    }

    private void stop(Source s, Lines out) {
        out.add(unregister(s) ? "lite.stop.ok" : "lite.stop.none");
    }

    private void quests(Source s, Lines out) {
        out.add("lite.quests.header", "count", pack.quests().size());
        for (Quest quest : pack.quests().values()) {
            out.add("lite.quests.row", "id", quest.id().toString(), "title", text(s, quest.title()));
        }
    }

    private void codex(Source s, String arg, Lines out) {
        if (arg.isEmpty()) {
            out.add("lite.codex.header", "count", pack.codexEntries().size());
            for (CodexEntry entry : pack.codexEntries().values()) {
                out.add("lite.codex.row", "id", entry.id().toString(), "title", text(s, entry.title()));
            }
            return;
        }
        ContentId id;
        try {
            id = ContentId.parse(arg);
        } catch (IllegalArgumentException e) {
            out.add("lite.codex.unknown", "id", arg);
            return;
        }
        CodexEntry entry = pack.codexEntries().get(id);
        if (entry == null) {
            out.add("lite.codex.unknown", "id", arg);
            return;
        }
        out.add("lite.codex.title", "title", text(s, entry.title()), "id", id.toString());
        Optional<String> markdown = pack.texts(id.namespace()).read(s.locale, entry.body());
        if (markdown.isEmpty()) {
            markdown = pack.texts(id.namespace()).read(TelretraLocale.EN_US, entry.body());
        }
        markdown.ifPresent(body -> out.add("lite.codex.body", "text", body));
    }

    private void lang(Source s, String arg, Lines out) {
        String code = arg.toLowerCase(Locale.ROOT);
        TelretraLocale locale = null;
        for (TelretraLocale known : LiteMessages.LOCALES) {
            // Both a full code and a bare language match. If several known locales match, the last
            // one wins.
            if (known.code().equals(code) || known.language().equals(code)) {
                locale = known;
            }
        }
        if (locale == null) {
            out.add("lite.lang.unknown", "locale", arg);
            return;
        }
        s.locale = locale;
        out.add("lite.lang.set", "locale", locale.code());
    }

    private Source source(String id) {
        // Every unseen id creates a session with the setup's default locale, including ids used
        // only for tick.
        return sources.computeIfAbsent(id, key -> new Source(key, setup.locale()));
    }

    private @Nullable Mission active(Source s) {
        return s.mission == null ? null : pack.missions().get(s.mission);
    }

    private PlayerProgress progress(Source s) {
        PlayerProgress progress = s.progress;
        if (progress == null) {
            progress = setup.progress().load(s.id);
            s.progress = progress;
        }
        return progress;
    }

    private void save(Source s, PlayerProgress progress, Lines out) {
        // If the write fails, the failure is reported and the command continues. Exceptions other
        // than UncheckedIOException reach execute's catch.
        s.progress = progress; // the session is authoritative even if the disk refuses the write
        try {
            setup.progress().save(s.id, progress);
        } catch (UncheckedIOException e) {
            out.add("lite.error.save", "reason", String.valueOf(e.getCause()));
        }
    }

    private LanguageProfile profile(Source s) {
        Mission mission = active(s);
        LanguageProfile base = mission == null ? Profiles.SANDBOX
                : profiles.getOrDefault(mission.languageProfile(), Profiles.SANDBOX);
        AutomatonDefinition model = pack.automata()
                .get(mission == null ? MINER : mission.bots().getFirst().type());
        return model == null ? base : ProfileConverter.forModel(base, model);
    }

    private Optional<Mission> find(String arg) {
        try {
            Mission exact = pack.missions().get(ContentId.parse(arg));
            if (exact != null) {
                return Optional.of(exact);
            }
        } catch (IllegalArgumentException ignored) {
            // not an id: maybe a bare mission name
        }
        // If no exact id matches, the arg is tried as a whole path or the last path segment. Two
        // matches count as not found rather than guessing.
        List<Mission> ends = missions.stream()
                .filter(m -> m.id().path().equals(arg) || m.id().path().endsWith("/" + arg))
                .toList();
        return ends.size() == 1 ? Optional.of(ends.getFirst()) : Optional.empty();
    }

    private Optional<Mission> next(PlayerProgress progress) {
        // The first mission in act, chapter, order and id order that is open and not yet done.
        return missions.stream()
                .filter(m -> !progress.completed(m.id()) && ProgressionService.available(progress, m))
                .findFirst();
    }

    private String starter(Mission mission) {
        String start = mission.bots().getFirst().start();
        if (start == null || start.isEmpty()) {
            return PROGRAM_STARTER;
        }
        // The start file is resolved against the mission namespace's content root. A missing or
        // unreadable file falls back to the blank starter.
        Path file = pack.contentRoot(mission.id().namespace()).resolve(start);
        try {
            return Files.isRegularFile(file)
                    ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                    : PROGRAM_STARTER;
        } catch (IOException e) {
            return PROGRAM_STARTER;
        }
    }

    private String title(Source s, Mission mission) {
        return text(s, mission.title());
    }

    private String text(Source s, MessageKey key) {
        return texts.format(s.locale, key, Map.of());
    }

    /** Take a source's bot out of the world and off the board; {@code true} if there was one. */
    private boolean unregister(Source s) {
        Deployment d = s.deployment;
        if (d == null) {
            return false;
        }
        // The automaton leaves the scheduler before its entity leaves the world. Clearing the
        // field last lets deploy accept a new bot.
        d.scheduler().unregister(d.automaton());
        d.bots().remove(d.automaton().entityId());
        s.deployment = null;
        return true;
    }

    /**
     * The code, as the player sent it: {@code \n} is a line break so one chat line can carry a whole
     * program, and it breaks nothing inside a string literal or character constant – C gives {@code \n}
     * its meaning there, and a friendly alias is not allowed to change a program's output.
     */
    private static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        // Tracks whether the scan is inside a string literal or character constant, so that a
        // backslash-n there stays as the two characters C expects. For example, the input
        // printf("a\n");\nreturn 0; keeps the first \n inside the quotes and turns the second into
        // a real line break.
        char quote = 0; // the quoted literal being scanned, 0 outside one
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean hasNext = i + 1 < text.length();
            if (quote != 0) {
                out.append(c);
                // Inside a literal, an escape is copied as a pair, so an escaped quote such as \"
                // cannot end the literal early.
                if (c == '\\' && hasNext) {
                    i++;
                    out.append(text.charAt(i)); // the escaped pair is never the closing quote
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\\' && hasNext && text.charAt(i + 1) == 'n') {
                out.append('\n');
                i++;
            } else {
                // Only a quote character opens a literal, and the same character must close it.
                // Any other character leaves the scan outside a literal.
                quote = (c == '"' || c == '\'') ? c : 0;
                out.append(c);
            }
        }
        return out.toString();
    }

    private static int lineCount(String code) {
        // Only non-blank lines count. For example, "a\n\nb\n" counts as 2.
        return (int) code.lines().filter(line -> !line.isBlank()).count();
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Run a job on a thread with a large stack, since compiling recurses deeply. */
    private static <T> T onBigStack(Supplier<T> job) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // A Supplier cannot throw checked exceptions, so catching RuntimeException and Error
        // covers everything the job can raise. The caller blocks on join, so the job still runs
        // synchronously inside the synchronized command.
        Thread worker = new Thread(null, () -> {
            try {
                result.set(job.get());
            } catch (RuntimeException | Error e) {
                failure.set(e);
            }
        }, "telretra-lite-compile", COMPILE_STACK_BYTES);
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before giving up, so the caller's thread still sees
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while compiling", e);
        }
        Throwable error = failure.get();
        // A runtime failure is wrapped so the trace shows the worker as its cause. execute and
        // tick turn it into an internal-error line.
        if (error instanceof RuntimeException runtime) {
            throw new IllegalStateException("the job failed on its big-stack thread", runtime);
        }
        // Errors such as StackOverflowError are rethrown unchanged, so they do not look like
        // ordinary failures.
        if (error instanceof Error fatal) {
            throw fatal;
        }
        return result.get();
    }
}
