// Stand-in for the host game (Minecraft 1.16.5): block access to a server level, written from the mod's calls alone.
package net.minecraft.world;

import net.minecraft.block.BlockState;
import net.minecraft.util.math.BlockPos;

public interface IServerWorld extends IBlockReader {
    /** Sets the block; flags say whom to tell. Returns whether anything changed. */
    boolean func_180501_a(BlockPos pos, BlockState state, int flags);
}
