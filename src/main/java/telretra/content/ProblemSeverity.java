/*
 * Declaration order runs from mildest to most severe, so enum comparison ranks problems; rejects
 * is the single test that blocks content.
 */
package telretra.content;

/**
 * How severe a {@link ContentProblem} is, from the mildest to the most severe; only an error
 * rejects the content.
 */
public enum ProblemSeverity {
    NOTE,
    WARNING,
    ERROR;

    /** Whether a problem of this severity rejects the content. */
    public boolean rejects() {
        return this == ERROR;
    }
}
