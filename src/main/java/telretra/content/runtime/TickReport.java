/*
 * Records one tick as an immutable log of the slices that ran and the commands applied.
 */
package telretra.content.runtime;

import java.util.List;

import telretra.content.world.WorldCommand;

/**
 * What one tick did: the slice each automaton ran and every command applied, in application order.
 *
 * @param cyclesUsed the cycles of all slices together
 */
public record TickReport(long tick, List<Slice> slices, List<AppliedCommand> commands, long cyclesUsed) {

    /**
     * Copies make the report immutable and reject null elements.
     */
    public TickReport {
        slices = List.copyOf(slices);
        commands = List.copyOf(commands);
    }

    /** One automaton's slice: the budget it had, how it ended and its state afterwards. */
    public record Slice(long sequence, long entityId, long budget, ExecutionStatus status, AutomatonState state) {}

    /**
     * One applied command.
     *
     * @param pending whether it was a timed action that came due this tick
     */
    public record AppliedCommand(long sequence, WorldCommand command, boolean succeeded, boolean pending) {}
}
