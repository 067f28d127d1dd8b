// Stand-in for the Minecraft host (1.16.5): a tile entity's update for the client.
package net.minecraft.network.play.server;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.BlockPos;

/** A tile entity's position, an action number and its update tag. */
public class SUpdateTileEntityPacket implements IPacket<Object> {
    private final BlockPos pos;
    private final int action;
    private final CompoundNBT tag;

    public SUpdateTileEntityPacket(BlockPos pos, int action, CompoundNBT tag) {
        this.pos = pos;
        this.action = action;
        this.tag = tag;
    }

    public BlockPos pos() {
        return pos;
    }

    public int action() {
        return action;
    }

    /** The update tag. */
    public CompoundNBT func_148857_g() {
        return tag;
    }
}
