package telretra.compat.registry;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;

import telretra.compat.RuntimeCompat;

/**
 * The 1.12.2 compatibility {@code BlockEntityType}: an identity, the tile entity
 * factory and the blocks it is valid for. The tile class is found lazily by
 * creating one instance for the first block's default state.
 */
public final class BlockEntityType<T extends TileEntity> {
    private final ResourceLocation id;
    private final BlockEntityFactory<T> factory;
    private final List<Block> blocks;
    private Class<? extends TileEntity> tileClass;

    /**
     * The order of blocks matters, because the first block drives tileClass.
     */
    public BlockEntityType(ResourceLocation id, BlockEntityFactory<T> factory, Block... blocks) {
        this.id = id;
        this.factory = factory;
        this.blocks = RuntimeCompat.listOf(blocks);
    }

    public ResourceLocation id() {
        return id;
    }

    public List<Block> blocks() {
        return blocks;
    }

    /**
     * Any state whose block is in the list counts as valid.
     */
    public boolean isValid(IBlockState state) {
        return blocks.contains(state.func_177230_c());
    }

    public T create(BlockPos pos, IBlockState state) {
        return factory.create(pos, state);
    }

    /**
     * Synchronized so that concurrent first calls build the probe instance only once. It needs at
     * least one block and probes at BlockPos.field_177992_a.
     */
    @SuppressWarnings("unchecked")
    public synchronized Class<? extends TileEntity> tileClass() {
        if (tileClass == null) {
            tileClass = factory.create(BlockPos.field_177992_a, blocks.get(0).func_176223_P()).getClass();
        }
        return tileClass;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
