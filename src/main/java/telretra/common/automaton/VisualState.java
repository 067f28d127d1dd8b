/*
 * Maps an automaton's state and pending world command to one display state, and turns display
 * states to and from one byte for syncing. The byte is the ordinal, so reordering or inserting
 * constants changes what ids already sent mean.
 */
package telretra.common.automaton;

import org.jspecify.annotations.Nullable;

import telretra.content.runtime.AutomatonState;
import telretra.content.world.WorldCommand;

/**
 * What a miner shows of its machine: its face, pose and the editor's state line. The server
 * derives it from the automaton and syncs it to clients by {@link #id()}.
 */
public enum VisualState {
    IDLE,
    COMPILING,
    COMPILE_ERROR,
    RUNNING,
    DIGGING,
    WORKING,
    THROTTLED,
    PAUSED,
    FAULTED,
    OVERHEATED,
    EMERGENCY_STOP;

    /**
     * Cached once, since values() makes a new array on every call.
     */
    private static final VisualState[] VALUES = values();

    /** The synced form. */
    public byte id() {
        return (byte) ordinal();
    }

    /** The state of a synced id; an id this build does not know shows as idle. */
    public static VisualState of(byte id) {
        // With 11 constants the known ids are 0 to 10; a negative byte or 11 and above shows as
        // IDLE.
        return id >= 0 && id < VALUES.length ? VALUES[id] : IDLE;
    }

    /** The state of an automaton that is not throttled. */
    public static VisualState of(AutomatonState state, @Nullable WorldCommand pending) {
        return of(state, pending, false);
    }

    /**
     * The state of an automaton: a fault, an overheat or a halt win; then the world action it
     * waits on, a dig or any other work; then a throttled run; otherwise it runs.
     */
    public static VisualState of(AutomatonState state, @Nullable WorldCommand pending, boolean throttled) {
        // Checks run in priority order: a FAULTED automaton with a pending dig shows FAULTED, and
        // HALTED shows IDLE even with a command pending.
        if (state == AutomatonState.FAULTED) {
            return FAULTED;
        }
        if (state == AutomatonState.OVERHEATED) {
            return OVERHEATED;
        }
        if (state == AutomatonState.HALTED) {
            return IDLE;
        }
        if (pending instanceof WorldCommand.DigBlock) {
            return DIGGING;
        }
        // A BLOCKED automaton with no pending command also shows WORKING.
        if (pending != null || state == AutomatonState.BLOCKED) {
            return WORKING;
        }
        // Only a state that reached this point can show THROTTLED.
        return throttled ? THROTTLED : RUNNING;
    }
}
