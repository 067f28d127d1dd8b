package telretra.content.runtime;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.content.world.Region;
import telretra.content.world.WorldCommand;

/** One entity's runtime state: the execution unit plus scheduling/blocking bookkeeping. */
public final class Automaton {
    public static final int THROTTLE_TICKS = 3;
    private final long sequence;
    private final long entityId;
    private final AutomatonModel model;
    private final ExecutionUnit unit;

    private AutomatonState state = AutomatonState.RUNNABLE;
    private @Nullable PendingAction pending;
    private long totalCycles;
    private long ticksRun;
    private long cyclesWithoutProgress; // budget cycles spent since the last progress
    private int saturatedTicks; // consecutive ticks that ended still Running
    private long lastSliceCycles; // cycles used in the most recent slice
    private @Nullable String faultCode;
    private int exitCode;
    private boolean paused;
    private boolean stepRequested;
    private @Nullable Region bounds; // null = unbounded

    Automaton(long sequence, long entityId, AutomatonModel model, ExecutionUnit unit) {
        this.sequence = sequence;
        this.entityId = entityId;
        this.model = model;
        this.unit = unit;
        // The total starts from cycles the unit has already used, so it covers more than the
        // slices recorded here.
        this.totalCycles = unit.cycles();
    }

    public long sequence() { return sequence; }

    public long entityId() { return entityId; }

    public AutomatonModel model() { return model; }

    public AutomatonState state() { return state; }

    public long totalCycles() { return totalCycles; }

    /** Peak memory used by the execution unit, in bytes. */
    public long memoryPeakBytes() { return unit.peakMemoryBytes(); }

    public long ticksRun() { return ticksRun; }

    /** How many consecutive ticks ended with the program still running. */
    public int saturatedTicks() { return saturatedTicks; }

    /** CPU cycles used in the most recent slice. */
    public long lastSliceCycles() { return lastSliceCycles; }

    /** Whether enough consecutive ticks saturated for the automaton to count as throttled. */
    public boolean throttled() { return saturatedTicks >= THROTTLE_TICKS; }

    public Optional<PendingAction> pendingAction() { return Optional.ofNullable(pending); }

    /** Whether the execution unit is waiting for input. */
    public boolean awaitingInput() { return unit.awaitingInput(); }

    public Optional<String> faultCode() { return Optional.ofNullable(faultCode); }

    public int exitCode() { return exitCode; }

    public boolean paused() { return paused; }

    /** Pauses ({@code true}) or resumes the automaton. */
    public void setPaused(boolean paused) { this.paused = paused; }

    public Optional<Region> bounds() { return Optional.ofNullable(bounds); }

    /** Confines the automaton to {@code bounds} ({@code null} removes the limit). */
    public void setBounds(@Nullable Region bounds) { this.bounds = bounds; }

    /** Requests a single step: the next dispatch runs even while paused. */
    public void requestStep() { stepRequested = true; }

    /** Whether the scheduler should dispatch the program this tick: runnable, and not paused unless a
     * {@linkplain #requestStep() single step} is pending. */
    public boolean isDispatchable() { return state.isRunnable() && (!paused || stepRequested); }

    ExecutionUnit unit() { return unit; }

    /** Consumes a pending single-step request, returning whether this tick runs on it. */
    boolean takeStep() {
        // Reading and clearing together means one request allows exactly one dispatch.
        boolean step = stepRequested;
        stepRequested = false;
        return step;
    }

    /** Folds the outcome of one execution slice into scheduling state and the watchdog.
     * @param stepped whether this slice ran on an explicit single step (not counted as saturated or idle). */
    void recordSlice(ExecutionStatus status, long budget, int watchdogTicks, boolean stepped) {
        totalCycles += status.cyclesUsed();
        ticksRun++;
        lastSliceCycles = status.cyclesUsed();
        // A slice that ends still Running counts as saturated, unless it was a single step
        saturatedTicks = status instanceof ExecutionStatus.Running && !stepped ? saturatedTicks + 1 : 0;
        switch (status) {
            case ExecutionStatus.Running running -> {
                if (running.progressed()) {
                    cyclesWithoutProgress = 0;
                } else if (!stepped) {
                    // This adds the whole budget, not the cycles actually used. Single steps never
                    // feed the watchdog.
                    cyclesWithoutProgress += budget;
                }
                // The watchdog trips once unproductive budget reaches watchdogTicks full ticks of
                // cycles, e.g. 4 ticks at 10000 cycles per tick gives 40000. A watchdogTicks of 0
                // or less disables it.
                if (watchdogTicks > 0 && cyclesWithoutProgress >= watchdogTicks * model.hardware().cpu().cyclesPerTick()) {
                    state = AutomatonState.OVERHEATED;
                    unit.overheated(watchdogTicks);
                }
            }
            case ExecutionStatus.Blocked blocked -> {
                // Blocking on an action counts as progress and resets the watchdog.
                cyclesWithoutProgress = 0;
                // The countdown starts at the full duration, and durationTicks keeps the original
                // length.
                pending = new PendingAction(blocked.action(), blocked.durationTicks(), blocked.durationTicks());
                state = AutomatonState.BLOCKED;
            }
            case ExecutionStatus.Halted halted -> {
                exitCode = halted.exitCode();
                state = AutomatonState.HALTED;
            }
            case ExecutionStatus.Faulted faulted -> {
                faultCode = faulted.code();
                state = AutomatonState.FAULTED;
            }
        }
    }

    /** Counts down the pending action; returns its command once it has run its last tick. */
    Optional<WorldCommand> advancePendingAction() {
        PendingAction current = pending;
        if (current == null) {
            return Optional.empty();
        }
        PendingAction next = current.tick();
        // A pending action made with durationTicks 3 yields its command on the third call. A
        // duration of 0 or less yields it on the first call.
        if (next.remainingTicks() > 0) {
            pending = next;
            return Optional.empty();
        }
        // Pending is cleared here, but the state stays BLOCKED until completePendingAction
        // delivers the result.
        pending = null;
        return Optional.of(current.command());
    }

    void completePendingAction(ExecutionUnit.ActionResult result) {
        unit.complete(result);
        // The automaton becomes runnable again whatever its state was before.
        state = AutomatonState.RUNNABLE;
    }

    void fault(String code) {
        faultCode = code;
        // Dropping the pending action means a later advancePendingAction yields no command for a
        // faulted automaton.
        pending = null;
        state = AutomatonState.FAULTED;
    }

    public record PendingAction(WorldCommand command, int remainingTicks, int durationTicks) {
        PendingAction tick() {
            return new PendingAction(command, remainingTicks - 1, durationTicks);
        }
    }
}
