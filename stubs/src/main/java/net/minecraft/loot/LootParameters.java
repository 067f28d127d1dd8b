// Stand-in for the host game (Minecraft 1.16.5): the loot context values the mod reads, written from the mod's calls alone.
package net.minecraft.loot;

import net.minecraft.tileentity.TileEntity;

/**
 * Holds only the block-entity key; the game's class defines many more.
 */
public final class LootParameters {
    /** The tile entity of the broken block. */
    public static final LootParameter<TileEntity> field_216288_h = new LootParameter<>("block_entity");

    private LootParameters() {
    }
}
