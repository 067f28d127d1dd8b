/*
 * Runs one program on one miner bot inside a fresh arena with a stone floor, using the grid world
 * as the world, entity and inventory access for a TickScheduler. The program files are loaded
 * through ProgramLoader, and the resulting execution unit is registered for the bot. Ticks repeat
 * until the automaton reaches a terminal state, the cycle budget is used up, or the tick ceiling
 * is reached. Console output is passed on to the caller after each tick, and the result is summed
 * up as an Outcome. Each call builds its own world, so runs share only the constructor settings.
 */
package telretra.content.sim;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Optional;

import telretra.compat.RecordInfo;
import telretra.content.ContentId;
import telretra.content.exec.ProgramLoader;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.runtime.BudgetPolicy;
import telretra.content.runtime.CpuTier;
import telretra.content.runtime.SchedulerConfig;
import telretra.content.runtime.TickScheduler;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.PlayerSession;
import telretra.content.world.Region;
import telretra.lang.diag.MessageResolver;
import telretra.lang.profile.LanguageProfile;

/**
 * Runs a program on a single miner bot in a small headless arena, using the VM and tick scheduler
 * over an in-memory world.
 */
public final class HeadlessArena {
    /** Edge length of the square arena. */
    public static final int SIZE = 16;
    /** Spawn position of the bot, one block above the floor. */
    public static final BlockPos START = new BlockPos(8, 1, 8);
    public static final Direction START_FACING = Direction.NORTH;
    /** Maximum cycles granted to the bot in one tick. */
    public static final long SLICE_CYCLES = 1_000_000L;
    /** Tick ceiling for a run. */
    public static final long MAX_TICKS = 1_000_000L;

    /**
     * TIMEOUT covers an exhausted cycle budget, the tick ceiling, and any other non-terminal
     * state.
     */
    public enum Kind { NOT_LOADED, HALTED, FAULTED, TIMEOUT }

    @RecordInfo({"kind", "exitStatus", "cycles", "ticks", "position", "facing"})
    public record Outcome(
            Kind kind,
            int exitStatus,
            long cycles,
            long ticks,
            BlockPos position,
            Direction facing) {}

    private static final ContentId MINER = new ContentId("telretra", "miner");
    private static final BlockState FLOOR = BlockState.of("minecraft:stone");

    private final LanguageProfile profile;
    private final MessageResolver messages;
    /**
     * Passed to the loader and, divided by 1024, used as the hardware figure of the model.
     */
    private final long tierBytes;
    /**
     * Total cycles for the whole run, counted across all ticks.
     */
    private final long cycleBudget;

    public HeadlessArena(LanguageProfile profile, MessageResolver messages, long tierBytes, long cycleBudget) {
        this.profile = profile;
        this.messages = messages;
        this.tierBytes = tierBytes;
        this.cycleBudget = cycleBudget;
    }

    /** Loads the program and runs it until it halts, faults, or reaches the cycle budget or tick ceiling. */
    public Outcome run(Map<String, String> files, String entry, PlayerSession session, OutputStream console) throws IOException {
        // Three layers tall: the floor at y 0 and the bot standing at y 1.
        GridWorld world = new GridWorld(Region.ofSize(SIZE, 3, SIZE));
        for (int x = 0; x < SIZE; x++) {
            for (int z = 0; z < SIZE; z++) world.setBlock(new BlockPos(x, 0, z), FLOOR);
        }
        EntityState bot = world.spawn(MINER, START, START_FACING, Inventory.empty(16));

        Optional<ProgramLoader.Loaded> loaded = new ProgramLoader(profile, messages).load(files, entry, tierBytes, session);
        // When loading fails, no tick runs and the outcome reports zero counters with the start
        // pose.
        if (loaded.isEmpty()) return new Outcome(Kind.NOT_LOADED, 0, 0L, 0L, START, START_FACING);

        VmExecutionUnit unit = loaded.get().unit();
        // A one-element array lets the budget lambda read a count that the loop keeps updating.
        long[] spent = {0L};

        // Each tick grants the smaller of SLICE_CYCLES and the remaining budget, with a floor of
        // 1. For example, a budget of 2,500,000 with 2,000,000 spent grants 500,000. If spent ever
        // passes the budget, the remainder goes negative and the slice stays at 1.
        BudgetPolicy slices = (nominal, previous) -> Math.max(1L, Math.min(SLICE_CYCLES, cycleBudget - spent[0]));
        TickScheduler scheduler = new TickScheduler(
                world,
                world,
                world,
                new InMemoryNetworkChannel(),
                new SchedulerConfig(slices, 0));

        // Integer division truncates, so 65,536 bytes becomes 64 and anything under 1024 becomes
        // 0.
        AutomatonModel model = new AutomatonModel(MINER, AutomatonModel.Hardware.of(CpuTier.T5, tierBytes / 1024L));
        Automaton automaton = scheduler.register(bot.id(), model, unit);

        int written = 0;
        // The three stop conditions are checked before each tick, so a run that is already
        // terminal or already out of budget ticks no further.
        while (!automaton.state().isTerminal() && spent[0] < cycleBudget && scheduler.tick() < MAX_TICKS) {
            scheduler.runTick();
            // Taken from the automaton's own total rather than from summing the granted slices.
            spent[0] = automaton.totalCycles();
            byte[] bytes = unit.vm().consoleBytes();
            // Treats consoleBytes as cumulative and writes only the new tail. If it grew from 10
            // to 25 bytes, offsets 10 through 24 are written.
            console.write(bytes, written, bytes.length - written);
            written = bytes.length;
        }
        console.flush();

        // Falls back to the spawn state if the bot entity no longer exists.
        EntityState end = world.entity(bot.id()).orElse(bot);
        Kind kind = switch (automaton.state()) {
            case HALTED -> Kind.HALTED;
            case FAULTED -> Kind.FAULTED;
            default -> Kind.TIMEOUT;
        };
        // Masks the exit code to 0 to 255, so -1 becomes 255; a run that did not halt reports 0.
        int status = automaton.state() == AutomatonState.HALTED ? automaton.exitCode() & 0xff : 0;
        return new Outcome(kind, status, spent[0], scheduler.tick(), end.position(), end.facing());
    }
}
