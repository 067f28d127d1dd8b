// Stand-in for the host game (Minecraft 1.16.5): one 16x16 column of a level, written from the mod's calls alone.
package net.minecraft.world.chunk;

import java.util.Map;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

public class Chunk {
    private final Map<BlockPos, TileEntity> tileEntities;

    /** A column holding these tile entities. */
    public Chunk(Map<BlockPos, TileEntity> tileEntities) {
        this.tileEntities = tileEntities;
    }

    /** The tile entities in the column, by position. */
    public Map<BlockPos, TileEntity> func_177434_r() {
        return tileEntities;
    }
}
