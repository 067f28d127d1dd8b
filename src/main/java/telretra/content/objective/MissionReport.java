/*
 * Holds the immutable verdict of one mission run, together with derived queries over it. A report
 * is first built without variant verdicts, and withVariants later produces a copy that carries
 * them. starsEarned and allVariantsSucceeded read only the stored lists and flags.
 */
package telretra.content.objective;

import java.util.List;

import telretra.content.ContentId;
import telretra.content.model.Objective;

/**
 * How one run of a mission was judged: each objective's state, the stars, the statistics it was
 * judged on, and whether the mission succeeded.
 *
 * @param succeeded every objective is satisfied, in time and without a safety violation
 * @param variants the verdict of each variant run so far
 */
public record MissionReport(
        ContentId mission,
        List<ObjectiveOutcome> objectives,
        List<StarOutcome> stars,
        RunStatistics statistics,
        boolean succeeded,
        List<VariantVerdict> variants
) {
    /**
     * Copying the lists keeps the report immutable even if the caller later changes its lists.
     * List.copyOf also throws on a null list or a null element.
     */
    public MissionReport {
        objectives = List.copyOf(objectives);
        stars = List.copyOf(stars);
        variants = List.copyOf(variants);
    }

    /** A report with no variant verdicts yet. */
    public MissionReport(ContentId mission, List<ObjectiveOutcome> objectives, List<StarOutcome> stars,
            RunStatistics statistics, boolean succeeded) {
        // With no variants, allVariantsSucceeded reduces to succeeded, because allMatch over an
        // empty stream is true.
        this(mission, objectives, stars, statistics, succeeded, List.of());
    }

    /** The same report carrying these variant verdicts in place of its own. */
    public MissionReport withVariants(List<VariantVerdict> variants) {
        // Replaces the variant list; it does not append to it. Every other component is kept as
        // is.
        return new MissionReport(mission, objectives, stars, statistics, succeeded, variants);
    }

    /** The ids of the stars earned, in mission order. */
    public List<String> starsEarned() {
        // The order follows the stars list, and a star that is not earned is dropped.
        return stars.stream().filter(StarOutcome::earned).map(StarOutcome::id).toList();
    }

    /** Whether the run succeeded and so did every variant, hidden ones included. */
    public boolean allVariantsSucceeded() {
        // For example, a succeeded run with one failed hidden variant gives false.
        return succeeded && variants.stream().allMatch(VariantVerdict::succeeded);
    }

    /**
     * The judgement of one objective.
     *
     * @param index the objective's position in the mission
     * @param detail what was measured, for the player
     */
    public record ObjectiveOutcome(int index, Objective objective, ObjectiveState state, String detail) {
    }

    /**
     * The verdict for one star, by its id.
     */
    public record StarOutcome(String id, boolean earned) {
    }

    /**
     * The verdict of one variant.
     *
     * @param succeeded the variant's run is complete, its function tests aside
     */
    public record VariantVerdict(String id, boolean hidden, boolean succeeded) {
    }
}
