// Stand-in for the host game (Minecraft 1.16.5): a player placing a block, written from the mod's calls alone.
package net.minecraft.item;

import net.minecraft.util.math.BlockPos;

public class BlockItemUseContext extends ItemUseContext {
    private final BlockPos placeAt;

    public BlockItemUseContext(ItemUseContext context) {
        super(context.func_195991_k(), context.func_195999_j(), context.hand(), context.func_195996_i(), context.hit());
        BlockPos clicked = context.func_195995_a();
        // Only the material's replaceable flag decides here; the game asks the clicked block state
        // itself.
        this.placeAt = context.func_195991_k().func_180495_p(clicked).func_185904_a().func_76222_j()
                ? clicked
                : clicked.func_177972_a(context.func_196000_l());
    }

    /** Where the block goes: the clicked block when it gives way, else its neighbour on the clicked face. */
    @Override
    public BlockPos func_195995_a() {
        return placeAt;
    }
}
