/*
 * Chooses which codex entry a report opens by itself, from the run's outcome alone.
 */
package telretra.content.progression;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.i18n.MessageKey;

/**
 * The codex entry a mission report opens by itself: after a success the first codex entry the run
 * unlocked, after a fault the entry linked to the fault's diagnostic code.
 */
public final class CodexAutoOpen {

    private CodexAutoOpen() {
    }

    /**
     * @param firstUnlocks the references the run unlocked for the first time
     * @param fault the diagnostic code of the last fault, or {@code null}
     * @param catalogue the player's catalogue, for the fault's codex link
     */
    public static Optional<ContentId> entryFor(Set<ContentReference> firstUnlocks, boolean succeeded,
            @Nullable String fault, Function<MessageKey, String> catalogue) {
        // On success the fault is ignored, even when one is given.
        if (succeeded) {
            // "First" means first in the set's iteration order. For the set that
            // ProgressionService.firstUnlocks builds, that is spelling order. The result is empty
            // when no CODEX reference was unlocked.
            return firstUnlocks.stream()
                    .filter(reference -> reference.kind() == ContentReference.Kind.CODEX)
                    .map(ContentReference::target)
                    .findFirst();
        }
        // A failed run with no fault opens nothing. Otherwise the fault's code and the catalogue
        // go to CodexLinks.
        return fault == null ? Optional.empty() : CodexLinks.entryFor(fault, catalogue);
    }
}
