// Stand-in for the host game (Minecraft 1.16.5): an item type, written from the mod's calls alone.
package net.minecraft.item;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.ActionResult;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.IItemProvider;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.world.World;
import net.minecraftforge.registries.ForgeRegistryEntry;

import org.jspecify.annotations.Nullable;

public class Item extends ForgeRegistryEntry<Item> implements IItemProvider {
    /** The item of each block that has one, filled as block items are made. */
    private static final Map<Block, Item> BY_BLOCK = new ConcurrentHashMap<>();
    /** The empty item: what empty stacks hold. */
    static final Item AIR = new Item(new Properties());

    private final int maxStackSize;
    private final Rarity rarity;
    final @Nullable ItemGroup group;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
        this.group = properties.group;
    }

    /** The item made for the block, or the empty item. */
    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, AIR);
    }

    static void bind(Block block, Item item) {
        BY_BLOCK.put(block, item);
    }

    @Override
    public Item func_199767_j() {
        return this;
    }

    /** Used on a block: passes unless overridden. */
    public ActionResultType func_195939_a(ItemUseContext context) {
        return ActionResultType.PASS;
    }

    /** Used in the air: passes unless overridden. */
    public ActionResult<ItemStack> func_77659_a(World level, PlayerEntity player, Hand hand) {
        // Always passes here; the game's item starts eating when it is a food.
        return new ActionResult<>(ActionResultType.PASS, player.func_184586_b(hand));
    }

    /** Adds lines to the tooltip; none by default. */
    public void func_77624_a(ItemStack stack, @Nullable World level, List<ITextComponent> lines, ITooltipFlag flag) {
    }

    /** A stack of one. */
    public ItemStack func_190903_i() {
        return new ItemStack(this);
    }

    /** The most a stack of this item holds. */
    int maxStackSize() {
        return maxStackSize;
    }

    /** The translation key: {@code item.<namespace>.<path>}. */
    protected String descriptionId() {
        ResourceLocation id = getRegistryName();
        return id == null ? "item.unregistered" : "item." + id.func_110624_b() + "." + id.func_110623_a();
    }

    /** The shown name of a stack of this item. */
    public ITextComponent func_200295_i(ItemStack stack) {
        return new TranslationTextComponent(descriptionId());
    }

    @Override
    public String toString() {
        // Gives the full namespaced id here; the game's item gives only the path.
        ResourceLocation id = getRegistryName();
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    public static class Properties {
        private int maxStackSize = 64;
        private Rarity rarity = Rarity.COMMON;
        private @Nullable ItemGroup group;

        public Properties func_200916_a(ItemGroup group) {
            this.group = group;
            return this;
        }

        public Properties func_200917_a(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties func_208103_a(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
    }
}
