package telretra.content.quest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.Quest;
import telretra.content.objective.MissionReport;
import telretra.content.objective.ObjectiveEngine;
import telretra.content.objective.RunStatistics;
import telretra.content.objective.TargetResolver;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.WorldCommand;
import telretra.content.world.WorldSnapshot;

/**
 * Grades a finished run against the quest that was played.
 *
 * <p>The arena is rebuilt in quest-local coordinates: blocks the run touched
 * are read back from the world, every other block is marked
 * {@link #UNTOUCHED}, and the bot's position and facing are mapped back
 * through the {@link Frame} the arena was placed with.
 */
public final class QuestCheck {
    private QuestCheck() {}

    /** Grades {@code quest} from a finished transcript. */
    public static MissionReport check(
            Quest quest, TargetResolver targets, Frame frame,
            Function<BlockPos, BlockState> worldAfterRun, Set<BlockPos> blocksTouchedByRun,
            EntityState botAfterRun, int inventorySlots, Map<ContentId, Integer> inventoryGained) {
        var run = quest.run();
        if (run == null) {
            throw new IllegalArgumentException("Quest '%s' has no run goal".formatted(quest.id()));
        }
        Arena arena = run.arena();
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        for (BlockPos local : arena.bounds().positions()) {
            BlockPos world = frame.toWorld(local);
            // Untouched positions are never read from the world, so the grade reflects only blocks
            // the run could have changed.
            BlockState state = blocksTouchedByRun.contains(world)
                    ? worldAfterRun.apply(world) : UNTOUCHED;
            // Air is left out of the map rather than stored.
            if (!state.isAir()) {
                blocks.put(local, state);
            }
        }
        EntityState bot = new EntityState(1L, run.model(),
                frame.toLocal(botAfterRun.position()), frame.toLocal(botAfterRun.facing()));
        WorldSnapshot snapshot =
                new WorldSnapshot(0, arena.bounds(), blocks, List.of(bot),
                        Map.of(bot.id(), Inventory.of(inventorySlots, new TreeMap<>(inventoryGained))),
                        Map.of());
        var engine = new ObjectiveEngine(run.asMission(quest), arena, targets);
        return engine.evaluate(snapshot, RunStatistics.scheduled(0, 0, List.of()));
    }

    /** Marks arena blocks the run did not touch. */
    public static final BlockState UNTOUCHED = BlockState.of("telretra:untouched");

    /** The block a command may change, in world coordinates, or null if it changes none. */
    public static @Nullable BlockPos changedBy(WorldCommand command) {
        return switch (command) {
            case WorldCommand.DigBlock dig -> dig.pos();
            case WorldCommand.PlaceBlock place -> place.pos();
            // Using an item at a position counts as possibly changing that block.
            case WorldCommand.UseItem use -> use.pos();
            case WorldCommand.SetBlock set -> set.pos();
            default -> null; // other commands leave the arena's blocks alone
        };
    }

    /**
     * What a run added to an inventory: the count of each item carried before
     * the run, subtracted from the count carried after. Only items whose count
     * grew are reported.
     */
    public static Map<ContentId, Integer> gained(
            Map<ContentId, Integer> before, Map<ContentId, Integer> after) {
        Map<ContentId, Integer> gained = new TreeMap<>();
        after.forEach((item, count) -> {
            // Items carried only before the run are never visited, and lost items are not
            // reported; 3 before and 5 after gives 2.
            int more = count - before.getOrDefault(item, 0);
            if (more > 0) {
                gained.put(item, more);
            }
        });
        return gained;
    }

    /** Where an arena sat in the world the run played in. */
    public record Frame(BlockPos anchor, int quarterTurns, BlockPos spawn) {
        public Frame {
            // The constructor allows only 0 to 3 turns, which keeps 4 - quarterTurns in toLocal
            // within the same range.
            if (quarterTurns < 0 || quarterTurns > 3) {
                throw new IllegalArgumentException(
                        "quarterTurns must be 0 to 3, got " + quarterTurns);
            }
        }

        /** The frame that places {@code arena} for a run that began with the bot at {@code bot}. */
        public static Frame of(Arena arena, BlockPos bot, Direction entryFacing) {
            var spawn = spawnOf(arena);
            // Java's % keeps the left side's sign, so the +4 keeps turns non-negative; a spawn
            // facing 1 entered facing 3 gives 2 turns.
            int turns = (entryFacing.value() - spawn.facing().value() + 4) % 4;
            return new Frame(bot, turns, spawn.position());
        }

        /** The frame that maps arena-local coordinates onto themselves. */
        public static Frame identity(Arena arena) {
            BlockPos spawn = spawnOf(arena).position();
            return new Frame(spawn, 0, spawn);
        }

        /** Arena-local to the instance coordinates the run was built in. */
        public BlockPos toWorld(BlockPos local) {
            // The spawn point lands on the anchor, and other blocks keep their offset from it,
            // turned by quarterTurns.
            return anchor.plus(rotate(minus(local, spawn), quarterTurns));
        }

        /** Instance coordinates to the arena-local frame the quest is written against. */
        public BlockPos toLocal(BlockPos world) {
            // Undoes toWorld: (4 - quarterTurns) % 4 further turns complete a full circle, so 1
            // turn is undone by 3 and 0 stays 0.
            return spawn.plus(rotate(minus(world, anchor), (4 - quarterTurns) % 4));
        }

        public Direction toLocal(Direction facing) {
            return Direction.fromValue((facing.value() - quarterTurns + 4) % 4);
        }

        private static Arena.SpawnPoint spawnOf(Arena arena) {
            return arena.spawn("bot").orElseThrow(
                    () -> new IllegalArgumentException("Arena '%s' has no 'bot' spawn".formatted(arena.id())));
        }

        private static BlockPos minus(BlockPos a, BlockPos b) {
            return new BlockPos(a.x() - b.x(), a.y() - b.y(), a.z() - b.z());
        }

        /**
         * One quarter turn maps (x, y, z) to (-z, y, x), so (1, 0, 0) becomes (0, 0, 1) and (0, 0,
         * 1) becomes (-1, 0, 0); four turns return the input.
         */
        private static BlockPos rotate(BlockPos pos, int quarters) {
            BlockPos turned = pos;
            for (int i = 0; i < quarters; i++) {
                turned = new BlockPos(-turned.z(), turned.y(), turned.x());
            }
            return turned;
        }
    }
}
