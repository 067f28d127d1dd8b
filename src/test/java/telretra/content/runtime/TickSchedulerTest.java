/*
 * Runs one miner program through the tick scheduler against an in-memory grid world and checks
 * that each timed bot action changes the world only on the tick it comes due. The unit helper
 * compiles a C source into an execution unit. The test registers that unit for a spawned bot,
 * ticks until no automaton is active, and collects the applied commands from every tick report. It
 * then checks the halt state, the exit code, the bot's position and where the dug item ended up.
 */
package telretra.content.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telretra.content.ContentId;
import telretra.content.exec.ProgramLoader;
import telretra.content.sim.GridWorld;
import telretra.content.sim.InMemoryNetworkChannel;
import telretra.content.sim.RecordingPlayerSession;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.Region;
import telretra.content.world.WorldCommand;
import telretra.lang.diag.MessageResolver;
import telretra.lang.profile.Profiles;

class TickSchedulerTest {

    private static final ContentId MINER = ContentId.parse("telretra:miner");
    private static final ContentId COBBLESTONE = ContentId.parse("minecraft:cobblestone");

    /**
     * Loads main.c as the only file and as the entry point under the sandbox profile; orElseThrow
     * makes a program that fails to load fail the test at once instead of yielding no unit.
     */
    private static ExecutionUnit unit(String source) {
        return new ProgramLoader(Profiles.SANDBOX, MessageResolver.echoing())
                .load(Map.of("main.c", source), "main.c", 65536, new RecordingPlayerSession("test"))
                .orElseThrow().unit();
    }

    @Test
    void timedActionsChangeTheWorldOnTheTickTheyComeDue() {
        // Bot, stone, air, chest in a row, the bot facing the stone.
        GridWorld world = new GridWorld(Region.ofSize(4, 1, 1));
        world.setBlock(new BlockPos(1, 0, 0), BlockState.of("minecraft:stone"));
        world.setBlock(new BlockPos(3, 0, 0), BlockState.of("minecraft:chest"));
        world.putContainer(new BlockPos(3, 0, 0), Inventory.empty(4));
        EntityState bot = world.spawn(MINER, BlockPos.ORIGIN, Direction.EAST, Inventory.empty(4));
        // The one grid world fills the scheduler's first three places, so every command the
        // scheduler applies lands in the same world the assertions read.
        TickScheduler scheduler = new TickScheduler(world, world, world, new InMemoryNetworkChannel(), SchedulerConfig.defaults());
        Automaton automaton = scheduler.register(bot.id(), new AutomatonModel(MINER, AutomatonModel.Hardware.of(CpuTier.T5, 64)),
                unit("""
                        #include <telretra/bot.h>
                        int main(void) {
                            bot_dig();
                            bot_move_forward();
                            bot_move_forward();
                            bot_chest_put(0);
                            return bot_move_forward();
                        }
                        """));

        List<TickReport.AppliedCommand> applied = new ArrayList<>();
        // The cap of 500 ticks ends the loop even if the program never halts, so a stuck program
        // fails on the assertions below instead of hanging the run.
        while (scheduler.hasActiveAutomata() && scheduler.tick() < 500) {
            // Sampled before runTick so the dig check can show the stone vanished during this very
            // tick and not an earlier one.
            boolean stoneBefore = !world.blockAt(new BlockPos(1, 0, 0)).isAir();
            TickReport report = scheduler.runTick();
            for (TickReport.AppliedCommand command : report.commands()) {
                if (command.command() instanceof WorldCommand.DigBlock) {
                    // Stone takes 30 ticks to dig: issued on tick 0, it lands on tick 29.
                    assertEquals(29, report.tick());
                    assertTrue(stoneBefore && world.blockAt(new BlockPos(1, 0, 0)).isAir());
                }
            }
            applied.addAll(report.commands());
        }

        assertEquals(AutomatonState.HALTED, automaton.state());
        // Trace: the dig clears x=1, two moves bring the bot to x=2, the chest put stores the dug
        // item, and the last move toward the chest at x=3 is refused.
        assertEquals(List.of("DigBlock true", "MoveEntity true", "MoveEntity true", "StoreItem true", "MoveEntity false"),
                applied.stream().map(c -> c.command().getClass().getSimpleName() + " " + c.succeeded()).toList());
        assertTrue(applied.stream().allMatch(TickReport.AppliedCommand::pending));
        // The refused move into the chest answers -1 to the program.
        assertEquals(-1, automaton.exitCode());
        assertEquals(new BlockPos(2, 0, 0), world.entity(bot.id()).orElseThrow().position());
        // Slot 0 held the single cobblestone from the dig, and bot_chest_put(0) moved it, leaving
        // 0 with the bot and 1 in the chest.
        assertEquals(0, world.inventoryOf(bot.id()).orElseThrow().count(COBBLESTONE));
        assertEquals(1, world.containerAt(new BlockPos(3, 0, 0)).orElseThrow().count(COBBLESTONE));
    }
}
