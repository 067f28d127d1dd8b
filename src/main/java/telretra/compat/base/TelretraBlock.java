package telretra.compat.base;

import java.util.function.Function;

import net.minecraft.block.Block;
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

/**
 * Every plain block derives from this. {@link TelretraEntityBlock} is the sibling for
 * the block-entity shape.
 */
public abstract class TelretraBlock extends Block implements BlockHooks {

    protected <B extends TelretraBlock> TelretraBlock(Properties properties,
                                                Function<Properties, B> factory) {
        super(properties);
    }

    /**
     * The player right-clicks: {@link #useWith} decides first, then {@link #useEmpty}
     * for the main hand; while both pass, the block's own behaviour applies.
     */
    @Override
    public final ActionResultType func_225533_a_(BlockState state, World level, BlockPos pos,
                                                 PlayerEntity player, Hand hand, BlockRayTraceResult hit) {
        ItemStack stack = player.func_184586_b(hand);
        ActionResultType result = useWith(stack, state, level, pos, player, hand, hit);
        // Only the main hand reaches useEmpty, so an off-hand click that useWith passes goes
        // straight to the block's own behaviour.
        if (result == ActionResultType.PASS && hand == Hand.MAIN_HAND) {
            result = useEmpty(state, level, pos, player, hit);
        }
        // Only PASS falls through to the parent. Any other result, FAIL included, is returned as
        // is and ends the click.
        return result == ActionResultType.PASS
                ? super.func_225533_a_(state, level, pos, player, hand, hit)
                : result;
    }

    /** Rotation consults the override. */
    @Override
    public final BlockState func_185499_a(BlockState state, Rotation rotation) {
        // Final, so subclasses change rotation only through rotated. Its default returns the state
        // unchanged.
        return rotated(state, rotation);
    }

    /** Mirroring consults the override. */
    @Override
    public final BlockState func_185471_a(BlockState state, Mirror mirror) {
        return mirrored(state, mirror);
    }
}
