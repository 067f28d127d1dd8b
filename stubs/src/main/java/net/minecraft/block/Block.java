// Stand-in for the host game (Minecraft 1.16.5): a block type with its states, written from the mod's calls alone.
package net.minecraft.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.BlockItemUseContext;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.loot.LootContext;
import net.minecraft.state.StateContainer;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.IItemProvider;
import net.minecraft.util.Mirror;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.world.World;

import org.jspecify.annotations.Nullable;

public class Block extends AbstractBlock implements IItemProvider {
    /** Every state of every block, in creation order: a state's index is its id. */
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    static {
        // The vanilla blocks are filed in the registries as soon as blocks are in use.
        Blocks.named(new ResourceLocation("minecraft", "air"));
    }

    protected final StateContainer<Block, BlockState> field_176227_L;
    private BlockState defaultState;

    public Block(AbstractBlock.Properties properties) {
        super(properties);
        StateContainer.Builder<Block, BlockState> builder = new StateContainer.Builder<>(this);
        func_206840_a(builder);
        this.field_176227_L = builder.create(BlockState::new);
        this.defaultState = field_176227_L.func_177621_b();
        // In this stub every constructed block gets state ids, registered or not, in construction
        // order; the game assigns them from the block registry.
        synchronized (STATE_IDS) {
            STATE_IDS.addAll(field_176227_L.possibleStates());
        }
    }

    /** The id of a state, or 0 (the first state ever made) when unknown. */
    public static int func_196246_j(@Nullable BlockState state) {
        synchronized (STATE_IDS) {
            int id = state == null ? -1 : STATE_IDS.indexOf(state);
            return Math.max(id, 0);
        }
    }

    /** The state of an id from {@link #func_196246_j}, or air when unknown. */
    public static BlockState func_196257_b(int id) {
        synchronized (STATE_IDS) {
            return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.field_150350_a.func_176223_P();
        }
    }

    /** Declares the properties of this block's states. */
    protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
    }

    public StateContainer<Block, BlockState> func_176194_O() {
        return field_176227_L;
    }

    public final BlockState func_176223_P() {
        return defaultState;
    }

    protected final void func_180632_j(BlockState state) {
        this.defaultState = state;
    }

    /** The state to place for the context. */
    public @Nullable BlockState func_196258_a(BlockItemUseContext context) {
        return func_176223_P();
    }

    /** Called after a living entity placed the block. */
    public void func_180633_a(World level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /** A player uses the block: passes unless overridden. */
    public ActionResultType func_225533_a_(BlockState state, World level, BlockPos pos, PlayerEntity player, Hand hand, BlockRayTraceResult hit) {
        return ActionResultType.PASS;
    }

    public BlockState func_185499_a(BlockState state, Rotation rotation) {
        return state;
    }

    public BlockState func_185471_a(BlockState state, Mirror mirror) {
        return state;
    }

    /** Called before a player breaks the block. */
    public void func_176208_a(World level, BlockPos pos, BlockState state, PlayerEntity player) {
    }

    /** The stacks the broken block drops: the item {@link Blocks} names for it, else its own when it has one. */
    public List<ItemStack> func_220076_a(BlockState state, LootContext.Builder builder) {
        // A fixed table with no loot context decides the drops in this stub, so tools,
        // enchantments and chances never count; the game rolls the block's loot table.
        List<ItemStack> drops = new ArrayList<>();
        ItemStack dropped = new ItemStack(Blocks.drop(this));
        if (!dropped.func_190926_b()) {
            drops.add(dropped);
        }
        return drops;
    }

    /** The item form of the block (the item made for it by its block item), or the empty item. */
    @Override
    public Item func_199767_j() {
        return Item.byBlock(this);
    }

    @Override
    public String toString() {
        ResourceLocation name = getRegistryName();
        // An unregistered block shows its class name in this stub; the game's defaulted registry
        // would show the air id.
        return "Block{" + (name == null ? getClass().getSimpleName() : name) + "}";
    }
}
