package telretra.compat.registry;

import java.util.function.Function;

import net.minecraft.block.AbstractBlock;
import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.material.MaterialColor;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.item.BlockItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityType;
import net.minecraft.util.ResourceLocation;

import telretra.common.TelretraMod;
import telretra.common.content.SummonEgg;
import telretra.compat.loader.Enlist;

/**
 * Creation helpers for registry-bound game objects.
 *
 * <p>These return the objects fully built but do <em>not</em> register
 * them; they are queued in a {@link Ledger} and handed over together
 * by {@link #registerAll()}.
 */
public final class Registrar {

    /**
     * One ledger serves every helper, so after registerAll each helper below throws
     * IllegalStateException.
     */
    private static final Ledger LEDGER = new Ledger();

    private Registrar() {
    }

    /** Creates a block and queues it under {@code path}. */
    public static <B extends Block> B block(String path,
            Function<AbstractBlock.Properties, B> factory, BlockSettings s) {
        // The factory receives properties already set with the material, the tint's color, and the
        // hardness and resistance from the settings.
        B block = factory.apply(
                AbstractBlock.Properties.func_200949_a(Material.field_151573_f, color(s.tint()))
                        .func_200948_a(s.hardness(), s.resistance()));
        // The object is built before it is queued, so a malformed or duplicate path throws only
        // after construction, and that object is never returned.
        LEDGER.add(Ledger.Kind.BLOCK, path, block);
        return block;
    }

    /** Creates a block's item form and queues it under {@code path}. */
    public static BlockItem blockItem(String path, Block block) {
        BlockItem item = new BlockItem(block, tabbed());
        LEDGER.add(Ledger.Kind.ITEM, path, item);
        return item;
    }

    /** Creates an item and queues it under {@code path}. */
    public static <I extends Item> I item(String path,
            Function<Item.Properties, I> factory, ItemSettings s) {
        Item.Properties p = tabbed();
        // Only a size other than 64 is applied; 64 is left to the properties' default.
        if (s.stackSize() != 64) {
            p.func_200917_a(s.stackSize());
        }
        I item = factory.apply(p);
        LEDGER.add(Ledger.Kind.ITEM, path, item);
        return item;
    }

    /** Creates a mob's summoning egg and queues it under {@code path}. */
    public static Item spawnEgg(String path, EntityType<?> type) {
        Item egg = new SummonEgg(type, tabbed());
        LEDGER.add(Ledger.Kind.ITEM, path, egg);
        return egg;
    }

    /** Creates a block entity type and queues it under {@code path}. */
    public static <T extends TileEntity> TileEntityType<T> blockEntity(String path,
            BlockEntityFactory<T> factory, Block... blocks) {
        TileEntityType<T> type = Enlist.blockEntityType(factory, blocks);
        LEDGER.add(Ledger.Kind.BLOCK_ENTITY, path, type);
        return type;
    }

    /** Creates an entity type and queues it under {@code path}. */
    public static <E extends Entity> EntityType<E> entity(String path,
            EntityType.IFactory<E> factory, EntitySettings s) {
        EntityType<E> type = EntityType.Builder.func_220322_a(factory, EntityClassification.MISC)
                .func_220321_a(s.width(), s.height())
                .func_233608_b_(s.updateInterval())
                .func_206830_a(TelretraMod.id(path).toString());
        LEDGER.add(Ledger.Kind.ENTITY, path, type);
        return type;
    }

    /** Queues a custom stat and returns its identifier for awarding. */
    public static ResourceLocation stat(String path, StatFormat format) {
        LEDGER.add(Ledger.Kind.STAT, path, format);
        // The returned id comes from the same path the stat is queued under.
        return TelretraMod.id(path);
    }

    /** Drains the ledger and registers everything queued; later additions are rejected. */
    public static void registerAll() {
        // A second call drains nothing, because the ledger was emptied by the first.
        Enlist.registerAll(LEDGER.drain());
    }

    private static Item.Properties tabbed() {
        // Every item made here goes into the same item group.
        return new Item.Properties().func_200916_a(ItemGroup.field_78028_d);
    }

    // maps each tint to its MaterialColor
    private static MaterialColor color(Tint tint) {
        switch (tint) {
            case METAL: return MaterialColor.field_151668_h;
            case COLOR_GREEN: return MaterialColor.field_151651_C;
            case WOOD: return MaterialColor.field_151663_o;
            case DIAMOND: return MaterialColor.field_151648_G;
            case COLOR_BLACK: return MaterialColor.field_151646_E;
            case COLOR_ORANGE: return MaterialColor.field_151676_q;
            // A tint with no case here throws instead of falling back to some color.
            default: throw new IncompatibleClassChangeError();
        }
    }

}
