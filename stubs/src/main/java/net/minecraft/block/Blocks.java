// Stand-in for the host game (Minecraft 1.16.5): the vanilla blocks and items the mod names, written from the mod's calls alone.
package net.minecraft.block;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.material.Material;
import net.minecraft.block.material.MaterialColor;
import net.minecraft.item.BlockItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.BarrelTileEntity;
import net.minecraft.tileentity.ChestTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.Registry;
import net.minecraft.world.IBlockReader;

/**
 * The vanilla blocks, each filed in the block registry under its id with its block item, and the
 * vanilla items that are no block's. A structure may name other vanilla blocks: {@link #named}
 * files a plain solid block for such an id on first use.
 */
public final class Blocks {
    private static final Material AIR_MATERIAL = new Material(true);
    private static final Material SOLID = new Material(false);
    private static final Material LIQUID = new Material(true);
    /** The blocks that have no item of their own. */
    private static final Set<String> NO_ITEM = Set.of("air", "wheat", "wall_torch", "soul_wall_torch", "water", "lava");
    /** The plain solid blocks that the mod's code, data and built-in pack name. */
    private static final List<String> PLAIN = List.of("cobblestone", "stone_bricks", "polished_andesite", "dirt",
            "grass_block", "oak_planks", "sand", "gravel", "oak_log", "birch_log", "spruce_log", "oak_leaves",
            "crafting_table", "glowstone", "sea_lantern", "jack_o_lantern", "shroomlight", "soul_lantern", "end_rod",
            "torch", "wall_torch", "soul_torch", "soul_wall_torch", "coal_ore", "iron_ore", "copper_ore", "gold_ore",
            "redstone_ore", "diamond_ore", "deepslate", "cobbled_deepslate", "deepslate_iron_ore",
            "deepslate_diamond_ore");
    /** The items that are no block's item and that the mod's code, data and built-in pack name. */
    private static final List<String> ITEMS = List.of("iron_ingot", "bread", "wheat", "wheat_seeds", "coal",
            "glowstone_dust", "raw_iron", "raw_copper", "raw_gold", "redstone", "diamond");
    /** What a broken block drops where that is not its own item: another item, or nothing ({@code ""}). */
    private static final Map<String, String> DROPS = Map.ofEntries(Map.entry("stone", "cobblestone"),
            Map.entry("grass_block", "dirt"), Map.entry("farmland", "dirt"), Map.entry("glass", ""),
            Map.entry("oak_leaves", ""), Map.entry("wheat", "wheat"), Map.entry("glowstone", "glowstone_dust"),
            Map.entry("wall_torch", "torch"), Map.entry("soul_wall_torch", "soul_torch"),
            Map.entry("coal_ore", "coal"), Map.entry("iron_ore", "raw_iron"), Map.entry("copper_ore", "raw_copper"),
            Map.entry("gold_ore", "raw_gold"), Map.entry("redstone_ore", "redstone"),
            Map.entry("diamond_ore", "diamond"), Map.entry("deepslate", "cobbled_deepslate"),
            Map.entry("deepslate_iron_ore", "raw_iron"), Map.entry("deepslate_diamond_ore", "diamond"));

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
        register("bedrock", new Block(solid(-1.0F, 3600000.0F)));
        register("water", new Block(new AbstractBlock.Properties(LIQUID, MaterialColor.field_151668_h)));
        register("lava", new Block(new AbstractBlock.Properties(LIQUID, MaterialColor.field_151668_h)));
        // In this stub each of these gets stone's hardness and resistance whatever its kind; in
        // the game dirt breaks at 0.5 and torches at once, for instance.
        PLAIN.forEach(path -> register(path, new Block(solid(1.5F, 6.0F))));
        ITEMS.forEach(path -> Registry.func_218322_a(Registry.field_212630_s, new ResourceLocation("minecraft", path),
                new Item(new Item.Properties())));
        // A plain item that stacks to one in this stub; the game's pickaxe also has durability and
        // mining speed.
        Registry.func_218322_a(Registry.field_212630_s, new ResourceLocation("minecraft", "iron_pickaxe"),
                new Item(new Item.Properties().func_200917_a(1)));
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
        if (!NO_ITEM.contains(path)) {
            Registry.func_218322_a(Registry.field_212630_s, id, new BlockItem(block, new Item.Properties()));
        }
        return block;
    }

    /** The item the block drops when broken: the one {@link #DROPS} names, else its own (or the empty item). */
    static Item drop(Block block) {
        ResourceLocation id = block.getRegistryName();
        String drop = id == null || !id.func_110624_b().equals("minecraft") ? null : DROPS.get(id.func_110623_a());
        // Silk touch and fortune never change this drop in this stub, and oak leaves never drop
        // saplings or sticks, unlike the game's loot tables.
        return drop == null ? block.func_199767_j() : Registry.field_212630_s
                .func_241873_b(new ResourceLocation("minecraft", drop)).orElse(ItemStack.field_190927_a.func_77973_b());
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
        // The game's block registry gives air for any unknown id; this stub instead files a new
        // stone-like block for a missing minecraft id.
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
