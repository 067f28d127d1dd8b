// Stand-in for the host game (Minecraft 1.16.5): the item that places a block, written from the mod's calls alone.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        Item.bind(block, this);
    }

    public Block block() {
        return block;
    }

    /**
     * Places the block where the context says, in the state the block chooses, tells the block who
     * placed it and uses up one item (not in creative mode).
     */
    @Override
    public ActionResultType func_195939_a(ItemUseContext context) {
        BlockItemUseContext place = new BlockItemUseContext(context);
        World level = place.func_195991_k();
        BlockPos pos = place.func_195995_a();
        if (!level.func_180495_p(pos).func_185904_a().func_76222_j()) {
            return ActionResultType.FAIL;
        }
        // Placed without the game's checks that the state can survive there and is not blocked by
        // entities, and no place sound is played.
        BlockState state = block.func_196258_a(place);
        if (state == null || !level.func_180501_a(pos, state, 11)) {
            return ActionResultType.FAIL;
        }
        PlayerEntity player = place.func_195999_j();
        ItemStack stack = place.func_195996_i();
        block.func_180633_a(level, pos, level.func_180495_p(pos), player, stack);
        if (player == null || !player.func_184812_l_()) {
            stack.func_190918_g(1);
        }
        return level.func_201670_d() ? ActionResultType.SUCCESS : ActionResultType.CONSUME;
    }

    /** Block items are named after their block: {@code block.<namespace>.<path>}. */
    @Override
    protected String descriptionId() {
        ResourceLocation id = block.getRegistryName();
        return id == null ? super.descriptionId() : "block." + id.func_110624_b() + "." + id.func_110623_a();
    }
}
