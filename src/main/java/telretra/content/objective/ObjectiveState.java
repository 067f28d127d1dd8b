/*
 * Lists the three states an objective can be in when a run is judged.
 */
package telretra.content.objective;

/** Where one objective of a run stands. */
public enum ObjectiveState {
    /** The objective is met. */
    SATISFIED,
    /** The objective is not met. */
    FAILED,
    /** The objective cannot be judged yet, such as function tests that have not run. */
    PENDING;

    /**
     * PENDING counts as not satisfied, the same as FAILED.
     */
    public boolean isSatisfied() {
        return this == SATISFIED;
    }
}
