package telretra.lang.preprocess;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * Immutable preprocessing baseline.
 *
 * @param predefinedMacros object-like macro seeds, whose values are installed verbatim
 * @param includeDepthLimit maximum include depth
 * @param date replacement source for {@code __DATE__}
 * @param time replacement source for {@code __TIME__}
 * @param expansionDepthLimit maximum recursive macro expansion depth
 * @param expansionTokenLimit maximum number of replacement tokens examined in one expansion
 * @param includeBudget include processing budget
 */
@RecordInfo({"predefinedMacros", "includeDepthLimit", "date", "time", "expansionDepthLimit", "expansionTokenLimit", "includeBudget"})
public final record PreprocessorOptions(Map<String, String> predefinedMacros,
                                        int includeDepthLimit,
                                        String date,
                                        String time,
                                        int expansionDepthLimit,
                                        long expansionTokenLimit,
                                        int includeBudget) {

    /** Default include-depth limit. */
    public static final int DEFAULT_INCLUDE_DEPTH_LIMIT = 200;

    /** Default replacement for {@code __DATE__}. */
    public static final String DEFAULT_DATE = "Jan  1 2000";

    /** Default replacement for {@code __TIME__}. */
    public static final String DEFAULT_TIME = "00:00:00";

    /** Default recursive expansion depth limit. */
    public static final int DEFAULT_EXPANSION_DEPTH_LIMIT = 512;

    /** Default replacement-token limit for one expansion. */
    public static final long DEFAULT_EXPANSION_TOKEN_LIMIT = 4_000_000L;

    /** Default budget for include processing. */
    public static final int DEFAULT_INCLUDE_BUDGET = 1_000;

    /** Size bound for the text of one included file. */
    public static final int INCLUDED_TEXT_BUDGET = 128 * 1024;

    /**
     * Copies the predefined-macro map and validates an explicit configuration.
     *
     * @throws IllegalArgumentException if a depth, token, or include budget is not positive
     */
    public PreprocessorOptions {
        // Every with* copy goes through this constructor, so each copy is checked again. Zero and
        // negative limits are rejected, while the date and time strings are accepted as given.
        if (includeDepthLimit <= 0 || expansionDepthLimit <= 0
                || expansionTokenLimit <= 0 || includeBudget <= 0)
            throw new IllegalArgumentException("Limits must be positive");
        // Copying into a LinkedHashMap keeps the caller's insertion order and stops later changes
        // to the caller's map from showing here. The unmodifiable wrapper stops changes through
        // the accessor.
        predefinedMacros = Collections.unmodifiableMap(new LinkedHashMap<>(predefinedMacros));
    }

    /** Creates the baseline profile. */
    public static PreprocessorOptions defaults() {
        // All defaults are positive, so the baseline passes the constructor's check.
        return new PreprocessorOptions(RuntimeCompat.mapOfVarargs(), DEFAULT_INCLUDE_DEPTH_LIMIT,
                DEFAULT_DATE, DEFAULT_TIME, DEFAULT_EXPANSION_DEPTH_LIMIT,
                DEFAULT_EXPANSION_TOKEN_LIMIT, DEFAULT_INCLUDE_BUDGET);
    }

    /**
     * Adds an object-like predefined macro.
     *
     * @param name macro name
     * @param replacement replacement source seeded into initial macro state
     * @return a copy containing the macro in insertion order
     */
    public PreprocessorOptions withPredefinedMacro(String name, String replacement) {
        // The stored map is unmodifiable, so edits go to a fresh copy. Putting an existing name
        // replaces its value but keeps its first position: with seeds A, B, adding A again still
        // gives the order A, B.
        var macros = new LinkedHashMap<>(predefinedMacros);
        macros.put(name, replacement);
        return new PreprocessorOptions(macros, includeDepthLimit, date, time,
                expansionDepthLimit, expansionTokenLimit, includeBudget);
    }

    /**
     * Applies an explicit include-depth limit.
     *
     * @param limit maximum include depth
     * @return a copy using that limit
     */
    public PreprocessorOptions withIncludeDepthLimit(int limit) {
        // A limit of zero or less makes the constructor throw IllegalArgumentException.
        return new PreprocessorOptions(predefinedMacros, limit, date, time,
                expansionDepthLimit, expansionTokenLimit, includeBudget);
    }

    /**
     * Applies expansion-depth and replacement-token limits.
     *
     * @param depthLimit maximum recursive expansion depth
     * @param tokenLimit maximum replacement tokens permitted in one expansion
     * @return a copy using both limits
     */
    public PreprocessorOptions withExpansionLimits(int depthLimit, long tokenLimit) {
        // Both limits must be positive, or the constructor throws.
        return new PreprocessorOptions(predefinedMacros, includeDepthLimit, date, time,
                depthLimit, tokenLimit, includeBudget);
    }

    /**
     * Applies sources for {@code __DATE__} and {@code __TIME__}.
     *
     * @param newDate replacement for {@code __DATE__}
     * @param newTime replacement for {@code __TIME__}
     * @return a copy using both sources
     */
    public PreprocessorOptions withDateAndTime(String newDate, String newTime) {
        return new PreprocessorOptions(predefinedMacros, includeDepthLimit, newDate, newTime,
                expansionDepthLimit, expansionTokenLimit, includeBudget);
    }
}
