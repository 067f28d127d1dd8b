// Stand-in for the host game (Minecraft 1.16.5): the vanilla blocks the mod names, written from the mod's calls alone.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.material.MaterialColor;
import net.minecraft.item.BlockItem;
import net.minecraft.item.Item;
import net.minecraft.tileentity.BarrelTileEntity;
import net.minecraft.tileentity.ChestTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.Registry;
import net.minecraft.world.IBlockReader;

/**
 * The vanilla blocks, each filed in the block registry under its id with its block item. A
 * structure may name other vanilla blocks: {@link #named} files a plain solid block for such an id
 * on first use.
 */
public final class Blocks {
    private static final Material AIR_MATERIAL = new Material(true);
    private static final Material SOLID = new Material(false);

    public static final Block field_150350_a = register("air", new Block(new AbstractBlock.Properties(AIR_MATERIAL, MaterialColor.field_151668_h)));
    public static final Block field_150348_b = register("stone", new Block(solid(1.5F, 6.0F)));
    public static final Block field_150359_w = register("glass", new Block(solid(0.3F, 0.3F)));
    public static final Block field_150411_aY = register("iron_bars", new Block(solid(5.0F, 6.0F)));
    public static final Block field_150458_ak = register("farmland", new Block(solid(0.6F, 0.6F)));
    public static final Block field_222422_lK = register("lantern", new Block(solid(3.5F, 3.5F)));

    static {
        register("chest", new StorageBlock(solid(2.5F, 2.5F)) {
            @Override
            public TileEntity func_196283_a_(IBlockReader level) {
                return new ChestTileEntity();
            }
        });
        register("barrel", new StorageBlock(solid(2.5F, 2.5F)) {
            @Override
            public TileEntity func_196283_a_(IBlockReader level) {
                return new BarrelTileEntity();
            }
        });
        register("wheat", new CropsBlock(solid(0.0F, 0.0F)));
    }

    private Blocks() {
    }

    private static AbstractBlock.Properties solid(float hardness, float resistance) {
        return new AbstractBlock.Properties(SOLID, MaterialColor.field_151668_h).func_200948_a(hardness, resistance);
    }

    /** Files the block, and a block item for it, under {@code minecraft:<path>}. */
    private static <B extends Block> B register(String path, B block) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        Registry.func_218322_a(Registry.field_212618_g, id, block);
        if (!path.equals("air") && !(block instanceof CropsBlock)) {
            Registry.func_218322_a(Registry.field_212630_s, id, new BlockItem(block, new Item.Properties()));
        }
        return block;
    }

    /**
     * The block registered under {@code id}; an unknown {@code minecraft} id gets a plain solid
     * block filed under it, any other unknown id gives air.
     */
    public static synchronized Block named(ResourceLocation id) {
        Block known = Registry.field_212618_g.func_241873_b(id).orElse(null);
        if (known != null) {
            return known;
        }
        if (!id.func_110624_b().equals("minecraft")) {
            return field_150350_a;
        }
        return register(id.func_110623_a(), new Block(solid(1.5F, 6.0F)));
    }

    /** A vanilla storage block: its tile entity holds items. */
    private abstract static class StorageBlock extends ContainerBlock {
        StorageBlock(AbstractBlock.Properties properties) {
            super(properties);
        }

        @Override
        public BlockRenderType func_149645_b(BlockState state) {
            return BlockRenderType.MODEL;
        }
    }
}
