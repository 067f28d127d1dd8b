/*
 * Makes hint and side-step decisions from the attempt and hint counters that PlayerProgress keeps
 * for each mission. next turns the hints-used count into the index of the next hint, and offers
 * and sideStepUnlocked compare attempts against the shared threshold.
 */
package telretra.content.progression;

import java.util.OptionalInt;

import telretra.content.ContentId;

/**
 * When hints are offered and which one comes next. Hints are revealed in order, one per request,
 * up to the last; after {@value #OFFER_AFTER_ATTEMPTS} attempts at a mission a failed run offers
 * the next one, and the mission's side step opens.
 */
public final class HintPolicy {

    /** Attempts after which a failed run offers a hint and a side step opens. */
    public static final int OFFER_AFTER_ATTEMPTS = 2;

    private HintPolicy() {
    }

    /** The index of the next hint to reveal, or empty once all {@code hints} have been used. */
    public static OptionalInt next(PlayerProgress.MissionRecord record, int hints) {
        // The used count is the next index. For example, 0 used gives hint 0; 3 used with 3 hints
        // gives empty; 0 hints always gives empty.
        return record.hintsUsed() < hints ? OptionalInt.of(record.hintsUsed()) : OptionalInt.empty();
    }

    /** Whether a failed run should offer a hint: enough attempts, and a hint left to reveal. */
    public static boolean offers(PlayerProgress.MissionRecord record, int hints) {
        // For example, 2 attempts with 1 of 3 hints used gives true, while 1 attempt gives false
        // whatever the hints.
        return record.attempts() >= OFFER_AFTER_ATTEMPTS && next(record, hints).isPresent();
    }

    /** Whether the side step of {@code parent} is open: the parent is completed or being struggled with. */
    public static boolean sideStepUnlocked(PlayerProgress progress, ContentId parent) {
        // Either condition is enough: a completed parent with no recorded attempts still opens its
        // side step.
        return progress.completed(parent) || progress.of(parent).attempts() >= OFFER_AFTER_ATTEMPTS;
    }
}
