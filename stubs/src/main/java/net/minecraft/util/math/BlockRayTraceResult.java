// Stand-in for the host game (Minecraft 1.16.5): where a player's look hits a block, written from the mod's calls alone.
package net.minecraft.util.math;

import net.minecraft.util.Direction;
import net.minecraft.util.math.vector.Vector3d;

public class BlockRayTraceResult {
    private final Vector3d location;
    private final Direction direction;
    private final BlockPos pos;
    private final boolean inside;

    public BlockRayTraceResult(Vector3d location, Direction direction, BlockPos pos, boolean inside) {
        this.location = location;
        this.direction = direction;
        this.pos = pos;
        this.inside = inside;
    }

    public BlockPos pos() {
        return pos;
    }

    public Direction direction() {
        return direction;
    }

    public Vector3d location() {
        return location;
    }

    public boolean inside() {
        return inside;
    }
}
