// Stand-in for the host game (Minecraft 1.16.5): the tile entity of a vanilla barrel (27 slots), written from the mod's calls alone.
package net.minecraft.tileentity;

import net.minecraft.util.ResourceLocation;

public class BarrelTileEntity extends LockableTileEntity {
    /**
     * This type has no valid blocks and is not the game's registered barrel type.
     */
    private static final TileEntityType<BarrelTileEntity> TYPE = named(TileEntityType.Builder.func_223042_a(BarrelTileEntity::new).func_206865_a(null));

    public BarrelTileEntity() {
        super(TYPE, 27);
    }

    private static TileEntityType<BarrelTileEntity> named(TileEntityType<BarrelTileEntity> type) {
        type.setRegistryName(new ResourceLocation("minecraft", "barrel"));
        return type;
    }
}
