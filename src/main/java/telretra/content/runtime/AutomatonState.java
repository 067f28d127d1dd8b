/*
 * Enumerates the scheduling states of an automaton, with two queries the scheduler uses.
 */
package telretra.content.runtime;

/** Where an automaton stands in its scheduling life. */
public enum AutomatonState {
    /** Dispatched each tick. */
    RUNNABLE,
    /** Waiting for a timed world action to finish. */
    BLOCKED,
    /** The program ended. */
    HALTED,
    /** The program stopped on a fault. */
    FAULTED,
    /** Stopped by the watchdog after making no progress. */
    OVERHEATED;

    /** Whether the scheduler runs the program this tick. */
    public boolean isRunnable() {
        // BLOCKED is skipped this tick but is not terminal, so it can become runnable again.
        return this == RUNNABLE;
    }

    /** Whether the automaton can make no further progress. */
    public boolean isTerminal() {
        // Only RUNNABLE and BLOCKED are not terminal.
        return this == HALTED || this == FAULTED || this == OVERHEATED;
    }
}
