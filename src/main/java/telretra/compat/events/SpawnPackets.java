package telretra.compat.events;

import net.minecraft.entity.Entity;
import net.minecraft.network.IPacket;

/**
 * How an entity reaches a client: Forge's own spawn packet, which carries the extra data a
 * custom entity type needs.
 */
public final class SpawnPackets {

	private SpawnPackets() {}

	public static IPacket<?> of(Entity entity) {
		// Spawn packets always go through NetworkHooks rather than a vanilla packet.
		return net.minecraftforge.fml.network.NetworkHooks.getEntitySpawningPacket(entity);
	}
}
