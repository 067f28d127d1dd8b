package telretra.compat.base;

import java.util.List;
import java.util.function.Function;

import net.minecraft.block.BlockRenderType;
import net.minecraft.block.BlockState;
import net.minecraft.block.ContainerBlock;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.loot.LootContext;
import net.minecraft.loot.LootParameters;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.world.IBlockReader;
import net.minecraft.world.World;

/**
 * The sibling of {@link TelretraBlock}, for blocks that own a block entity.
 *
 * <p>{@link #newBlockEntity} is the one factory this type names.
 */
public abstract class TelretraEntityBlock extends ContainerBlock implements BlockHooks {

    protected <B extends TelretraEntityBlock> TelretraEntityBlock(Properties properties,
                                                            Function<Properties, B> factory) {
        super(properties);
    }

    /** A new block entity for {@code pos} in {@code state}. */
    public abstract TileEntity newBlockEntity(BlockPos pos, BlockState state);

    /** The engine's factory: a new block entity at the origin, in the default state. */
    @Override
    public final TileEntity func_196283_a_(IBlockReader level) {
        // The engine supplies no position here, so newBlockEntity gets the origin and the default
        // state, not the placed ones.
        return newBlockEntity(BlockPos.field_177992_a, this.func_176223_P());
    }

    /** Render through the block model. */
    @Override
    public final BlockRenderType func_149645_b(BlockState state) {
        // ContainerBlock on its own does not draw the block model. MODEL makes the block render
        // like a plain block.
        return BlockRenderType.MODEL;
    }

    /** See {@code TelretraBlock#use}: {@link #useWith}, then {@link #useEmpty} for the main hand, else the block's own behaviour. */
    @Override
    public final ActionResultType func_225533_a_(BlockState state, World level, BlockPos pos,
                                                 PlayerEntity player, Hand hand, BlockRayTraceResult hit) {
        ItemStack stack = player.func_184586_b(hand);
        ActionResultType result = useWith(stack, state, level, pos, player, hand, hit);
        if (result == ActionResultType.PASS && hand == Hand.MAIN_HAND) {
            result = useEmpty(state, level, pos, player, hit);
        }
        // Same order as TelretraBlock: only PASS reaches the parent.
        return result == ActionResultType.PASS
                ? super.func_225533_a_(state, level, pos, player, hand, hit)
                : result;
    }

    /** Rotation consults the override. */
    @Override
    public final BlockState func_185499_a(BlockState state, Rotation rotation) {
        return rotated(state, rotation);
    }

    /** Mirroring consults the override. */
    @Override
    public final BlockState func_185471_a(BlockState state, Mirror mirror) {
        return mirrored(state, mirror);
    }

    /**
     * When a creative player breaks the block on the server, drops the block's item
     * carrying the block entity's data, if the block entity carries any.
     */
    @Override
    public final void func_176208_a(World level, BlockPos pos, BlockState state, PlayerEntity player) {
        TileEntity entity = level.func_175625_s(pos);
        // Server only, creative only, and only for Telretra block entities. This gives a creative
        // break an item that keeps the block entity's data.
        if (!level.func_201670_d() && player.func_184812_l_() && entity instanceof TelretraBlockEntity) {
            TelretraBlockEntity telretraEntity = (TelretraBlockEntity) entity;
            if (telretraEntity.carries()) {
                ItemStack stack = new ItemStack(this);
                telretraEntity.saveToItem(stack);
                ItemEntity item = new ItemEntity(level,
                        pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5,
                        pos.func_177952_p() + 0.5, stack);
                item.func_174869_p();
                level.func_217376_c(item);
            }
        }
        // The block entity is read and saved before the parent runs.
        super.func_176208_a(level, pos, state, player);
    }

    /**
     * Drops of this block's own item lose any block-entity tag, and take the block
     * entity's carried data when it carries any.
     */
    @Override
    public final List<ItemStack> func_220076_a(BlockState state, LootContext.Builder builder) {
        List<ItemStack> drops = super.func_220076_a(state, builder);
        // The block entity comes from the loot context. When it is absent or not a
        // TelretraBlockEntity, the drops pass through untouched.
        Object entity = builder.func_216019_b(LootParameters.field_216288_h);
        if (entity instanceof TelretraBlockEntity) {
            TelretraBlockEntity telretraEntity = (TelretraBlockEntity) entity;
            for (ItemStack drop : drops) {
                // Only stacks of this block's own item are changed. Other drops keep their tags.
                if (drop.func_77973_b() == this.func_199767_j()) {
                    // The old tag is cleared first. A type that does not carry data then drops a
                    // bare item, and a carrying type gets only its carried data, with no leftover
                    // keys merged in.
                    drop.func_196083_e("BlockEntityTag");
                    if (telretraEntity.carries()) {
                        telretraEntity.saveToItem(drop);
                    }
                }
            }
        }
        return drops;
    }
}
