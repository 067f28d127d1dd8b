/*
 * Immutable report of one mission run for the report screen. The compact constructor copies the
 * four lists into unmodifiable ones, so a caller that changes its lists later does not change the
 * report. The nested records group the head, measures, stars, tests and hints. reasonKey builds
 * the message key used for an anti-solution line that has a reason instead of an explanation.
 */
package telretra.common.mission;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The graded report of a mission run, as the report screen shows it: built by
 * {@link MissionSession#reportData} for the owner and carried to the client by the
 * {@code mission_report} payload.
 *
 * @param terminal  the mission terminal's packed block position
 * @param antis     one line per anti-solution: its explanation, or its reason key
 * @param unlocks   the display names of what the run unlocked (success only)
 * @param reference the reference source, empty unless the run succeeded
 * @param codex     the codex entry the verdict opens, {@code null} when there is none
 */
public record ReportData(
        long terminal,
        Head head,
        Numbers numbers,
        List<StarRow> stars,
        List<TestRow> tests,
        List<String> antis,
        Hints hints,
        List<String> unlocks,
        String reference,
        @Nullable String codex
) {
    /** The prefix of the anti-solution reason keys. */
    private static final String REASON_PREFIX = "ui.telretra.report.reason.";

    /**
     * Copying first means the accessors always return unmodifiable lists.
     */
    public ReportData {
        // List.copyOf throws on a null list or a null element, so every row and line is present.
        stars = List.copyOf(stars);
        tests = List.copyOf(tests);
        antis = List.copyOf(antis);
        unlocks = List.copyOf(unlocks);
    }

    /** The report key of an anti-solution reason, by its JSON name. */
    public static String reasonKey(String reason) {
        // The JSON name is appended unchanged, for example "x" gives
        // "ui.telretra.report.reason.x".
        return REASON_PREFIX + reason;
    }

    /** How the run ended; {@code RUNNING} for a run stopped before its verdict. */
    public enum Verdict {
        SUCCESS,
        FAILURE,
        MAX_TICKS,
        EMERGENCY_STOP,
        RUNNING
    }

    /**
     * @param region the region of an emergency stop, empty otherwise
     */
    public record Head(String missionId, String title, Verdict verdict, String region) {
    }

    /**
     * The run's measures beside the reference's; a reference measure is {@code -1} when unknown.
     */
    public record Numbers(long cycles, long ticks, int sourceLines, long memoryPeakBytes,
                          long refCycles, long refTicks) {
    }

    /** One star: its id, its condition as written, and whether the run earned it. */
    public record StarRow(String id, String condition, boolean earned) {
    }

    /** One variant or function test case. */
    public record TestRow(String id, boolean hidden, boolean succeeded) {
    }

    /**
     * @param used    hints revealed so far
     * @param count   hints the mission has
     * @param offered whether the report offers the next hint
     */
    public record Hints(int used, int count, boolean offered) {
    }
}
