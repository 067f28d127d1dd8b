// Stand-in for the Forge host (1.16.5): the packet that shows a modded entity to clients.
package net.minecraftforge.fml.network;

import net.minecraft.entity.Entity;
import net.minecraft.network.IPacket;

/** Network helpers. */
public final class NetworkHooks {
    private NetworkHooks() {
    }

    /** The spawn packet of {@code entity}; it names the entity it shows. */
    public static IPacket<?> getEntitySpawningPacket(Entity entity) {
        return new SpawnEntity(entity);
    }

    /** A modded entity's spawn packet. */
    public record SpawnEntity(Entity entity) implements IPacket<Object> {
    }
}
