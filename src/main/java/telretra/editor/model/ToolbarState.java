/*
 * Derives every button's state from the four record components alone, with nothing stored, so a
 * new value is built whenever the inputs change. onRun holds the central decision, and run only
 * asks whether that decision does something. pause, step and stop test whether a miner is present
 * and whether its state is in BUSY or is PAUSED.
 */
package telretra.editor.model;

import java.util.EnumSet;
import java.util.Set;

import telretra.common.automaton.VisualState;

/**
 * Which toolbar buttons are live for the linked miner's machine state, and what Run does. It
 * follows the server's run control: a paused machine resumes, a busy one is left alone, anything
 * else gets the program sent; errors in the text are shown first.
 *
 * @param state the machine state shown
 * @param present whether a miner is linked
 * @param errors whether the text holds an error diagnostic
 * @param mission whether the editor serves a mission, the only place Reset exists
 */
public record ToolbarState(VisualState state, boolean present, boolean errors, boolean mission) {

    /** The states of a machine that is running its program. */
    private static final Set<VisualState> BUSY = EnumSet.of(VisualState.COMPILING, VisualState.RUNNING,
            VisualState.DIGGING, VisualState.WORKING, VisualState.THROTTLED);

    /** What pressing Run does. */
    public enum RunAction {
        /** Moves the caret to the first error. */
        FOCUS_FIRST_ERROR,
        /** Resumes the paused machine. */
        RESUME,
        /** Saves and sends the program to be built and run. */
        SEND,
        /** Nothing: the machine is already running. */
        NONE
    }

    public static ToolbarState of(VisualState state, boolean present, boolean errors, boolean mission) {
        return new ToolbarState(state, present, errors, mission);
    }

    /** What Run does in this state. */
    public RunAction onRun() {
        // Errors outrank everything else, even a missing miner or a busy machine.
        if (errors) {
            return RunAction.FOCUS_FIRST_ERROR;
        }
        // With no linked miner the state is not consulted, and the program is always sent.
        if (!present) {
            return RunAction.SEND;
        }
        if (state == VisualState.PAUSED) {
            return RunAction.RESUME;
        }
        // Busy states give NONE, which disables Run; any state that is neither paused nor busy
        // gets the program sent.
        return BUSY.contains(state) ? RunAction.NONE : RunAction.SEND;
    }

    /** Whether Run does anything. */
    public boolean run() {
        // False only in the NONE case, which needs no errors, a linked miner and a busy state.
        return onRun() != RunAction.NONE;
    }

    /** Whether there is a running machine to pause. */
    public boolean pause() {
        return present && BUSY.contains(state);
    }

    /** Whether the machine is paused, so it can step. */
    public boolean step() {
        return present && state == VisualState.PAUSED;
    }

    /** Whether there is a running or paused machine to stop. */
    public boolean stop() {
        // Covers the union of the states that enable pause and step.
        return present && (BUSY.contains(state) || state == VisualState.PAUSED);
    }

    /** Whether Reset is offered. */
    public boolean reset() {
        return mission;
    }
}
