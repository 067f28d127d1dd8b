// Stand-in for the host game (Minecraft 1.16.5): read access to blocks, written from the mod's calls alone.
package net.minecraft.world;

import net.minecraft.block.BlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

import org.jspecify.annotations.Nullable;

public interface IBlockReader {
    BlockState func_180495_p(BlockPos pos);

    @Nullable TileEntity func_175625_s(BlockPos pos);
}
