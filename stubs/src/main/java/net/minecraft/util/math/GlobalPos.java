// Stand-in for the host game (Minecraft 1.16.5): a block position in a named level, written from the mod's calls alone.
package net.minecraft.util.math;

import java.util.Objects;

import net.minecraft.util.RegistryKey;
import net.minecraft.world.World;

public final class GlobalPos {
    private final RegistryKey<World> dimension;
    private final BlockPos pos;

    private GlobalPos(RegistryKey<World> dimension, BlockPos pos) {
        this.dimension = dimension;
        this.pos = pos;
    }

    public static GlobalPos func_239648_a_(RegistryKey<World> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GlobalPos global && global.dimension.equals(dimension) && global.pos.equals(pos);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimension, pos);
    }

    @Override
    public String toString() {
        return dimension + " " + pos;
    }
}
