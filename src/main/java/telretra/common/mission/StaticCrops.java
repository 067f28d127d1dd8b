/*
 * Holds crop blocks in an arena at expected states and restores them when they differ. capture
 * snapshots the arena, and recordWrites folds in blocks changed by the last automaton tick's
 * successful commands. reconcile restores each differing position, first discarding item entities
 * in that block.
 */
package telretra.common.mission;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.block.CropsBlock;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

import telretra.common.automaton.LevelAutomata;
import telretra.compat.RuntimeCompat;
import telretra.compat.world.Levels;
import telretra.content.quest.QuestCheck;
import telretra.content.runtime.TickReport;
import telretra.content.world.Region;

final class StaticCrops {

    /**
     * Only positions whose state passes held are kept.
     */
    private final Map<BlockPos, BlockState> expected = new LinkedHashMap<>();

    /**
     * Replaces the whole snapshot, so it must precede recordWrites and reconcile.
     */
    void capture(ServerWorld level, Region arena) {
        this.expected.clear();
        for (BlockPos pos : BlockPos.func_191531_b(
                arena.min().x(), arena.min().y(), arena.min().z(),
                arena.max().x(), arena.max().y(), arena.max().z())) {
            BlockState state = level.func_180495_p(pos);
            if (held(state))
                this.expected.put(pos.func_185334_h(), state);
        }
    }

    /**
     * No automaton or report means no commands. Failed commands, commands with no changed position
     * and writes outside arena are skipped. A held new state is adopted; otherwise the position
     * stops being restored.
     */
    void recordWrites(ServerWorld level, Region arena) {
        List<TickReport.AppliedCommand> commands = LevelAutomata.existing(level)
                .flatMap(LevelAutomata::lastReport)
                .map(TickReport::commands)
                .orElse(RuntimeCompat.listOf());
        for (TickReport.AppliedCommand applied : commands) {
            telretra.content.world.BlockPos written = applied.succeeded()
                    ? QuestCheck.changedBy(applied.command())
                    : null;
            if (written == null || !arena.contains(written))
                continue;
            BlockPos latest = new BlockPos(
                    written.x(), written.y(), written.z());
            BlockState state = level.func_180495_p(latest);
            if (held(state))
                this.expected.put(latest, state);
            else
                this.expected.remove(latest);
        }
    }

    /**
     * Matching positions are untouched; others are set back with flag value 18 after discarding
     * items.
     */
    void reconcile(ServerWorld level) {
        this.expected.forEach((pos, state) -> {
            if (level.func_180495_p(pos).equals(state))
                return;
            level.func_217357_a(ItemEntity.class,
                    new AxisAlignedBB(pos))
                    .forEach(Levels::discard);
            level.func_180501_a(pos, state, 18);
        });
    }

    /**
     * CropsBlock instances plus the Blocks.field_150458_ak type.
     */
    private static boolean held(BlockState state) {
        return state.func_177230_c() instanceof CropsBlock
                || state.func_203425_a(Blocks.field_150458_ak);
    }
}
