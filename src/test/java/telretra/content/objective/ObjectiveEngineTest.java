/*
 * Checks ObjectiveEngine on hand-built arenas, worlds and run statistics. A test builds a mission
 * and an engine over ARENA and TARGETS, then evaluates a WorldSnapshot against RunStatistics, and
 * withCases folds function test results into the report. The MissionReport gives one outcome per
 * objective in mission order, the stars earned, and whether the mission succeeded. The helpers
 * world, statistics and mission fill in fixed values, so each test states only what it varies.
 */
package telretra.content.objective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.model.StarCondition;
import telretra.content.model.StarConditionParser;
import telretra.content.model.Target;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.Region;
import telretra.content.world.WorldSnapshot;
import telretra.i18n.MessageKey;

class ObjectiveEngineTest {

    /**
     * MINER is the bot type of the mission's only bot, and world places that bot as entity 1.
     */
    private static final ContentId MINER = ContentId.parse("demo:miner");
    private static final ContentId COW = ContentId.parse("minecraft:cow");
    private static final ContentId ZOMBIE = ContentId.parse("minecraft:zombie");
    private static final ContentId COAL = ContentId.parse("minecraft:coal");
    private static final ContentId COBBLESTONE = ContentId.parse("minecraft:cobblestone");
    private static final BlockState STONE = BlockState.of("stone");

    /**
     * There are four regions. wall is the two blocks (0,0,0) and (1,0,0), and chest is the single
     * block (3,0,3). pen spans x 0 to 1 and z 2 to 3, and yard spans x 2 to 3, y 0 to 1 and z 2 to
     * 3. The spawn start faces east at (2,0,0).
     */
    private static final Arena ARENA = new Arena(1, ContentId.parse("demo:yard"), ContentId.parse("demo:yard"),
            new BlockPos(4, 2, 4),
            Map.of("wall", region(0, 0, 0, 1, 0, 0), "chest", region(3, 0, 3, 3, 0, 3),
                    "pen", region(0, 0, 2, 1, 0, 3), "yard", region(2, 0, 2, 3, 1, 3)),
            Map.of("start", new Arena.SpawnPoint(new BlockPos(2, 0, 0), Direction.EAST)), null);
    /**
     * The demo:wall target is one row "ss" of stone, which matches the two blocks of the wall
     * region.
     */
    private static final TargetResolver TARGETS = TargetResolver.fromPack(Map.of(ContentId.parse("demo:wall"),
            new Target(1, ContentId.parse("demo:wall"), new Arena.Layout(Map.of('s', STONE), List.of(List.of("ss"))))));

    /** One objective of each type; invariants only the VM can judge. */
    private static final List<Objective> OBJECTIVES = List.of(
            new Objective.RegionMatches("wall", ContentId.parse("demo:wall"), 0, Objective.Display.DEFAULT),
            new Objective.ChestContains("chest", Map.of(COAL, 3), Objective.Display.DEFAULT),
            new Objective.EntityPresent(COW, "pen", 2, Objective.Display.DEFAULT),
            new Objective.EntityAbsent(ZOMBIE, "yard"),
            new Objective.MaxCycles(1000),
            new Objective.MaxMemory(4096),
            new Objective.MaxLines(20),
            new Objective.RequiredConstructs(List.of("loop")),
            new Objective.ForbiddenConstructs(List.of("goto_statement")),
            new Objective.NoUndefinedBehaviour(),
            new Objective.FunctionTests("twice", List.of(new Objective.FunctionTestCase(List.of("2"), "4")), List.of()),
            new Objective.Invariants(List.of("x > 0")),
            new Objective.ConsoleOutput(0, List.of("hello", "bye"), Objective.ConsoleOutput.Match.EXACT),
            new Objective.ConsoleOutput(0, List.of("bye"), Objective.ConsoleOutput.Match.LINES_IN_ORDER),
            new Objective.BotInventory(COBBLESTONE, 5));

    @Test
    void eachObjectiveIsJudgedOnTheWorldAndTheStatistics() {
        // The star lean asks for at most 1000 cycles and a use of loop.
        Mission mission = mission(OBJECTIVES, "cycles <= 1000 && uses:loop");
        ObjectiveEngine engine = new ObjectiveEngine(mission, ARENA, TARGETS);

        // In the good run, both wall stones are placed and the chest holds 3 coal. Two cows stand
        // inside pen and there is no zombie. The run takes 500 cycles, 1024 memory and 10 lines,
        // uses loop, has no faults and prints the exact console text. The bot holds 5 cobblestone,
        // and the twice case passed.
        MissionReport good = ObjectiveEngine.withCases(mission, engine.evaluate(
                world(List.of(new BlockPos(0, 0, 0), new BlockPos(1, 0, 0)), 3, 5,
                        new EntityState(2, COW, new BlockPos(0, 0, 2), Direction.NORTH),
                        new EntityState(3, COW, new BlockPos(1, 0, 3), Direction.NORTH)),
                statistics(500, 1024, 10, Set.of("loop"), 0, "hello\nbye\n")),
                List.of(new RunStatistics.CaseResult(10, "twice(2) == 4", false, true, "passed")));
        List<ObjectiveState> satisfied = new ArrayList<>(Collections.nCopies(OBJECTIVES.size(), ObjectiveState.SATISFIED));
        // Index 11 is the Invariants objective, which stays PENDING whatever the world holds.
        satisfied.set(11, ObjectiveState.PENDING);
        assertEquals(satisfied, states(good), good.objectives()::toString);
        assertEquals(List.of("lean"), good.starsEarned());
        // One pending objective keeps the mission from succeeding even though every other
        // objective is met.
        assertFalse(good.succeeded(), "an invariant stays pending");

        // The bad run breaks every judgeable objective. One stone is missing and the chest holds 1
        // coal. Only one cow is in pen, and a zombie at (2,0,2) is inside yard. The run takes 5000
        // cycles, 8192 memory and 30 lines, uses goto_statement but no loop, and has one fault.
        // Only "hello" is printed, the bot holds 1 cobblestone, and twice returned 5.
        MissionReport bad = ObjectiveEngine.withCases(mission, engine.evaluate(
                world(List.of(new BlockPos(0, 0, 0)), 1, 1,
                        new EntityState(2, COW, new BlockPos(0, 0, 2), Direction.NORTH),
                        new EntityState(3, ZOMBIE, new BlockPos(2, 0, 2), Direction.NORTH)),
                statistics(5000, 8192, 30, Set.of("goto_statement"), 1, "hello\n")),
                List.of(new RunStatistics.CaseResult(10, "twice(2) == 4", false, false, "returned 5")));
        List<ObjectiveState> failed = new ArrayList<>(Collections.nCopies(OBJECTIVES.size(), ObjectiveState.FAILED));
        failed.set(11, ObjectiveState.PENDING);
        assertEquals(failed, states(bad), bad.objectives()::toString);
        // 5000 cycles and no loop both fail the lean star.
        assertEquals(List.of(), bad.starsEarned());
        assertEquals("1 blocks differ, at most 0 allowed", bad.objectives().get(0).detail());
        assertEquals("twice(2) == 4: returned 5", bad.objectives().get(10).detail());
        assertEquals("line 2: expected \"bye\", got end of console", bad.objectives().get(12).detail());
    }

    @Test
    void aMissionIsCompleteOnlyInTimeAndSafely() {
        // Because ! binds tightest, it negates the whole "cycles <= 10" atom, so the star holds
        // when all objectives are met and the run takes more than 10 cycles.
        Mission mission = mission(List.of(new Objective.MaxLines(20)), "objectives_complete && !cycles <= 10");
        ObjectiveEngine engine = new ObjectiveEngine(mission, ARENA, TARGETS);
        // An empty world is enough here, since the only objective is MaxLines.
        WorldSnapshot world = world(List.of(), 0, 0);

        MissionReport done = engine.evaluate(world, statistics(500, 0, 10, Set.of(), 0, ""));
        // 10 lines is within the limit of 20, and 500 cycles is above 10, so the mission succeeds
        // in every variant and lean is earned.
        assertTrue(done.succeeded());
        assertTrue(done.allVariantsSucceeded());
        assertEquals(List.of("lean"), done.starsEarned());
        // Here the third statistic is 101, above the value 100 in the mission's Constraints (the
        // statistics helper passes 10), and the run no longer succeeds.
        assertFalse(engine.evaluate(world, new RunStatistics(500, 0, 101, 0, 10, Set.of(), List.of(), List.of()))
                .succeeded());
        // A single safety violation also blocks success, even though every objective passes.
        assertFalse(engine.evaluate(world, new RunStatistics(500, 0, 10, 0, 10, Set.of(),
                List.of(new RunStatistics.SafetyViolation(3, 1, "area")), List.of())).succeeded());
        StarCondition lean = StarConditionParser.parse("cycles <= 1000 || uses:loop");
        // With 1001 cycles and no loop the Or fails, and adding loop makes it hold. Neither result
        // turns on the boolean argument, because the condition looks only at cycles and uses.
        assertFalse(ObjectiveEngine.holds(lean, true, statistics(1001, 0, 10, Set.of(), 0, "")));
        assertTrue(ObjectiveEngine.holds(lean, false, statistics(1001, 0, 10, Set.of("loop"), 0, "")));
    }

    private static List<ObjectiveState> states(MissionReport report) {
        return report.objectives().stream().map(MissionReport.ObjectiveOutcome::state).toList();
    }

    /**
     * The third statistic is fixed at 10, the two lists after the features are empty, and the
     * console text becomes the only console entry.
     */
    private static RunStatistics statistics(long cycles, long memory, int lines, Set<String> features, int faults,
            String console) {
        return new RunStatistics(cycles, memory, 10, faults, lines, features, List.of(), List.of(console));
    }

    /**
     * Always places a chest block at (3,0,3) with a 4-slot inventory holding the coal. The miner
     * is always entity 1 at the start spawn, with a 4-slot inventory holding the cobblestone. A
     * zero count gives an empty inventory instead of an entry of zero, and extra entities come
     * before the miner in the list.
     */
    private static WorldSnapshot world(List<BlockPos> stones, int coal, int cobblestone, EntityState... others) {
        Map<BlockPos, BlockState> blocks = new TreeMap<>();
        stones.forEach(pos -> blocks.put(pos, STONE));
        blocks.put(new BlockPos(3, 0, 3), BlockState.of("chest"));
        List<EntityState> entities = new ArrayList<>(List.of(others));
        entities.add(new EntityState(1, MINER, new BlockPos(2, 0, 0), Direction.EAST));
        return new WorldSnapshot(0, ARENA.bounds(), blocks, entities,
                Map.of(1L, Inventory.of(4, cobblestone == 0 ? Map.of() : Map.of(COBBLESTONE, cobblestone))),
                Map.of(new BlockPos(3, 0, 3), Inventory.of(4, coal == 0 ? Map.of() : Map.of(COAL, coal))));
    }

    private static Region region(int x1, int y1, int z1, int x2, int y2, int z2) {
        return new Region(new BlockPos(x1, y1, z1), new BlockPos(x2, y2, z2));
    }

    /**
     * Builds a one-bot REPAIR mission on ARENA with the given objectives, a constraint value of
     * 100, one default variant, and a single star named lean parsed from star.
     */
    private static Mission mission(List<Objective> objectives, String star) {
        return new Mission(1, ContentId.parse("demo:m1"), 1, 1, 1, Mission.Type.REPAIR, new MessageKey("demo.title"),
                new MessageKey("demo.brief"), List.of(), List.of(), ContentId.parse("demo:basics"),
                new Mission.ArenaReference(ARENA.id(), true, true),
                List.of(new Mission.Bot(MINER, "main.c", 1, 16, Map.of(), null, "start")), objectives,
                new Mission.Constraints(100, List.of(), List.of()),
                List.of(new Mission.Star("lean", StarConditionParser.parse(star))),
                new Mission.Tests("main.c", List.of()), List.of(), List.of(Mission.Variant.DEFAULT), null, List.of());
    }
}
