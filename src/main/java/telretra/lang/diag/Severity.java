/*
 * Three severity levels, of which only ERROR stops compilation; WARNING and NOTE let it continue.
 */
package telretra.lang.diag;

/**
 * How serious a {@link Diagnostic} is.
 */
public enum Severity {
    /** A fault in the program: compilation or the run stops. */
    ERROR,
    /** A likely mistake that does not stop compilation. */
    WARNING,
    /** Information only. */
    NOTE;

    /** Whether a diagnostic of this severity stops compilation. */
    public boolean stopsCompilation() {
        return this == ERROR;
    }
}
