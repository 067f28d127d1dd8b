/*
 * Declares each network payload as a record with a static descriptor that gives it a name and a
 * direction, plus a codec and an example payload; server-bound descriptors also carry a handler
 * that receives the sending player and the decoded payload. Each codec's writer and reader walk
 * the record's fields in the same order, and larger payloads are built from smaller field codecs
 * made with Wire helpers, each with its own length or count bound. During class initialisation,
 * table() gathers the descriptors into ALL and adds the language report last, only when
 * ClientLocale asks for it. BY_KIND then indexes ALL by each descriptor's kind, so of() can find
 * the descriptor for a payload object by its runtime class. Several bounds are shared across
 * records, chiefly QuestSync.MAX_ID for identifiers and MAX_ENTRIES for id lists.
 */
package telretra.common.net;

import static telretra.compat.RuntimeCompat.listCopyOf;
import static telretra.compat.RuntimeCompat.listOf;
import static telretra.compat.RuntimeCompat.mapOfVarargs;
import static telretra.compat.RuntimeCompat.toUnmodifiableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.util.math.BlockPos;

import telretra.common.debug.BlackBoxData;
import telretra.common.debug.DebugOp;
import telretra.common.mission.ReportData;
import telretra.common.progression.BoardData;
import telretra.common.progression.ProgressSyncData;
import telretra.common.quest.Quests;
import telretra.common.terminal.Marker;
import telretra.compat.RecordInfo;
import telretra.compat.locale.ClientLocale;
import telretra.lang.vm.debug.PointerTarget;

/**
 * Every packet the editor exchanges, in one place, for both sides to read.
 *
 * <p>Each {@linkplain PayloadType descriptor} below pairs a name with the
 * payload's {@linkplain RecordInfo record} class and the codec that writes and
 * reads its fields in one fixed order.</p>
 */
public final class Payloads {
    /**
     * How many identifiers an id list may hold on the wire.
     */
    private static final int MAX_ENTRIES = 1024;

    /**
     * No instances are made; the class only holds static descriptors, codecs and the lookup table.
     */
    private Payloads() {
    }

    // ---------------------------------------------------------------------
    // The editor itself.
    // ---------------------------------------------------------------------

    /** Server → client: open the screen on a set of files. */
    @RecordInfo({"terminal", "path", "files", "profile", "model", "miner"})
    public record OpenEditor(BlockPos terminal, String path, Map<String, String> files, String profile, String model, int miner) {
        /** The {@code miner} of a terminal with nothing to show; never a real slot. */
        public static final int NO_MINER = -1;

        // File contents are keyed by path, with the default Wire.STRING for both path and text.
        // The count bound is Integer.MAX_VALUE, so the number of files is limited only by the int
        // range, unlike the small caps on the other lists here.
        private static final Wire.Codec<Map<String, String>> FILES =
                Wire.map(Wire.STRING, Wire.STRING, Integer.MAX_VALUE);

        // The descriptor is client-bound, so it has no handler. The last argument is an example
        // payload with two files and NO_MINER.
        public static final PayloadType<OpenEditor> TYPE = PayloadType.toClient("open_editor", OpenEditor.class,
                new Wire.Codec<>(
                        (buf, p) -> {
                            // Fields go on the wire as terminal, path, files, profile, model,
                            // miner. The reader below must consume them in exactly this order,
                            // because the buffer holds no field tags and a swap would misread
                            // every later field.
                            Wire.BLOCK_POS.write(buf, p.terminal);
                            Wire.STRING.write(buf, p.path);
                            FILES.write(buf, p.files);
                            Wire.STRING.write(buf, p.profile);
                            Wire.STRING.write(buf, p.model);
                            // NO_MINER is written through the same VAR_INT field as a real slot,
                            // so the receiver can tell the two apart only by comparing with
                            // NO_MINER.
                            Wire.VAR_INT.write(buf, p.miner);
                        },
                        buf -> new OpenEditor(
                                Wire.BLOCK_POS.read(buf),
                                Wire.STRING.read(buf),
                                FILES.read(buf),
                                Wire.STRING.read(buf),
                                Wire.STRING.read(buf),
                                Wire.VAR_INT.read(buf))),
                new OpenEditor(new BlockPos(1, 2, 3), "main.c",
                        mapOfVarargs("main.c", "int main(void) { return 0; }", "util.h", ""),
                        "sandbox", "telretra:miner", NO_MINER));
    }

    /** Client → server: ask the server to write a file. */
    @RecordInfo({"terminal", "path", "text"})
    public record SaveFile(BlockPos terminal, String path, String text) {
        // The descriptor is server-bound. The lambda after the example payload calls
        // ServerNet.onTerminal with the sending player and the terminal position. Its callback
        // receives a terminal and passes it to ServerNet.save together with the path and text.
        public static final PayloadType<SaveFile> TYPE = PayloadType.toServer("save_file", SaveFile.class,
                new Wire.Codec<>(
                        (buf, p) -> {
                            Wire.BLOCK_POS.write(buf, p.terminal);
                            Wire.STRING.write(buf, p.path);
                            Wire.STRING.write(buf, p.text);
                        },
                        buf -> new SaveFile(Wire.BLOCK_POS.read(buf), Wire.STRING.read(buf), Wire.STRING.read(buf))),
                new SaveFile(new BlockPos(1, 2, 3), "main.c", "int main(void) { return 0; }"),
                (player, p) -> ServerNet.onTerminal(player, p.terminal, terminal -> ServerNet.save(player, terminal, p.path, p.text)));
    }

    /** Client → server: ask the server to write and compile a file, and optionally run it. */
    @RecordInfo({"terminal", "path", "text", "run"})
    public record CompileRequest(BlockPos terminal, String path, String text, boolean run) {
        // Has the same shape as SaveFile plus a run flag. The handler hands the flag to
        // saveAndCompile, so one packet covers both compile-only (false) and compile-then-run
        // (true).
        public static final PayloadType<CompileRequest> TYPE = PayloadType.toServer("compile", CompileRequest.class,
                new Wire.Codec<>(
                        (buf, p) -> {
                            Wire.BLOCK_POS.write(buf, p.terminal);
                            Wire.STRING.write(buf, p.path);
                            Wire.STRING.write(buf, p.text);
                            // The run flag is written after the two strings and read back after
                            // them, as the last field.
                            buf.writeBoolean(p.run);
                        },
                        buf -> new CompileRequest(
                                Wire.BLOCK_POS.read(buf),
                                Wire.STRING.read(buf),
                                Wire.STRING.read(buf),
                                buf.readBoolean())),
                new CompileRequest(new BlockPos(1, 2, 3), "main.c", "int main(void) { return 0; }", true),
                (player, p) -> ServerNet.onTerminal(player, p.terminal, terminal -> ServerNet.saveAndCompile(player, terminal, p.path, p.text, p.run)));
    }

    /** Client → server: one of the run controls. */
    @RecordInfo({"terminal", "command"})
    public record RunControl(BlockPos terminal, Command command) {
        public enum Command {
            RUN, PAUSE, STEP, STOP, RESET
        }

        // Encodes and decodes Command; it is built once and shared by the writer and the reader.
        private static final Wire.Codec<Command> COMMAND = Wire.enumeration(Command.class);

        // The handler passes the command, along with the value of ServerNet.units(), to
        // ServerNet.control for the terminal resolved by onTerminal.
        public static final PayloadType<RunControl> TYPE = PayloadType.toServer("run_control", RunControl.class,
                new Wire.Codec<>(
                        (buf, p) -> {
                            Wire.BLOCK_POS.write(buf, p.terminal);
                            // Position first, then the command, matching the order of the two
                            // reads below.
                            COMMAND.write(buf, p.command);
                        },
                        buf -> new RunControl(Wire.BLOCK_POS.read(buf), COMMAND.read(buf))),
                new RunControl(new BlockPos(1, 2, 3), Command.STEP),
                (player, p) -> ServerNet.onTerminal(player, p.terminal, terminal -> ServerNet.control(player, terminal, p.command, ServerNet.units())));
    }

    // ---------------------------------------------------------------------
    // The program's console.
    // ---------------------------------------------------------------------

    /** Client → server: one line the program asked for and the player typed. */
    @RecordInfo("line")
    public record TerminalInput(String line) {
        /**
         * Typed lines are capped at 256 in length by this codec, which is tighter than the default
         * Wire.STRING used for file text.
         */
        private static final Wire.Codec<String> LINE = Wire.string(256);

        /**
         * Carries no terminal position. The handler gives the line to ServerNet.offerLine with
         * only the player.
         */
        public static final PayloadType<TerminalInput> TYPE = PayloadType.toServer("terminal_input", TerminalInput.class,
                new Wire.Codec<>(
                        (buf, p) -> LINE.write(buf, p.line),
                        buf -> new TerminalInput(LINE.read(buf))),
                new TerminalInput("42"),
                (player, p) -> ServerNet.offerLine(player, p.line));
    }

    /** Client → server: create, rename or delete a file in the editor tree. */
    @RecordInfo({"terminal", "op", "path", "to"})
    public record FileOperation(BlockPos terminal, Op op, String path, String to) {
        public enum Op {CREATE, RENAME, DELETE}

        // Encodes and decodes Op; it is built once so both directions use the same encoding.
        private static final Wire.Codec<Op> OP = Wire.enumeration(Op.class);
        // Bounds both path and to at 64, which is tighter than the default Wire.STRING that
        // SaveFile uses for its path.
        private static final Wire.Codec<String> NAME = Wire.string(64);

        // The to field is written for every op, including CREATE and DELETE. The handler passes
        // op, path and to together to ServerNet.fileOperation.
        public static final PayloadType<FileOperation> TYPE = PayloadType.toServer("file_operation", FileOperation.class,
                new Wire.Codec<>(
                        (buf, p) -> {
                            Wire.BLOCK_POS.write(buf, p.terminal);
                            OP.write(buf, p.op);
                            NAME.write(buf, p.path);
                            NAME.write(buf, p.to);
                        },
                        buf -> new FileOperation(Wire.BLOCK_POS.read(buf), OP.read(buf),
                                NAME.read(buf), NAME.read(buf))),
                new FileOperation(new BlockPos(1, 2, 3), Op.RENAME, "", ""),
                (player, p) -> ServerNet.onTerminal(player, p.terminal,
                        terminal -> ServerNet.fileOperation(player, terminal, p.op, p.path, p.to)));
    }

    /** Server → client: the text of one file has changed. */
    @RecordInfo({"terminal", "path", "text"})
    public record FileChanged(BlockPos terminal, String path, String text) {
        // The client-bound counterpart of SaveFile, with the same three fields in the same order.
        public static final PayloadType<FileChanged> TYPE = PayloadType.toClient("file_changed", FileChanged.class,
                new Wire.Codec<>(
                        (buf, p) -> {
                            Wire.BLOCK_POS.write(buf, p.terminal);
                            Wire.STRING.write(buf, p.path);
                            Wire.STRING.write(buf, p.text);
                        },
                        buf -> new FileChanged(Wire.BLOCK_POS.read(buf), Wire.STRING.read(buf), Wire.STRING.read(buf))),
                new FileChanged(new BlockPos(1, 2, 3), "helpers.h", "// helpers\n"));
    }

    /** Server → client: one file has been deleted. */
    @RecordInfo({"terminal", "path"})
    public record FileRemoved(BlockPos terminal, String path) {
        // Like FileChanged without the text: only the terminal and the path identify the removed
        // file.
        public static final PayloadType<FileRemoved> TYPE = PayloadType.toClient("file_removed", FileRemoved.class,
                new Wire.Codec<>(
                        (buf, p) -> {
                            Wire.BLOCK_POS.write(buf, p.terminal);
                            Wire.STRING.write(buf, p.path);
                        },
                        buf -> new FileRemoved(Wire.BLOCK_POS.read(buf), Wire.STRING.read(buf))),
                new FileRemoved(new BlockPos(1, 2, 3), "helpers.h"));
    }

    /** Server → client: whether the last compile succeeded, and its markers. */
    @RecordInfo({"success", "markers"})
    public record Diagnostics(boolean success, List<Marker> markers) {
        // Marker fields go as line, column, length, code, error flag, message. The reader passes
        // them to the Marker constructor in that same order, so this list and Marker's parameter
        // order must agree.
        private static final Wire.Codec<Marker> MARKER = new Wire.Codec<>(
                (buf, m) -> {
                    // Line, column and length are all VAR_INT, so swapping any two of them would
                    // still decode without error but give wrong positions.
                    Wire.VAR_INT.write(buf, m.line());
                    Wire.VAR_INT.write(buf, m.column());
                    Wire.VAR_INT.write(buf, m.length());
                    Wire.STRING.write(buf,  m.code());
                    buf.writeBoolean(m.error());
                    Wire.STRING.write(buf,  m.message());
                },
                buf -> new Marker(
                        Wire.VAR_INT.read(buf),
                        Wire.VAR_INT.read(buf),
                        Wire.VAR_INT.read(buf),
                        Wire.STRING.read(buf),
                        buf.readBoolean(),
                        Wire.STRING.read(buf)));

        // The count bound is Integer.MAX_VALUE, so a compile can report any number of markers.
        private static final Wire.Codec<List<Marker>> MARKERS = Wire.list(MARKER, Integer.MAX_VALUE);

        public static final PayloadType<Diagnostics> TYPE = PayloadType.toClient("diagnostics", Diagnostics.class,
                new Wire.Codec<>(
                        (buf, p) -> {
                            // The boolean goes first, so the reader takes it before the list,
                            // matching the order of the Diagnostics constructor.
                            buf.writeBoolean(p.success);
                            MARKERS.write(buf, p.markers);
                        },
                        buf -> new Diagnostics(buf.readBoolean(), MARKERS.read(buf))),
                new Diagnostics(false, listOf(new Marker(2, 4, 3, "", true, "expected ';'"))));
    }

    // ---------------------------------------------------------------------
    // The mission completion report.
    // ---------------------------------------------------------------------

    /** Server → client: the report of the run that just finished. */
    @RecordInfo({"data"})
    public record MissionReport(ReportData data) {
        // Head fields go as mission id, title, verdict, region. The id is bounded by
        // QuestSync.MAX_ID (128), the title by 256 and the region by 64. Each call builds its
        // string and enum codecs afresh with the same bounds on both sides.
        private static final Wire.Codec<ReportData.Head> HEAD = new Wire.Codec<>(
                (buf, h) -> {
                    Wire.string(QuestSync.MAX_ID).write(buf, h.missionId());
                    Wire.string(256).write(buf, h.title());
                    Wire.enumeration(ReportData.Verdict.class).write(buf, h.verdict());
                    Wire.string(64).write(buf, h.region());
                },
                buf -> new ReportData.Head(
                        Wire.string(QuestSync.MAX_ID).read(buf),
                        Wire.string(256).read(buf),
                        Wire.enumeration(ReportData.Verdict.class).read(buf),
                        Wire.string(64).read(buf)));

        // Cycles, ticks, memory peak and the two reference values go as VAR_LONG, and sourceLines
        // goes as VAR_INT. The example sets both reference values to -1.
        private static final Wire.Codec<ReportData.Numbers> NUMBERS = new Wire.Codec<>(
                (buf, n) -> {
                    Wire.VAR_LONG.write(buf, n.cycles());
                    Wire.VAR_LONG.write(buf, n.ticks());
                    Wire.VAR_INT.write(buf,  n.sourceLines());
                    Wire.VAR_LONG.write(buf, n.memoryPeakBytes());
                    Wire.VAR_LONG.write(buf, n.refCycles());
                    Wire.VAR_LONG.write(buf, n.refTicks());
                },
                buf -> new ReportData.Numbers(
                        Wire.VAR_LONG.read(buf),
                        Wire.VAR_LONG.read(buf),
                        Wire.VAR_INT.read(buf),
                        Wire.VAR_LONG.read(buf),
                        Wire.VAR_LONG.read(buf),
                        Wire.VAR_LONG.read(buf)));

        // Star rows reuse ProgressSync's star id bound (MAX_STAR, 64), so a star id that fits in
        // progress sync also fits here.
        private static final Wire.Codec<ReportData.StarRow> STAR = new Wire.Codec<>(
                (buf, s) -> {
                    Wire.string(ProgressSync.MAX_STAR).write(buf, s.id());
                    Wire.string(256).write(buf, s.condition());
                    buf.writeBoolean(s.earned());
                },
                buf -> new ReportData.StarRow(
                        Wire.string(ProgressSync.MAX_STAR).read(buf),
                        Wire.string(256).read(buf),
                        buf.readBoolean()));

        // Test ids share the same 64 bound as star ids. The hidden flag is written before
        // succeeded and read back in that order.
        private static final Wire.Codec<ReportData.TestRow> TEST = new Wire.Codec<>(
                (buf, t) -> {
                    Wire.string(ProgressSync.MAX_STAR).write(buf, t.id());
                    buf.writeBoolean(t.hidden());
                    buf.writeBoolean(t.succeeded());
                },
                buf -> new ReportData.TestRow(
                        Wire.string(ProgressSync.MAX_STAR).read(buf),
                        buf.readBoolean(),
                        buf.readBoolean()));

        // Used and count are VAR_INT and offered is a boolean. In the example, Hints(1, 3, true)
        // means used 1, count 3, offered.
        private static final Wire.Codec<ReportData.Hints> HINTS = new Wire.Codec<>(
                (buf, h) -> {
                    Wire.VAR_INT.write(buf,  h.used());
                    Wire.VAR_INT.write(buf,  h.count());
                    buf.writeBoolean(h.offered());
                },
                buf -> new ReportData.Hints(
                        Wire.VAR_INT.read(buf),
                        Wire.VAR_INT.read(buf),
                        buf.readBoolean()));

        // Count bounds for the report's lists: at most ProgressSync.MAX_STARS (16) stars, 32
        // tests, 16 antis entries of up to 512, and 16 unlock lines of up to 256.
        private static final Wire.Codec<List<ReportData.StarRow>> STARS = Wire.list(STAR, ProgressSync.MAX_STARS);
        private static final Wire.Codec<List<ReportData.TestRow>> TESTS = Wire.list(TEST, 32);
        private static final Wire.Codec<List<String>> ANTIS = Wire.list(Wire.string(512), 16);
        private static final Wire.Codec<List<String>> UNLOCKS = Wire.list(Wire.string(256), 16);
        // The reference source text may be up to Short.MAX_VALUE (32767) long, far more than the
        // other report strings.
        private static final Wire.Codec<String> REFERENCE = Wire.string(Short.MAX_VALUE);
        // The writer wraps a possibly null codex with Optional.ofNullable, and the reader turns an
        // empty Optional back into null. So a null codex in ReportData arrives as null, and a set
        // one arrives with its value.
        private static final Wire.Codec<Optional<String>> CODEX = Wire.optional(Wire.string(128));

        // Top-level order is terminal, head, numbers, stars, tests, antis, hints, unlocks,
        // reference, codex. This matches the ReportData constructor order used by the reader.
        private static final Wire.Codec<ReportData> DATA = new Wire.Codec<>(
                (buf, d) -> {
                    // The terminal travels here as a long rather than as a BlockPos. The example
                    // gets its long from BlockPos(1, 2, 3) through the call used in sample().
                    Wire.VAR_LONG.write(buf, d.terminal());
                    HEAD.write(buf, d.head());
                    NUMBERS.write(buf, d.numbers());
                    STARS.write(buf, d.stars());
                    TESTS.write(buf, d.tests());
                    ANTIS.write(buf, d.antis());
                    HINTS.write(buf, d.hints());
                    UNLOCKS.write(buf, d.unlocks());
                    REFERENCE.write(buf, d.reference());
                    CODEX.write(buf, Optional.ofNullable(d.codex()));
                },
                buf -> new ReportData(
                        Wire.VAR_LONG.read(buf),
                        HEAD.read(buf),
                        NUMBERS.read(buf),
                        STARS.read(buf),
                        TESTS.read(buf),
                        ANTIS.read(buf),
                        HINTS.read(buf),
                        UNLOCKS.read(buf),
                        REFERENCE.read(buf),
                        CODEX.read(buf).orElse(null)));

        // The payload only wraps one ReportData, so its codec delegates entirely to DATA.
        public static final PayloadType<MissionReport> TYPE = PayloadType.toClient("mission_report", MissionReport.class,
                new Wire.Codec<>((buf, p) -> DATA.write(buf, p.data),
                        buf -> new MissionReport(DATA.read(buf))),
                new MissionReport(sample()));

        // Builds the example report: a successful mission, one earned star, one visible passing
        // test, one antis entry, 1 of 3 hints used, one unlock line, a short source and a codex
        // id.
        private static ReportData sample() {
            return new ReportData(
                    new BlockPos(1, 2, 3).func_218275_a(),
                    new ReportData.Head("telretra:act1/ch1/m01_wake_up", "Wake up", ReportData.Verdict.SUCCESS, ""),
                    new ReportData.Numbers(120, 40, 6, 2048, -1L, -1L),
                    listOf(new ReportData.StarRow("fast", "ticks <= 50", true)),
                    listOf(new ReportData.TestRow("default", false, true)),
                    listOf("a loop that never ends"),
                    new ReportData.Hints(1, 3, true),
                    listOf("Unlocked: loops"),
                    "int main(void) { return 0; }", "telretra:loops");
        }
    }

    // ---------------------------------------------------------------------
    // Progress.
    // ---------------------------------------------------------------------

    /** Client → server: reveal the hint the terminal is showing. */
    @RecordInfo("terminal")
    public record RevealHint(BlockPos terminal) {
        /**
         * Carries only the terminal position. Unlike the editor requests, the handler calls
         * ServerNet.revealHint with that position directly, without going through onTerminal.
         */
        public static final PayloadType<RevealHint> TYPE = PayloadType.toServer("reveal_hint", RevealHint.class,
                new Wire.Codec<>(
                        (buf, p) -> Wire.BLOCK_POS.write(buf, p.terminal),
                        buf -> new RevealHint(Wire.BLOCK_POS.read(buf))),
                new RevealHint(new BlockPos(1, 2, 3)),
                (player, p) -> ServerNet.revealHint(player, p.terminal));
    }

    /** Server → client: what this player has unlocked and achieved. */
    @RecordInfo("data")
    public record ProgressSync(ProgressSyncData data) {
        /**
         * How many identifiers an id list may hold on the wire.
         */
        public static final int MAX_ENTRIES = Payloads.MAX_ENTRIES;

        /**
         * How many stars we will carry for one mission.
         */
        public static final int MAX_STARS = 16;

        /**
         * The longest identifier we carry.
         */
        private static final int MAX_ID = QuestSync.MAX_ID;

        /**
         * The longest star id we carry.
         */
        private static final int MAX_STAR = 64;

        /**
         * The longest starting level we carry.
         */
        private static final int MAX_LEVEL = 32;

        /**
         * Shared by the unlocked and available lists: up to MAX_ENTRIES (1024) ids, each up to
         * QuestSync.MAX_ID (128) long.
         */
        private static final Wire.Codec<List<String>> ID_LIST = Wire.list(Wire.string(MAX_ID), MAX_ENTRIES);

        /**
         * A per-mission row holds the earned star ids (at most 16, each up to 64), attempts, hints
         * used and the completed flag. The star list codec is rebuilt on each call with the same
         * bounds.
         */
        private static final Wire.Codec<ProgressSyncData.MissionRow> ROW = new Wire.Codec<>(
                (buf, r) -> {
                    Wire.list(Wire.string(MAX_STAR), MAX_STARS).write(buf, r.stars());
                    Wire.VAR_INT.write(buf, r.attempts());
                    Wire.VAR_INT.write(buf, r.hintsUsed());
                    buf.writeBoolean(r.completed());
                },
                buf -> new ProgressSyncData.MissionRow(
                        Wire.list(Wire.string(MAX_STAR), MAX_STARS).read(buf),
                        Wire.VAR_INT.read(buf),
                        Wire.VAR_INT.read(buf),
                        buf.readBoolean()));

        /**
         * Missions are keyed by id, with at most 1024 entries; each value is encoded by ROW.
         */
        private static final Wire.Codec<Map<String, ProgressSyncData.MissionRow>> MISSIONS =
                Wire.map(Wire.string(MAX_ID), ROW, MAX_ENTRIES);

        /**
         * The writer always sends all six fields. The reader accepts this full form and also a
         * shorter one that stops right after storyEnabled.
         */
        private static final Wire.Codec<ProgressSyncData> DATA = new Wire.Codec<>(
                (buf, d) -> {
                    ID_LIST.write(buf, d.unlocked());
                    MISSIONS.write(buf, d.missions());
                    ID_LIST.write(buf, d.available());
                    buf.writeBoolean(d.storyEnabled());
                    Wire.string(MAX_LEVEL).write(buf, d.startingLevel());
                    buf.writeBoolean(d.blocksEnabled());
                },
                buf -> {
                    // The first four reads always run, so every packet must carry unlocked,
                    // missions, available and the story flag in this order.
                    final var unlocked = ID_LIST.read(buf);
                    final var missions = MISSIONS.read(buf);
                    final var available = ID_LIST.read(buf);
                    final var story = buf.readBoolean();
                    // The defaults come from ProgressSyncData.empty(). They are fetched even for a
                    // full packet, where they go unused.
                    final var defaults = ProgressSyncData.empty();
                    // A shorter packet ends after the story flag; its missing fields take the defaults.
                    final boolean full = buf.isReadable();
                    // Java evaluates arguments left to right, so the level string is read before
                    // the boolean, matching the writer. A packet that ends after the story flag
                    // leaves nothing readable, so full is false and both fields take the defaults
                    // without touching the buffer. Because full is checked only once, a packet
                    // holding the level but not the boolean would fail on the boolean read.
                    return new ProgressSyncData(
                            unlocked,
                            missions,
                            available,
                            story,
                            full ? Wire.string(MAX_LEVEL).read(buf) : defaults.startingLevel(),
                            full ? buf.readBoolean() : defaults.blocksEnabled());
                });

        /**
         * The example has one unlocked id and one completed mission with star fast, 2 attempts and
         * 1 hint. It also has one available mission, story off, level initiate and blocks off.
         */
        public static final PayloadType<ProgressSync> TYPE = PayloadType.toClient("progress_sync", ProgressSync.class,
                new Wire.Codec<>((buf, p) -> DATA.write(buf, p.data),
                        buf -> new ProgressSync(DATA.read(buf))),
                new ProgressSync(new ProgressSyncData(
                        listOf("telretra:loops"),
                        mapOfVarargs("telretra:act1/ch1/m01_wake_up",
                                     new ProgressSyncData.MissionRow(listOf("fast"), 2, 1, true)),
                        listOf("telretra:act1/ch1/m02_first_step"),
                        false, "initiate", false)));
    }

    /** Server → client: the quests this player has finished, and the codex entries read. */
    @RecordInfo({"done", "codex"})
    public record QuestSync(List<String> done, List<String> codex) {
        // Both lists pass through listCopyOf before the record stores them. This runs for lists
        // built by the decoder as well as for the sender's.
        public QuestSync {
            done = listCopyOf(done);
            codex = listCopyOf(codex);
        }

        /** The longest id we will carry. */
        public static final int MAX_ID = 128;

        // Done is written first, then codex, both through the shared IDS codec. IDS is read inside
        // the lambdas, when a packet is encoded or decoded, not while this TYPE is built. That
        // matters because IDS is declared after ALL, whose initialisation builds this descriptor.
        public static final PayloadType<QuestSync> TYPE = PayloadType.toClient("quest_sync", QuestSync.class,
                new Wire.Codec<>(
                        (buf, p) -> {
                            IDS.write(buf, p.done);
                            IDS.write(buf, p.codex);
                        },
                        buf -> new QuestSync(IDS.read(buf), IDS.read(buf))),
                new QuestSync(listOf("telretra:tutorial/first"), listOf("telretra:loops")));
    }

    /** Server → client: the library entries this player has learned. */
    @RecordInfo("learned")
    public record LibrarySync(List<String> learned) {
        /**
         * Gives the single learned list the same listCopyOf treatment as QuestSync.
         */
        public LibrarySync {
            learned = listCopyOf(learned);
        }

        /**
         * Goes through IDS, so learned entries obey the same 1024-count and 128-length bounds as
         * quest ids.
         */
        public static final PayloadType<LibrarySync> TYPE = PayloadType.toClient("library_sync", LibrarySync.class,
                new Wire.Codec<>((buf, p) -> IDS.write(buf, p.learned),
                        buf -> new LibrarySync(IDS.read(buf))),
                new LibrarySync(listOf("telretra:snippet/loops")));
    }

    // ---------------------------------------------------------------------
    // Skill tree and mission board.
    // ---------------------------------------------------------------------

    /** Server → client: open the skill tree screen. */
    @RecordInfo({})
    public record OpenSkillTree() {
        // The record has no fields, so the codec comes from Wire.unit with an instance of the
        // record; the arrival of the packet is the whole message.
        public static final PayloadType<OpenSkillTree> TYPE = PayloadType.toClient("open_skill_tree", OpenSkillTree.class,
                Wire.unit(new OpenSkillTree()),
                new OpenSkillTree());
    }

    /** Server → client: the board of missions for this player. */
    @RecordInfo({"data"})
    public record OpenBoard(BoardData data) {
        /**
         * How many rows a board may carry.
         */
        public static final int MAX_ROWS = 256;
        /**
         * The longest mission id a board may carry.
         */
        private static final int MAX_ID = QuestSync.MAX_ID;
        /**
         * The widest title a board may show.
         */
        private static final int MAX_TITLE = 256;

        // Row fields go as id, act, chapter, title, state, starsEarned, starsTotal, examination.
        // Act, chapter and the two star counts are all bare VAR_INT, so misordering them would
        // decode silently with swapped values.
        private static final Wire.Codec<BoardData.Row> ROW = new Wire.Codec<>(
                (buf, r) -> {
                    Wire.string(MAX_ID).write(buf, r.id());
                    Wire.VAR_INT.write(buf, r.act());
                    Wire.VAR_INT.write(buf, r.chapter());
                    Wire.string(MAX_TITLE).write(buf, r.title());
                    Wire.enumeration(BoardData.State.class).write(buf, r.state());
                    Wire.VAR_INT.write(buf, r.starsEarned());
                    Wire.VAR_INT.write(buf, r.starsTotal());
                    buf.writeBoolean(r.examination());
                },
                buf -> new BoardData.Row(
                        Wire.string(MAX_ID).read(buf),
                        Wire.VAR_INT.read(buf),
                        Wire.VAR_INT.read(buf),
                        Wire.string(MAX_TITLE).read(buf),
                        Wire.enumeration(BoardData.State.class).read(buf),
                        Wire.VAR_INT.read(buf),
                        Wire.VAR_INT.read(buf),
                        buf.readBoolean()));

        // At most MAX_ROWS (256) rows per board.
        private static final Wire.Codec<List<BoardData.Row>> ROWS = Wire.list(ROW, MAX_ROWS);

        // The rows come first, then the next id, which is bounded like the row ids.
        private static final Wire.Codec<BoardData> DATA = new Wire.Codec<>(
                (buf, d) -> {
                    ROWS.write(buf, d.rows());
                    Wire.string(MAX_ID).write(buf, d.next());
                },
                buf -> new BoardData(
                        ROWS.read(buf),
                        Wire.string(MAX_ID).read(buf)));

        // The example has one completed row with 2 of 3 stars and names the mission after it as
        // next.
        public static final PayloadType<OpenBoard> TYPE = PayloadType.toClient("open_board", OpenBoard.class,
                new Wire.Codec<>((buf, p) -> DATA.write(buf, p.data),
                        buf -> new OpenBoard(DATA.read(buf))),
                new OpenBoard(new BoardData(
                        listOf(new BoardData.Row("telretra:act1/ch1/m01_wake_up", 1, 1, "Wake up",
                                BoardData.State.COMPLETED, 2, 3, false)),
                        "telretra:act1/ch1/m02_first_step")));
    }

    /** Client → server: open the mission board. */
    @RecordInfo({})
    public record OpenBoardRequest() {
        // A field-less request; the handler needs only the sending player to call
        // ServerNet.openBoard.
        public static final PayloadType<OpenBoardRequest> TYPE = PayloadType.toServer("open_board_request", OpenBoardRequest.class,
                Wire.unit(new OpenBoardRequest()),
                new OpenBoardRequest(),
                (player, p) -> ServerNet.openBoard(player));
    }

    /** Client → server: the hub screen has opened. */
    @RecordInfo({})
    public record HubOpened() {
        // A field-less notice, handled by passing the player to ServerNet.hubOpened.
        public static final PayloadType<HubOpened> TYPE = PayloadType.toServer("hub_opened", HubOpened.class,
                Wire.unit(new HubOpened()),
                new HubOpened(),
                (player, p) -> ServerNet.hubOpened(player));
    }

    /** Client → server: the player read a codex entry. */
    @RecordInfo("entry")
    public record CodexRead(String entry) {
        /**
         * Entry ids are bounded at 128. This equals QuestSync.MAX_ID but is written as a literal,
         * so changing MAX_ID does not change this bound.
         */
        private static final Wire.Codec<String> ENTRY = Wire.string(128);

        /**
         * The handler goes to Quests.codexRead rather than to ServerNet.
         */
        public static final PayloadType<CodexRead> TYPE = PayloadType.toServer("codex_read", CodexRead.class,
                new Wire.Codec<>(
                        (buf, p) -> ENTRY.write(buf, p.entry),
                        buf -> new CodexRead(ENTRY.read(buf))),
                new CodexRead("telretra:loops"),
                (player, p) -> Quests.codexRead(player, p.entry));
    }

    /** Client → server: begin a mission from the board by id. */
    @RecordInfo("missionId")
    public record StartMission(String missionId) {
        /**
         * Mission ids are bounded by QuestSync.MAX_ID, the same bound the board rows use for their
         * ids, so an id taken from a board row fits here.
         */
        private static final Wire.Codec<String> ID = Wire.string(QuestSync.MAX_ID);

        /**
         * The handler passes the id string to ServerNet.startMission with no terminal position.
         */
        public static final PayloadType<StartMission> TYPE = PayloadType.toServer("start_mission", StartMission.class,
                new Wire.Codec<>((buf, p) -> ID.write(buf, p.missionId),
                        buf -> new StartMission(ID.read(buf))),
                new StartMission("telretra:act1/ch1/m01_wake_up"),
                (player, p) -> ServerNet.startMission(player, p.missionId));
    }

    // ---------------------------------------------------------------------
    // Screens.
    // ---------------------------------------------------------------------

    /** Client → server: back up one file of the terminal. */
    @RecordInfo({"terminal", "path"})
    public record MirrorBackup(BlockPos terminal, String path) {
        // File names are bounded at 64, the same as FileOperation's NAME.
        private static final Wire.Codec<String> NAME = Wire.string(64);

        // The handler resolves the terminal through onTerminal, then hands it and the path to
        // ServerNet.mirrorBackup.
        public static final PayloadType<MirrorBackup> TYPE = PayloadType.toServer("mirror_backup", MirrorBackup.class,
                new Wire.Codec<>(
                        (buf, p) -> {
                            Wire.BLOCK_POS.write(buf, p.terminal);
                            NAME.write(buf, p.path);
                        },
                        buf -> new MirrorBackup(Wire.BLOCK_POS.read(buf), NAME.read(buf))),
                new MirrorBackup(new BlockPos(1, 2, 3), "main.c"),
                (player, p) -> ServerNet.onTerminal(player, p.terminal,
                        terminal -> ServerNet.mirrorBackup(player, terminal, p.path)));
    }

    /** Client → server: the terminal screen opened or closed. */
    @RecordInfo("open")
    public record EditorState(boolean open) {
        /**
         * The single boolean goes straight to ServerNet.editorState with the player; no terminal
         * position is sent.
         */
        public static final PayloadType<EditorState> TYPE = PayloadType.toServer("editor_state", EditorState.class,
                new Wire.Codec<>((buf, p) -> buf.writeBoolean(p.open),
                        buf -> new EditorState(buf.readBoolean())),
                new EditorState(true),
                (player, p) -> ServerNet.editorState(player, p.open));
    }

    // ---------------------------------------------------------------------
    // Console output and debugging.
    // ---------------------------------------------------------------------

    /** Server → client: text the program wrote. */
    @RecordInfo({"text", "stderr"})
    public record ConsoleText(String text, boolean stderr) {
        /**
         * The longest console text.
         */
        public static final int MAX_CHARS = Short.MAX_VALUE;

        // The text goes first, through the default Wire.STRING codec, then the stderr flag.
        public static final PayloadType<ConsoleText> TYPE = PayloadType.toClient("console_text", ConsoleText.class,
                new Wire.Codec<>(
                        (buf, p) -> {
                            Wire.STRING.write(buf, p.text);
                            buf.writeBoolean(p.stderr);
                        },
                        buf -> new ConsoleText(Wire.STRING.read(buf), buf.readBoolean())),
                new ConsoleText("hello\n", false));
    }

    /** Client → server: one operation of the debug adapter. */
    @RecordInfo({"terminal", "op", "path", "line"})
    public record DebugControl(BlockPos terminal, DebugOp op, String path, int line) {
        // Encodes and decodes DebugOp; it is built once and used by both sides of this codec.
        private static final Wire.Codec<DebugOp> OP = Wire.enumeration(DebugOp.class);
        // The debug path is bounded at 256, wider than the 64 used for file names in FileOperation
        // and MirrorBackup.
        private static final Wire.Codec<String> PATH = Wire.string(256);

        public static final PayloadType<DebugControl> TYPE = PayloadType.toServer("debug_control", DebugControl.class,
                new Wire.Codec<>(
                        (buf, p) -> {
                            Wire.BLOCK_POS.write(buf, p.terminal);
                            OP.write(buf, p.op);
                            PATH.write(buf, p.path);
                            Wire.VAR_INT.write(buf, p.line);
                        },
                        buf -> new DebugControl(Wire.BLOCK_POS.read(buf), OP.read(buf), PATH.read(buf), Wire.VAR_INT.read(buf))),
                new DebugControl(new BlockPos(1, 2, 3), DebugOp.BREAKPOINT_TOGGLE, "main.c", 4),
                (player, p) -> ServerNet.onTerminal(player, p.terminal,
                        terminal -> ServerNet.debugControl(player, terminal, p.op, p.path, p.line)));
    }

    /** Server → client: the inspection of the last run. */
    @RecordInfo({"data"})
    public record BlackBox(BlackBoxData data) {
        // NAME (128) bounds every name-like string in the black box: variable names and type
        // spellings, pointer target names and functions, frame and call functions, and the
        // top-level code.
        private static final Wire.Codec<String> NAME = Wire.string(128);

        /** Where a pointer variable points. */
        private static final Wire.Codec<PointerTarget> TARGET = new Wire.Codec<>(
                (buf, t) -> {
                    // Target fields go as kind, name, function, index, offset. The reader builds
                    // the PointerTarget from them in that order.
                    Wire.enumeration(PointerTarget.Kind.class).write(buf, t.kind());
                    NAME.write(buf, t.name());
                    NAME.write(buf, t.function());
                    Wire.VAR_INT.write(buf, t.index());
                    Wire.VAR_INT.write(buf, t.offset());
                },
                buf -> new PointerTarget(
                        Wire.enumeration(PointerTarget.Kind.class).read(buf),
                        NAME.read(buf),
                        NAME.read(buf),
                        Wire.VAR_INT.read(buf),
                        Wire.VAR_INT.read(buf)));

        /** The raw bytes of one variable's value. */
        private static final Wire.Codec<byte[]> VALUE = Wire.bytes(256);

        /** A single variable with its name, type, value and pointer target. */
        private static final Wire.Codec<BlackBoxData.Variable> VARIABLE = new Wire.Codec<>(
                (buf, v) -> {
                    // Variable fields go as name, type spelling, value bytes, truncated,
                    // uninitialised, target. The reader rebuilds the variable through the
                    // six-argument Variable.of in the same order.
                    NAME.write(buf, v.name());
                    NAME.write(buf, v.typeSpelling());
                    // The value travels as the byte array from toArray, bounded at 256 bytes.
                    VALUE.write(buf, v.toArray());
                    buf.writeBoolean(v.truncated());
                    buf.writeBoolean(v.uninitialised());
                    TARGET.write(buf, v.target());
                },
                buf -> BlackBoxData.Variable.of(
                        NAME.read(buf),
                        NAME.read(buf),
                        VALUE.read(buf),
                        buf.readBoolean(),
                        buf.readBoolean(),
                        TARGET.read(buf)));

        // Up to 64 variables per list. The same codec serves each frame's locals and the globals.
        private static final Wire.Codec<List<BlackBoxData.Variable>> VARIABLES =
                Wire.list(VARIABLE, 64);

        // Frame fields go as function, sourceId, line, then the locals list.
        private static final Wire.Codec<BlackBoxData.Frame> FRAME = new Wire.Codec<>(
                (buf, f) -> {
                    NAME.write(buf, f.function());
                    Wire.VAR_INT.write(buf, f.sourceId());
                    Wire.VAR_INT.write(buf, f.line());
                    VARIABLES.write(buf, f.locals());
                },
                buf -> new BlackBoxData.Frame(
                        NAME.read(buf),
                        Wire.VAR_INT.read(buf),
                        Wire.VAR_INT.read(buf),
                        VARIABLES.read(buf)));

        // A call is a function name and a count.
        private static final Wire.Codec<BlackBoxData.Call> CALL = new Wire.Codec<>(
                (buf, c) -> {
                    NAME.write(buf, c.function());
                    Wire.VAR_INT.write(buf, c.count());
                },
                buf -> new BlackBoxData.Call(
                        NAME.read(buf),
                        Wire.VAR_INT.read(buf)));

        // Cycles and memory peak go as VAR_LONG, then up to 64 calls. The call list codec is
        // rebuilt on each call with the same bound on both sides.
        private static final Wire.Codec<BlackBoxData.Counters> COUNTERS = new Wire.Codec<>(
                (buf, c) -> {
                    Wire.VAR_LONG.write(buf, c.cycles());
                    Wire.VAR_LONG.write(buf, c.memoryPeakBytes());
                    Wire.list(CALL, 64).write(buf, c.calls());
                },
                buf -> new BlackBoxData.Counters(
                        Wire.VAR_LONG.read(buf),
                        Wire.VAR_LONG.read(buf),
                        Wire.list(CALL, 64).read(buf)));

        // A trace line is sourceId, line and depth, followed by the restorable flag.
        private static final Wire.Codec<BlackBoxData.Line> LINE = new Wire.Codec<>(
                (buf, l) -> {
                    Wire.VAR_INT.write(buf, l.sourceId());
                    Wire.VAR_INT.write(buf, l.line());
                    Wire.VAR_INT.write(buf, l.depth());
                    buf.writeBoolean(l.restorable());
                },
                buf -> new BlackBoxData.Line(
                        Wire.VAR_INT.read(buf),
                        Wire.VAR_INT.read(buf),
                        Wire.VAR_INT.read(buf),
                        buf.readBoolean()));

        // A breakpoint is a pair of VAR_INTs, sourceId then line.
        private static final Wire.Codec<BlackBoxData.Breakpoint> BREAKPOINT = new Wire.Codec<>(
                (buf, b) -> {
                    Wire.VAR_INT.write(buf, b.sourceId());
                    Wire.VAR_INT.write(buf, b.line());
                },
                buf -> new BlackBoxData.Breakpoint(
                        Wire.VAR_INT.read(buf),
                        Wire.VAR_INT.read(buf)));

        // A loop span is four VAR_INTs: sourceId, from, to, ticks. Here ticks is a VAR_INT,
        // whereas the mission report carries its ticks as VAR_LONG.
        private static final Wire.Codec<BlackBoxData.LoopSpan> LOOP = new Wire.Codec<>(
                (buf, l) -> {
                    Wire.VAR_INT.write(buf, l.sourceId());
                    Wire.VAR_INT.write(buf, l.from());
                    Wire.VAR_INT.write(buf, l.to());
                    Wire.VAR_INT.write(buf, l.ticks());
                },
                buf -> new BlackBoxData.LoopSpan(
                        Wire.VAR_INT.read(buf),
                        Wire.VAR_INT.read(buf),
                        Wire.VAR_INT.read(buf),
                        Wire.VAR_INT.read(buf)));

        // Encodes the cause through Wire.enumeration; it is built once for both directions.
        private static final Wire.Codec<BlackBoxData.Cause> CAUSE = Wire.enumeration(BlackBoxData.Cause.class);
        // The detail text may be up to 2048 long, more than any other string in the black box
        // except those inside lists.
        private static final Wire.Codec<String> DETAIL = Wire.string(2048);

        // Up to 16 source names, each up to 256 long.
        private static final Wire.Codec<List<String>> SOURCES =
                Wire.list(Wire.string(256), 16);

        // At most 32 frames per black box.
        private static final Wire.Codec<List<BlackBoxData.Frame>> FRAMES =
                Wire.list(FRAME, 32);

        // At most 256 trace lines.
        private static final Wire.Codec<List<BlackBoxData.Line>> TRACE =
                Wire.list(LINE, 256);

        // At most 64 breakpoints.
        private static final Wire.Codec<List<BlackBoxData.Breakpoint>> BREAKPOINTS =
                Wire.list(BREAKPOINT, 64);

        // The black box has fourteen fields: cause, code, detail, sources, sourceId, line, frames,
        // globals, counters, trace, viewIndex, breakpoints, loop, slow. The reader passes them to
        // the BlackBoxData constructor in the same order. Because sourceId, line and viewIndex are
        // all bare VAR_INTs, misordering them would decode without error but swap their values.
        private static final Wire.Codec<BlackBoxData> DATA = new Wire.Codec<>(
                (buf, d) -> {
                    CAUSE.write(buf, d.cause());
                    NAME.write(buf, d.code());
                    DETAIL.write(buf, d.detail());
                    SOURCES.write(buf, d.sources());
                    Wire.VAR_INT.write(buf, d.sourceId());
                    Wire.VAR_INT.write(buf, d.line());
                    FRAMES.write(buf, d.frames());
                    VARIABLES.write(buf, d.globals());
                    COUNTERS.write(buf, d.counters());
                    TRACE.write(buf, d.trace());
                    Wire.VAR_INT.write(buf, d.viewIndex());
                    BREAKPOINTS.write(buf, d.breakpoints());
                    // The loop is written through LOOP as one span on every packet.
                    LOOP.write(buf, d.loop());
                    buf.writeBoolean(d.slow());
                },
                buf -> new BlackBoxData(
                        CAUSE.read(buf),
                        NAME.read(buf),
                        DETAIL.read(buf),
                        SOURCES.read(buf),
                        Wire.VAR_INT.read(buf),
                        Wire.VAR_INT.read(buf),
                        FRAMES.read(buf),
                        VARIABLES.read(buf),
                        COUNTERS.read(buf),
                        TRACE.read(buf),
                        Wire.VAR_INT.read(buf),
                        BREAKPOINTS.read(buf),
                        LOOP.read(buf),
                        buf.readBoolean()));

        // The payload only wraps one BlackBoxData, so its codec delegates entirely to DATA.
        public static final PayloadType<BlackBox> TYPE = PayloadType.toClient("black_box", BlackBox.class,
                new Wire.Codec<>((buf, p) -> DATA.write(buf, p.data),
                        buf -> new BlackBox(DATA.read(buf))),
                new BlackBox(sample()));

        private static BlackBoxData sample() {
            // Uses the five-argument Variable.of, without a target, unlike the six-argument form
            // the decoder calls.
            final var global = BlackBoxData.Variable.of(
                    "total", "int", new byte[] {}, false, false);
            // A heap target with an empty name, in function main, at index 1 and offset 8.
            final var heap = new PointerTarget(PointerTarget.Kind.HEAP, "", "main", 1, 8);
            final var pointer = BlackBoxData.Variable.of(
                    "next", "int *", new byte[] {}, false, false, heap);

            return new BlackBoxData(
                    BlackBoxData.Cause.BREAKPOINT, "", "stopped at a breakpoint",
                    listOf("main.c", "util.h"),
                    0, 5,
                    listOf(new BlackBoxData.Frame("main", 0, 5, listOf(global)),
                           new BlackBoxData.Frame("helper", 1, 2, listOf(pointer))),
                    listOf(global),
                    new BlackBoxData.Counters(900, 4096, listOf(new BlackBoxData.Call("main", 1))),
                    listOf(new BlackBoxData.Line(0, 4, 1, true),
                           new BlackBoxData.Line(0, 5, 1, false)),
                    1,
                    listOf(new BlackBoxData.Breakpoint(0, 5)),
                    new BlackBoxData.LoopSpan(0, 3, 6, 120),
                    true);
        }
    }

    /** Client → server: the client's language code. */
    @RecordInfo("code")
    public record LanguageReport(String code) {
        /**
         * Language codes are bounded at 16.
         */
        private static final Wire.Codec<String> CODE = Wire.string(16);

        /**
         * The example carries an empty code. The handler passes the code to ClientLocale.reported
         * with the player.
         */
        public static final PayloadType<LanguageReport> TYPE = PayloadType.toServer("language", LanguageReport.class,
                new Wire.Codec<>((buf, p) -> CODE.write(buf, p.code),
                        buf -> new LanguageReport(CODE.read(buf))),
                new LanguageReport(""),
                (player, payload) -> ClientLocale.reported(player, payload.code));
    }

    // ---------------------------------------------------------------------
    // The table, and its order.
    // ---------------------------------------------------------------------

    /**
     * Every packet we exchange, in table order.
     */
    public static final List<PayloadType<?>> ALL = table();

    /**
     * The order here is the order of ALL, so inserting a descriptor in the middle shifts the index
     * of every descriptor after it. ALL holds 25 descriptors, or 26 when the language report is
     * added.
     */
    private static List<PayloadType<?>> table() {
        List<PayloadType<?>> out = new ArrayList<>(listOf(
                OpenEditor.TYPE,
                SaveFile.TYPE,
                CompileRequest.TYPE,
                RunControl.TYPE,
                TerminalInput.TYPE,
                FileOperation.TYPE,
                FileChanged.TYPE,
                FileRemoved.TYPE,
                Diagnostics.TYPE,
                MissionReport.TYPE,
                RevealHint.TYPE,
                ProgressSync.TYPE,
                QuestSync.TYPE,
                LibrarySync.TYPE,
                OpenSkillTree.TYPE,
                OpenBoard.TYPE,
                OpenBoardRequest.TYPE,
                HubOpened.TYPE,
                CodexRead.TYPE,
                StartMission.TYPE,
                MirrorBackup.TYPE,
                EditorState.TYPE,
                ConsoleText.TYPE,
                DebugControl.TYPE,
                BlackBox.TYPE));

        /* The language report is registered last, and only when the locale needs one. */
        if (ClientLocale.needsReport()) {
            // Appended after BlackBox, so whether or not it is present, the indices of the other
            // 25 descriptors stay the same.
            out.add(LanguageReport.TYPE);
        }

        // out is an ArrayList only so that the optional entry can be added; the result passes
        // through listCopyOf before becoming ALL.
        return listCopyOf(out);
    }

    /**
     * Declared after ALL, so ALL is already filled when this index is built during class
     * initialisation; placed above ALL, it would stream a null list.
     */
    private static final Map<Class<?>, PayloadType<?>> BY_KIND = ALL.stream()
            .collect(toUnmodifiableMap(PayloadType::kind, t -> t));

    /**
     * The descriptor that carries this payload.
     *
     * <p>Throws {@link IllegalArgumentException} for a payload class that has no
     * descriptor.</p>
     */
    public static PayloadType<?> of(Object payload) {
        // Lookup is by the exact runtime class of the payload. A null payload fails here with a
        // NullPointerException from getClass. When the language report was not registered, a
        // LanguageReport has no entry and reaches the throw below.
        final var type = BY_KIND.get(payload.getClass());
        if (type == null) {
            // The exception message is the payload's fully qualified class name.
            throw new IllegalArgumentException(payload.getClass().getName());
        }
        return type;
    }

    // ---------------------------------------------------------------------
    // The identifier sets that travel whole.
    // ---------------------------------------------------------------------

    /** A whole list of identifiers, bounded in count and length. */
    static final Wire.Codec<List<String>> IDS = Wire.list(Wire.string(QuestSync.MAX_ID), MAX_ENTRIES);

}
