package telretra.compat.loader;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SUpdateTileEntityPacket;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityType;

import telretra.compat.base.BlockEntityHooks;

/**
 * TileEntity glue over the vendor-neutral block-entity contract: Minecraft-facing update packets
 * funnelled into the loader-free sync hooks.
 */
public abstract class LoaderBlockEntity extends TileEntity implements BlockEntityHooks {

	protected LoaderBlockEntity(TileEntityType<?> type) {
		super(type);
	}

	/** The update packet carrying this block entity's update tag. */
	protected final SUpdateTileEntityPacket syncPacket() {
		// The packet carries this block entity's own position, action number 0 and the update tag.
		return new SUpdateTileEntityPacket(field_174879_c, 0, func_189517_E_());
	}

	/** Applies a received update tag when this block entity syncs to the client. */
	public final void onDataPacket(NetworkManager connection, SUpdateTileEntityPacket packet) {
		// Packets are dropped unless syncsToClient() holds, so the update hooks decide whether
		// client state changes.
		if (syncsToClient()) {
			handleUpdateTag(func_195044_w(), packet.func_148857_g());
		}
	}
}
