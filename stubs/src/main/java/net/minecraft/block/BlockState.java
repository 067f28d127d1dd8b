// Stand-in for the host game (Minecraft 1.16.5): one state of a block, written from the mod's calls alone.
package net.minecraft.block;

import java.util.Map;

import net.minecraft.block.material.Material;
import net.minecraft.state.Property;
import net.minecraft.state.StateHolder;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockReader;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        super(block, values);
    }

    public Block func_177230_c() {
        return owner;
    }

    public boolean func_203425_a(Block block) {
        return owner == block;
    }

    public boolean func_196958_f() {
        // Only the one air block counts as air in this stub; in the game cave and void air are air
        // too.
        return owner == Blocks.field_150350_a;
    }

    public Material func_185904_a() {
        return owner.material;
    }

    /** The time to break the block; negative when it cannot be broken. */
    public float func_185887_b(IBlockReader level, BlockPos pos) {
        return owner.hardness;
    }

    public SoundType func_215695_r() {
        return owner.soundType;
    }

    /** This state turned by the rotation, as its block turns it. */
    public BlockState func_185907_a(Rotation rotation) {
        return owner.func_185499_a(this, rotation);
    }
}
