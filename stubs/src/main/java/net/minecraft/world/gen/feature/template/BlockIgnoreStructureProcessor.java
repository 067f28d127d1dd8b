// Stand-in for the host game (Minecraft 1.16.5): leaves some blocks out of a placed template, written from the mod's calls alone.
package net.minecraft.world.gen.feature.template;

import java.util.List;

import net.minecraft.block.Block;

import org.jspecify.annotations.Nullable;

public class BlockIgnoreStructureProcessor extends StructureProcessor {
    private final List<Block> ignored;

    public BlockIgnoreStructureProcessor(List<Block> ignored) {
        this.ignored = List.copyOf(ignored);
    }

    @Override
    public Template.@Nullable BlockInfo process(Template.BlockInfo block) {
        return ignored.contains(block.state().func_177230_c()) ? null : block;
    }
}
