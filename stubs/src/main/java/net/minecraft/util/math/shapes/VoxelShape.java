// Stand-in for the host game (Minecraft 1.16.5): a block-space shape, here one box, written from the mod's calls alone.
package net.minecraft.util.math.shapes;

import net.minecraft.util.math.AxisAlignedBB;

public class VoxelShape {
    private final AxisAlignedBB box;

    VoxelShape(AxisAlignedBB box) {
        this.box = box;
    }

    /** The shape moved by the offsets. */
    public VoxelShape func_197751_a(double dx, double dy, double dz) {
        return new VoxelShape(box.move(dx, dy, dz));
    }

    /** The box the shape covers. */
    public AxisAlignedBB box() {
        return box;
    }
}
