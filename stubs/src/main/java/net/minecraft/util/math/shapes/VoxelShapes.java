// Stand-in for the host game (Minecraft 1.16.5): shape factory, written from the mod's calls alone.
package net.minecraft.util.math.shapes;

import net.minecraft.util.math.AxisAlignedBB;

public final class VoxelShapes {
    private VoxelShapes() {}

    /** The full unit block. */
    public static VoxelShape func_197868_b() {
        return new VoxelShape(new AxisAlignedBB(0, 0, 0, 1, 1, 1));
    }
}
