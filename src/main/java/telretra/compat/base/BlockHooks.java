package telretra.compat.base;

import net.minecraft.block.BlockState;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.world.World;

/** The small Forge hooks available to block bases. */
public interface BlockHooks {
    /**
     * A player right-clicks the block. {@code stack} is held in {@code hand}. Return
     * anything but {@link ActionResultType#PASS} to claim the interaction. Defaults
     * pass, so the chain continues.
     */
    default ActionResultType useWith(ItemStack stack, BlockState state, World level, BlockPos pos,
                                     PlayerEntity player, Hand hand, BlockRayTraceResult hit) { return ActionResultType.PASS; }

    /** Consulted for the main hand when {@link #useWith} passes. Defaults pass. */
    default ActionResultType useEmpty(BlockState state, World level, BlockPos pos,
                                      PlayerEntity player, BlockRayTraceResult hit) { return ActionResultType.PASS; }

    /** Mirrors {@code rotate}; blocks with directional state rotate it here. */
    default BlockState rotated(BlockState state, Rotation rotation) { return state; }

    /** Mirrors {@code mirror}. */
    default BlockState mirrored(BlockState state, Mirror mirror) { return state; }
}
