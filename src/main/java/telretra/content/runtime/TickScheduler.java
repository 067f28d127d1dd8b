package telretra.content.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.world.BlockPos;
import telretra.content.world.Clock;
import telretra.content.world.EntityAccess;
import telretra.content.world.EntityState;
import telretra.content.world.InventoryAccess;
import telretra.content.world.NetworkChannel;
import telretra.content.world.Region;
import telretra.content.world.WorldAccess;
import telretra.content.world.WorldCommand;
import telretra.content.world.WorldSnapshot;

/**
 * Coordinates one tick across registered automata.
 *
 * <p>Each dispatchable automaton runs one bounded slice against a snapshot
 * taken at the beginning of the tick. Slices may execute on worker threads;
 * VM code therefore never touches the live world directly. Emitted commands
 * are collected and applied in ascending registration sequence at the tick
 * boundary.
 *
 * <p>The scheduler validates that every emitted command targets its owning
 * entity; commands for any other actor are not applied.
 *
 * <p>Thread-safety: a {@code TickScheduler} and the world it drives are driven
 * by <em>exactly one thread</em> — the caller of {@link #runTick()}. The worker
 * threads only execute {@link ExecutionUnit} {@code step()}/{@code run()} bodies
 * against the snapshot handed to them; they never touch the world directly.
 * Each slice's context is collect-only (its {@code emit} appends to a list
 * owned by that one slice). {@link #runTick()} fully joins — on the calling
 * thread — every worker slice before applying any emitted command to the
 * world, so command application is strictly single-threaded and happens-after
 * all worker writes.
 *
 * <p>Each captured world snapshot includes the inventory store the scheduler
 * was constructed with.
 */
public final class TickScheduler implements Clock {
    /** Fault reason for an automaton whose controlled entity is gone. */
    public static final String FAULT_ENTITY_MISSING = "entity-missing";

    private final WorldAccess world;
    private final EntityAccess entities;
    private final CommandApplier applier;
    private final SchedulerConfig config;
    private final Executor workers;
    private final List<Automaton> automata = new ArrayList<>();

    private long nextSequence;
    private long tick;
    private long previousTickCycles;

    /**
     * Creates a scheduler with its inventory store and inline worker policy.
     *
     * @param world the world state reads come from and commands mutate
     * @param entities the mutable entity store
     * @param inventories the mutable inventory store
     * @param network delivery queue for network send commands
     * @param config resource policy
     */
    public TickScheduler(
            WorldAccess world,
            EntityAccess entities,
            InventoryAccess inventories,
            NetworkChannel network,
            SchedulerConfig config) {
        this(world, entities, inventories, network, config, Runnable::run);
    }

    /**
     * Creates a scheduler with explicit cycle-slice execution strategy.
     *
     * <p>The executor may use any number of worker threads. Emitted commands
     * are always gathered and applied on the calling thread after every slice
     * has joined; application order is registration sequence, not worker
     * completion order.
     *
     * @param world the world state reads come from and commands mutate
     * @param entities the mutable entity store
     * @param inventories the mutable inventory store, also read by snapshots
     * @param network delivery queue for network send commands
     * @param config resource policy
     * @param workers executor for independent automaton cycle slices
     */
    public TickScheduler(
            WorldAccess world,
            EntityAccess entities,
            InventoryAccess inventories,
            NetworkChannel network,
            SchedulerConfig config,
            Executor workers) {
        this.world = world;
        this.entities = entities;
        this.inventories = inventories;
        this.applier = new CommandApplier(world, entities, inventories, network);
        this.config = config;
        this.workers = workers;
    }

    /** The inventory store bound into every captured world snapshot. */
    private final InventoryAccess inventories;

    /**
     * Registers an automaton and allocates the next global sequence number.
     *
     * @param entityId controlled entity
     * @param model automaton hardware model
     * @param unit execution engine
     * @return registered automaton
     */
    public Automaton register(long entityId, AutomatonModel model, ExecutionUnit unit) {
        // nextSequence starts at 0, so the first fresh registration gets sequence 0.
        return register(entityId, model, unit, nextSequence);
    }

    /**
     * Restores a registration at a persisted sequence.
     *
     * <p>Automata are kept in ascending sequence order because that order is
     * also the collection and command-application order. The next fresh
     * sequence is the successor of the greatest restored one.
     *
     * @param entityId controlled entity
     * @param model automaton hardware model
     * @param unit execution engine
     * @param sequence restored registration order
     * @return registered automaton
     * @throws IllegalArgumentException if the sequence is negative or duplicate
     */
    public Automaton register(long entityId, AutomatonModel model, ExecutionUnit unit, long sequence) {
        if (sequence < 0L) {
            throw new IllegalArgumentException("Negative sequence " + sequence);
        }
        int at = automata.size();
        // This scans back from the tail, so appending in increasing sequence order costs one
        // comparison. The list stays sorted, so any duplicate sits among the entries passed over
        // here.
        while (at > 0 && automata.get(at - 1).sequence() >= sequence) {
            if (automata.get(at - 1).sequence() == sequence) {
                throw new IllegalArgumentException("Sequence " + sequence + " is already registered");
            }
            at--;
        }
        Automaton automaton = new Automaton(sequence, entityId, model, unit);
        automata.add(at, automaton);
        // Restoring a lower sequence never lowers nextSequence. For example, with nextSequence 3,
        // restoring 7 makes it 8, and restoring 5 afterwards leaves it at 8.
        nextSequence = Math.max(nextSequence, sequence + 1L);
        return automaton;
    }

    /**
     * Unregisters an automaton.
     *
     * @param automaton handle returned by {@link #register}
     * @return {@code true} if it was registered
     */
    public boolean unregister(Automaton automaton) {
        return automata.remove(automaton);
    }

    /**
     * Returns registration sequence order.
     *
     * @return immutable automaton list
     */
    public List<Automaton> automata() {
        // A copy is returned, so callers cannot reorder or change the list that drives dispatch
        // order.
        return RuntimeCompat.listCopyOf(automata);
    }

    /**
     * Returns the next tick to run.
     *
     * @return next tick number
     */
    @Override
    public long tick() {
        return tick;
    }

    /**
     * Reports whether any registered automaton may still make progress.
     *
     * @return {@code true} while some automaton is not in a terminal state
     */
    public boolean hasActiveAutomata() {
        for (Automaton automaton : automata) {
            if (!automaton.state().isTerminal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one tick.
     *
     * @return report containing slices and applied commands
     */
    public TickReport runTick() {
        List<Dispatch> dispatches = new ArrayList<>();

        for (Automaton automaton : automata) {
            if (!automaton.isDispatchable()) {
                continue;
            }
            // A missing entity faults the automaton before takeStep() is called, so no slice is
            // built for it this tick.
            Optional<EntityState> self = entities.entity(automaton.entityId());
            if (RuntimeCompat.optionalIsEmpty(self)) {
                automaton.fault(FAULT_ENTITY_MISSING);
                continue;
            }

            // The budget is floored at 1 cycle, even if the policy returns zero or a negative
            // value. The policy also sees the total cycles used in the previous tick.
            long budget = Math.max(
                    1L,
                    config.budgetPolicy().effectiveBudget(
                            automaton.model().hardware().cpu().cyclesPerTick(), previousTickCycles));
            // An automaton's own bounds are intersected with the world bounds. Without its own
            // bounds, it is limited only by the world.
            Region within = automaton.bounds()
                    .map(bounds -> clip(bounds, world.bounds()))
                    .orElse(world.bounds());
            WorldSnapshot snapshot = snapshotWithin(
                    self.get(), automaton.model().hardware().sensorRadius(), within);
            SliceContext context = new SliceContext(tick, snapshot, self.get());
            ExecutionUnit unit = automaton.unit();
            // This is read once on the calling thread, before submission. The captured value is
            // passed to recordSlice after the join.
            boolean stepped = automaton.takeStep();
            FutureTask<ExecutionStatus> slice = stepped
                    ? new FutureTask<>(() -> unit.step(budget, context))
                    : new FutureTask<>(() -> unit.run(budget, context));
            dispatches.add(new Dispatch(automaton, budget, context, slice, stepped));
        }

        // All slices are submitted before any is awaited, so a pooled executor can run them
        // concurrently. With the inline Runnable::run policy, each slice runs to completion inside
        // execute().
        for (Dispatch dispatch : dispatches) {
            workers.execute(dispatch.slice());
        }
        // Every slice is awaited before any result is read. A failing slice then cannot leave
        // later slices still running when join() throws below.
        for (Dispatch dispatch : dispatches) {
            await(dispatch.slice());
        }

        List<TickReport.Slice> slices = new ArrayList<>();
        List<Emitted> emitted = new ArrayList<>();
        long cyclesThisTick = 0L;
        for (Dispatch dispatch : dispatches) {
            // FutureTask.get() gives happens-after on the slice's writes, including its context's
            // command list. If a slice failed, this throws for the first failed one in
            // registration order. Earlier automata have then already recorded their slices, and no
            // command from this tick is applied.
            ExecutionStatus status = join(dispatch.slice());
            Automaton automaton = dispatch.automaton();
            automaton.recordSlice(status, dispatch.budget(), config.watchdogTicks(),
                    dispatch.stepped() || automaton.unit().debugStopped());
            cyclesThisTick += status.cyclesUsed();
            for (WorldCommand command : dispatch.context().commands) {
                emitted.add(new Emitted(automaton, command));
            }
            slices.add(new TickReport.Slice(automaton.sequence(), automaton.entityId(),
                    dispatch.budget(), status, automaton.state()));
        }

        List<TickReport.AppliedCommand> applied = new ArrayList<>();
        for (Emitted entry : emitted) {
            // Emitted commands are applied in dispatch order, which is ascending registration
            // sequence, whatever order the workers finished in.
            boolean succeeded = apply(entry.automaton, entry.command);
            applied.add(new TickReport.AppliedCommand(
                    entry.automaton.sequence(), entry.command, succeeded, false));
        }

        // Timed actions already in progress advance after emitted commands have
        // mutated the tick-boundary state.
        for (Automaton automaton : automata) {
            // Only BLOCKED automata are checked, using their state after this tick's recordSlice
            // calls. A due action is applied after every emitted command and is reported with the
            // pending flag set.
            if (automaton.state() != AutomatonState.BLOCKED) {
                continue;
            }
            Optional<WorldCommand> due = automaton.advancePendingAction();
            if (due.isPresent()) {
                boolean succeeded = apply(automaton, due.get());
                applied.add(new TickReport.AppliedCommand(
                        automaton.sequence(), due.get(), succeeded, true));
                automaton.completePendingAction(new ExecutionUnit.ActionResult(due.get(), succeeded, tick));
            }
        }

        TickReport report = new TickReport(tick, slices, applied, cyclesThisTick);
        // This total becomes the previousTickCycles input to each budget computed on the next
        // tick.
        previousTickCycles = cyclesThisTick;
        // The tick number advances only when the whole tick completes. If a slice throws, the same
        // tick number is used on the next call.
        tick++;
        return report;
    }

    /**
     * Captures a cubic sensor snapshot around an entity, clipped to the world
     * bounds.
     *
     * @param self entity whose position centers the snapshot
     * @param radius inclusive block radius
     * @return snapshot
     */
    public WorldSnapshot snapshotAround(EntityState self, int radius) {
        return snapshotWithin(self, radius, world.bounds());
    }

    /**
     * Captures an unclipped snapshot of the entire world.
     *
     * @return full-world snapshot
     */
    public WorldSnapshot snapshotAll() {
        return WorldSnapshot.capture(world, entities, inventories, this, world.bounds());
    }

    private WorldSnapshot snapshotWithin(EntityState self, int radius, Region bounds) {
        BlockPos center = self.position();
        // The view is a cube of side 2 * radius + 1. For example, radius 2 around (10, 5, 0) spans
        // (8, 3, -2) to (12, 7, 2).
        Region view = new Region(center.offset(-radius, -radius, -radius), center.offset(radius, radius, radius));
        return WorldSnapshot.capture(world, entities, inventories, this, clip(view, bounds));
    }

    private boolean apply(Automaton automaton, WorldCommand command) {
        // The actor check comes first, so the applier is never invoked for a command naming
        // another entity. Such a command is reported as not succeeded.
        return command.actor() == automaton.entityId() && applier.apply(command);
    }

    private static void await(FutureTask<?> slice) {
        try {
            slice.get();
        } catch (ExecutionException ignored) {
            // Preserve every failure; join() rethrows the first when reached.
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the unchecked exception is thrown, so callers
            // can still observe the interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while joining VM slices", e);
        }
    }

    private static ExecutionStatus join(FutureTask<ExecutionStatus> slice) {
        try {
            return slice.get();
        } catch (ExecutionException e) {
            // The cause is unwrapped so the slice's own exception becomes the direct cause.
            throw new IllegalStateException("VM slice failed", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while joining VM slices", e);
        }
    }

    private static Region clip(Region view, Region bounds) {
        BlockPos min = new BlockPos(
                Math.max(view.min().x(), bounds.min().x()),
                Math.max(view.min().y(), bounds.min().y()),
                Math.max(view.min().z(), bounds.min().z()));
        BlockPos max = new BlockPos(
                Math.min(view.max().x(), bounds.max().x()),
                Math.min(view.max().y(), bounds.max().y()),
                Math.min(view.max().z(), bounds.max().z()));
        // Disjoint regions give an inverted min/max on some axis.
        if (min.x() > max.x() || min.y() > max.y() || min.z() > max.z()) {
            // Instead of an inverted region, a single block at bounds.min is returned. For
            // example, view (20..25) against bounds (0..10) on x yields x = 0.
            return new Region(bounds.min(), bounds.min());
        }
        return new Region(min, max);
    }

    private static final class SliceContext implements ExecutionContext {
        private final long tick;
        private final WorldSnapshot snapshot;
        private final EntityState self;
        /**
         * Only the one slice running against this context appends here. runTick reads the list
         * only after joining that slice.
         */
        final List<WorldCommand> commands = new ArrayList<>();

        SliceContext(long tick, WorldSnapshot snapshot, EntityState self) {
            this.tick = tick;
            this.snapshot = snapshot;
            this.self = self;
        }

        @Override
        public long tick() {
            return tick;
        }

        @Override
        public WorldSnapshot snapshot() {
            return snapshot;
        }

        @Override
        public EntityState self() {
            return self;
        }

        @Override
        public void emit(WorldCommand command) {
            commands.add(command);
        }
    }

    /**
     * One emitted command queued for tick-boundary application.
     */
    @RecordInfo({"automaton", "command"})
    private record Emitted(Automaton automaton, WorldCommand command) {}

    /**
     * One dispatched slice plus its completion handle.
     */
    @RecordInfo({"automaton", "budget", "context", "slice", "stepped"})
    private record Dispatch(
            Automaton automaton,
            long budget,
            SliceContext context,
            FutureTask<ExecutionStatus> slice,
            boolean stepped) {}
}
