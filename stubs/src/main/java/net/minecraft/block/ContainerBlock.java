// Stand-in for the host game (Minecraft 1.16.5): a block with a tile entity, written from the mod's calls alone.
package net.minecraft.block;

public abstract class ContainerBlock extends Block implements ITileEntityProvider {
    protected ContainerBlock(AbstractBlock.Properties properties) {
        super(properties);
    }

    /** Drawn by its tile entity, not as a model. */
    @Override
    public BlockRenderType func_149645_b(BlockState state) {
        return BlockRenderType.INVISIBLE;
    }
}
