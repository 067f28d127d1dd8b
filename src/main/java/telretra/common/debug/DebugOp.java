package telretra.common.debug;

/**
 * One debugger command the editor sends for a miner's program, carried by the
 * {@code debug_control} payload by its ordinal.
 */
public enum DebugOp {
    /** Sets or clears the breakpoint on the given line. */
    BREAKPOINT_TOGGLE,
    /** Resumes a paused program. */
    CONTINUE,
    /** Runs to the next line, entering calls. */
    STEP_INTO,
    /** Runs to the next line of the same function. */
    STEP_OVER,
    /** Runs until the current function returns. */
    STEP_OUT,
    /** Turns slow mode on or off. */
    SLOW_TOGGLE,
    /** Goes back to an earlier snapshot. */
    REWIND,
    /** Goes forward to a later snapshot. */
    FORWARD,
    /** Sends a fresh black box without moving. */
    SNAPSHOT
}
