/*
 * Appends play-session events to a JSON-lines file. A single running instance sits in the volatile
 * global field, and start and stop swap it under the class lock. Every event method builds a
 * JsonObject through line, adds its own fields and hands it to write, which checks the size limit,
 * rotates the file when needed and flushes each line. The OFF instance has no writer, so events
 * sent before start, after stop or after a failed start are dropped. Writes lock on the instance,
 * so lines from several threads never interleave.
 */
package telretra.common.playtest;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.debug.DebugOp;
import telretra.content.ContentId;
import telretra.content.objective.MissionReport;

/**
 * The playtest log: one JSON object per line for each event of a play session, appended to the
 * file {@code playtest.log.path} names. Every line holds the wall-clock time, the level tick, the
 * event name and the player; mission events also hold the mission id.
 *
 * <p>When {@code playtest.log.max_bytes} is above 0 and a line would take the file past it, the
 * file is moved to {@code <name>.1} (replacing an older one) and a new file is started. Until
 * {@link #start} and after {@link #stop}, events are dropped.
 */
public final class PlaytestLog {

    /** The log that drops every event. */
    private static final PlaytestLog OFF = new PlaytestLog(null, 0L, null, 0L);

    /**
     * Volatile so event threads see a new log right after start or stop without taking the class
     * lock.
     */
    private static volatile PlaytestLog global = OFF;

    private final @Nullable Path file;
    private final long maxBytes;
    private @Nullable Writer out;
    /**
     * Bytes in the current file, starting from its size on disk so that appended lines count
     * toward rotation.
     */
    private long size;

    private PlaytestLog(@Nullable Path file, long maxBytes, @Nullable Writer out, long size) {
        this.file = file;
        this.maxBytes = maxBytes;
        this.out = out;
        this.size = size;
    }

    /**
     * Starts logging to {@code file}, appending to what it holds, and rotating at
     * {@code maxBytes} (0: never). A log already running is stopped first; a file that cannot be
     * opened leaves the log off.
     */
    public static synchronized void start(Path file, long maxBytes) {
        // Stopping first closes any earlier writer and leaves OFF in place, so a failure below
        // keeps the log off rather than on the old file.
        stop();
        try {
            // toAbsolutePath gives a bare relative name a parent, so its folder can be created.
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Starting from the existing length means a file already near the limit rotates on its
            // first new line.
            long size = Files.exists(file) ? Files.size(file) : 0L;
            global = new PlaytestLog(file, maxBytes, open(file), size);
            TelretraMod.LOGGER.info("Playtest log at {}", file);
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("Playtest log off: cannot open {}: {}", file, e.getMessage());
        }
    }

    /** Closes the running log; events are dropped from now on. */
    public static synchronized void stop() {
        PlaytestLog log = global;
        // Swapped before closing, so events that arrive meanwhile go to OFF; a caller still
        // holding the old instance finds its writer null and drops them.
        global = OFF;
        log.close();
    }

    /** The running log, or one that drops every event. */
    public static PlaytestLog global() {
        return global;
    }

    private static Writer open(Path file) throws IOException {
        // CREATE with APPEND keeps the lines of earlier sessions instead of truncating them.
        return Files.newBufferedWriter(file, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.APPEND, StandardOpenOption.WRITE);
    }

    // ---- events ----

    /** A free-play event: an automaton placed, redeployed or stored, hardware, a beacon. */
    public void sandbox(long tick, UUID player, String action) {
        JsonObject line = line(tick, player, null, "sandbox");
        line.addProperty("action", action);
        write(line);
    }

    /** A debugger command a controllable miner received. */
    public void debug(long tick, UUID player, @Nullable ContentId mission, DebugOp op) {
        JsonObject line = line(tick, player, mission, "debug");
        // Locale.ROOT keeps the name stable under any default locale; for example STEP_INTO
        // becomes step_into.
        line.addProperty("op", op.name().toLowerCase(java.util.Locale.ROOT));
        write(line);
    }

    /** The first hub opening of a player this session. */
    public void hubOpened(long tick, UUID player) {
        write(line(tick, player, null, "hub_opened"));
    }

    /** A quest completed. */
    public void questCompleted(long tick, UUID player, ContentId quest) {
        JsonObject line = line(tick, player, null, "quest_completed");
        line.addProperty("quest", quest.toString());
        write(line);
    }

    /**
     * A first-run step (joined, profile, workshop, mission_opened, first_report), with its own
     * fields.
     */
    public void firstRun(long tick, UUID player, @Nullable ContentId mission, String step,
                         Map<String, ?> fields) {
        JsonObject line = line(tick, player, mission, "first_run");
        line.addProperty("step", step);
        // Each value goes through put, so numbers and booleans stay JSON types and anything else
        // becomes a string.
        fields.forEach((name, value) -> put(line, name, value));
        write(line);
    }

    /** A mission program compiled, with the codes of its diagnostics. */
    public void compiled(long tick, UUID player, ContentId mission, boolean success, List<String> codes) {
        JsonObject line = line(tick, player, mission, "compiled");
        line.addProperty("success", success);
        JsonArray array = new JsonArray();
        codes.forEach(array::add);
        line.add("codes", array);
        write(line);
    }

    /** A mission run started. */
    public void runStarted(long tick, UUID player, ContentId mission, int sourceLines) {
        JsonObject line = line(tick, player, mission, "run_started");
        line.addProperty("source_lines", sourceLines);
        write(line);
    }

    /** A mission run stopped before its verdict. */
    public void stopped(long tick, UUID player, ContentId mission) {
        write(line(tick, player, mission, "stopped"));
    }

    /** A safety violation in a mission: a forbidden or protected region, or leaving the area. */
    public void violation(long tick, UUID player, ContentId mission, String region) {
        JsonObject line = line(tick, player, mission, "violation");
        line.addProperty("region", region);
        write(line);
    }

    /** The final verdict of a mission run, with the fault code of a faulted program. */
    public void report(long tick, UUID player, ContentId mission, MissionReport report,
                       @Nullable String fault) {
        JsonObject line = line(tick, player, mission, "report");
        line.addProperty("succeeded", report.succeeded());
        line.addProperty("cycles", report.statistics().cycles());
        line.addProperty("ticks", report.statistics().ticks());
        line.addProperty("source_lines", report.statistics().sourceLines());
        JsonArray stars = new JsonArray();
        report.starsEarned().forEach(stars::add);
        line.add("stars", stars);
        if (fault != null) {
            line.addProperty("fault", fault);
        }
        write(line);
    }

    /** A hint revealed, by its index. */
    public void hint(long tick, UUID player, ContentId mission, int index) {
        JsonObject line = line(tick, player, mission, "hint");
        line.addProperty("index", index);
        write(line);
    }

    /** A mission's arena was built and its player placed on the pad. */
    public void opened(long tick, UUID player, ContentId mission) {
        write(line(tick, player, mission, "opened"));
    }

    // ---- writing ----

    private static JsonObject line(long tick, UUID player, @Nullable ContentId mission, String event) {
        JsonObject line = new JsonObject();
        // Instant.toString gives ISO-8601 in UTC, so the time reads the same whatever the
        // machine's zone.
        line.addProperty("time", Instant.now().toString());
        line.addProperty("tick", tick);
        line.addProperty("event", event);
        line.addProperty("player", player.toString());
        if (mission != null) {
            line.addProperty("mission", mission.toString());
        }
        return line;
    }

    private static void put(JsonObject line, String name, @Nullable Object value) {
        if (value instanceof Number number) {
            line.addProperty(name, number);
        } else if (value instanceof Boolean flag) {
            line.addProperty(name, flag);
        } else {
            // A null value, or any other object, becomes its String.valueOf text, so null is
            // logged as the string "null".
            line.addProperty(name, String.valueOf(value));
        }
    }

    /** Appends one line, rotating first when it would take the file past the limit. */
    private synchronized void write(JsonObject line) {
        Writer writer = out;
        // OFF and a closed log have no writer and stop here.
        if (writer == null || file == null) {
            return;
        }
        // JsonObject.toString prints compact JSON with no line breaks, so each event is exactly
        // one line.
        String text = line + "\n";
        // Measured in UTF-8 bytes, the file's encoding, not in chars.
        long bytes = text.getBytes(StandardCharsets.UTF_8).length;
        try {
            // The size > 0 test lets a line bigger than the whole limit into an empty file instead
            // of rotating before every write. For example, with a 1000-byte limit, 950 bytes
            // written and an 80-byte line, 1030 passes the limit, so the file becomes <name>.1 and
            // the line starts the new file at size 80.
            if (maxBytes > 0 && size > 0 && size + bytes > maxBytes) {
                writer.close();
                // REPLACE_EXISTING drops the previous .1 file, so at most two files are kept.
                Files.move(file, file.resolveSibling(file.getFileName() + ".1"),
                        StandardCopyOption.REPLACE_EXISTING);
                writer = open(file);
                out = writer;
                size = 0;
            }
            writer.write(text);
            // Flushed per line, so a crash loses no event.
            writer.flush();
            // Counted only after a successful write; a failed write is logged and leaves size as
            // it was.
            size += bytes;
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("Playtest log: cannot write {}: {}", file, e.getMessage());
        }
    }

    private synchronized void close() {
        Writer writer = out;
        // Cleared before closing so any later write on this instance returns at once.
        out = null;
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("Playtest log: cannot close {}: {}", file, e.getMessage());
        }
    }
}
