/*
 * Holds the immutable measurements of one run. It is built once a run ends and gains case results
 * later through withCases. The scheduled factory fills the source, memory and console figures with
 * zeros and empty collections.
 */
package telretra.content.objective;

import java.util.List;
import java.util.Set;

/**
 * What one run measured, for {@link ObjectiveEngine} to judge: the counters of the VM and the
 * scheduler, what the compiler saw in the source, the safety violations, each bot's console and
 * the function-test cases that have run.
 *
 * @param memoryPeakBytes the highest memory use, or 0 when it was not measured
 * @param undefinedBehaviourCount how many automata faulted
 * @param usedFeatures the construct ids the program uses
 * @param consoles each bot's console output, in mission bot order
 */
public record RunStatistics(
        long cycles,
        long memoryPeakBytes,
        long ticks,
        int undefinedBehaviourCount,
        int sourceLines,
        Set<String> usedFeatures,
        List<SafetyViolation> safetyViolations,
        List<String> consoles,
        List<CaseResult> cases
) {
    /**
     * Copies make the record immutable. Set.copyOf and List.copyOf throw on null elements, so no
     * component holds nulls.
     */
    public RunStatistics {
        usedFeatures = Set.copyOf(usedFeatures);
        safetyViolations = List.copyOf(safetyViolations);
        consoles = List.copyOf(consoles);
        cases = List.copyOf(cases);
    }

    /** Statistics before any function-test case has run. */
    public RunStatistics(long cycles, long memoryPeakBytes, long ticks, int undefinedBehaviourCount,
            int sourceLines, Set<String> usedFeatures, List<SafetyViolation> safetyViolations,
            List<String> consoles) {
        // Case results start empty. withCases supplies them once the function tests have run.
        this(cycles, memoryPeakBytes, ticks, undefinedBehaviourCount, sourceLines, usedFeatures,
                safetyViolations, consoles, List.of());
    }

    /** Statistics of a run the scheduler alone measured: no source, console or memory figures. */
    public static RunStatistics scheduled(long cycles, long ticks, List<SafetyViolation> safetyViolations) {
        // undefinedBehaviourCount and sourceLines are 0 here, and usedFeatures and consoles are
        // empty, as if nothing had been measured.
        return new RunStatistics(cycles, 0L, ticks, 0, 0, Set.of(), safetyViolations, List.of());
    }

    /** The console output of the bot at this index, empty for a bot that printed nothing. */
    public String console(int bot) {
        // An index out of range gives "" instead of throwing. For example, with two consoles, bot
        // 5 or bot -1 both read as "".
        return bot >= 0 && bot < consoles.size() ? consoles.get(bot) : "";
    }

    /** The same statistics with these case results in place of the current ones. */
    public RunStatistics withCases(List<CaseResult> cases) {
        // Replaces the case list rather than adding to it.
        return new RunStatistics(cycles, memoryPeakBytes, ticks, undefinedBehaviourCount, sourceLines,
                usedFeatures, safetyViolations, consoles, cases);
    }

    /**
     * A bot broke a safety rule.
     *
     * @param tick the tick it happened on
     * @param actor the entity id of the bot
     * @param region the forbidden or protected region, or {@code "area"} for a block placed
     *         outside the arena
     */
    public record SafetyViolation(long tick, long actor, String region) {
    }

    /**
     * One function-test case that ran.
     *
     * @param objective the index of the owning function-tests objective
     * @param call the call as shown, or a numbered label for a hidden case
     * @param detail {@code "passed"}, or why the case failed
     */
    public record CaseResult(int objective, String call, boolean hidden, boolean passed, String detail) {
    }
}
