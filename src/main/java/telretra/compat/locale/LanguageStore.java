/*
 * Remembers one locale string per viewer id, readable and replaceable from any thread through a
 * concurrent map. A viewer with nothing stored reads as an empty Optional.
 */
package telretra.compat.locale;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The locale each viewer last reported, keyed by the viewer's unique id. */
final class LanguageStore {

    /**
     * ConcurrentHashMap rejects null keys and values, so set and forget need a non-null viewer,
     * and set needs a non-null locale.
     */
    private final Map<UUID, String> locales = new ConcurrentHashMap<>();

    /** The locale {@code viewer} last reported, if any. */
    Optional<String> get(UUID viewer) {
        return Optional.ofNullable(locales.get(viewer));
    }

    /** Keep {@code locale} for {@code viewer}, replacing any earlier one. */
    void set(UUID viewer, String locale) {
        locales.put(viewer, locale);
    }

    /** Drop whatever {@code viewer} reported. */
    void forget(UUID viewer) {
        locales.remove(viewer);
    }
}
