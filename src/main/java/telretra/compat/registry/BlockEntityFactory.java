/*
 * The functional shape of a block entity constructor, so that a constructor reference taking a
 * position and a state can serve as a factory.
 */
package telretra.compat.registry;

import net.minecraft.block.BlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/** Makes a block entity at a position for a block state. */
@FunctionalInterface
public interface BlockEntityFactory<T extends TileEntity> {
    T create(BlockPos pos, BlockState state);
}
