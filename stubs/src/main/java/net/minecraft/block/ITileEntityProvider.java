// Stand-in for the host game (Minecraft 1.16.5): a block that owns a tile entity, written from the mod's calls alone.
package net.minecraft.block;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.IBlockReader;

import org.jspecify.annotations.Nullable;

public interface ITileEntityProvider {
    /** A new tile entity for the block. */
    @Nullable TileEntity func_196283_a_(IBlockReader level);
}
