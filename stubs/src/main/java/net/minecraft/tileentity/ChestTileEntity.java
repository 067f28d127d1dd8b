// Stand-in for the host game (Minecraft 1.16.5): the tile entity of a vanilla chest (27 slots), written from the mod's calls alone.
package net.minecraft.tileentity;

import net.minecraft.util.ResourceLocation;

public class ChestTileEntity extends LockableTileEntity {
    /**
     * This type has no valid blocks and is not the game's registered chest type.
     */
    private static final TileEntityType<ChestTileEntity> TYPE = named(TileEntityType.Builder.func_223042_a(ChestTileEntity::new).func_206865_a(null));

    public ChestTileEntity() {
        super(TYPE, 27);
    }

    private static TileEntityType<ChestTileEntity> named(TileEntityType<ChestTileEntity> type) {
        type.setRegistryName(new ResourceLocation("minecraft", "chest"));
        return type;
    }
}
