// Stand-in for the Forge host (1.16.5): the Forge registries the loader fires registry events for.
package net.minecraftforge.registries;

import net.minecraft.block.Block;
import net.minecraft.entity.EntityType;
import net.minecraft.item.Item;
import net.minecraft.tileentity.TileEntityType;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.Registry;

/** Blocks, items, tile entity types and entity types; the first, second and last share the game registries. */
public final class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>(Block.class, Registry.field_212618_g);
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(Item.class, Registry.field_212630_s);
    /**
     * Unlike Forge, which also puts tile entity types into the game registry, this stub keeps them
     * in a separate registry.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final IForgeRegistry<TileEntityType<?>> TILE_ENTITIES = new ForgeRegistry<>((Class) TileEntityType.class, new ResourceLocation("block_entity_type"));
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final IForgeRegistry<EntityType<?>> ENTITIES = new ForgeRegistry<>((Class) EntityType.class, Registry.field_212629_r);

    private ForgeRegistries() {
    }
}
