/*
 * Remembers the last locale seen and compares each language code, mapped through
 * ProgramCompiler.localeOf, against it, so a caller that polls repeatedly hears of each change
 * exactly once.
 */
package telretra.editor.model;

import java.util.Optional;

import telretra.common.terminal.ProgramCompiler;
import telretra.i18n.TelretraLocale;

/** Notices when the game's language changes under an open screen. */
public final class LocaleListener {

    private TelretraLocale current;

    public LocaleListener(TelretraLocale current) {
        this.current = current;
    }

    /**
     * Reads the game's language code; answers the new locale once when it differs from the one
     * last seen, and empty otherwise.
     */
    public Optional<TelretraLocale> changed(String language) {
        TelretraLocale now = ProgramCompiler.localeOf(language);
        if (now.equals(current)) {
            return Optional.empty();
        }
        // The new locale is stored before it is returned, so the next call with the same language
        // answers empty.
        current = now;
        return Optional.of(now);
    }
}
