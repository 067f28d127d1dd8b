package telretra.compat.marker;

import java.util.List;
import java.util.Optional;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.server.ServerWorld;

import telretra.compat.RuntimeCompat;
import telretra.compat.events.SpawnPackets;
import telretra.compat.registry.EntitySettings;
import telretra.compat.registry.Registrar;
import telretra.compat.world.Compat;

/**
 * Spawning and finding {@linkplain MarkerEntity marker entities}.
 */
public final class Markers {

    /**
     * The type is registered while the class initialises. This is why register() has an empty body
     * and only needs to be called.
     */
    private static final EntityType<MarkerEntity> TYPE
        = Registrar.entity("marker", MarkerEntity::new, EntitySettings.sized(0.25F, 0.25F));

    private Markers() {

    }

    /**
     * Calling this loads the class, which registers the marker entity type.
     */
    public static void register() {
    }

    /**
     * The registered entity type of markers.
     *
     * @return the marker {@link EntityType}
     */
    public static EntityType<MarkerEntity> type() {
        return Markers.TYPE;
    }

    /**
     * To spawn a marker in a world.
     *
     * @param world  the server's world to which to add it
     * @param marker how to make such a marker
     * @return the spawned entity, or empty if it could not be created
     */
    public static Optional<Entity> spawn(ServerWorld world, BlockMarker marker) {
        // If creation gives null, the result is empty and nothing is added to the world.
        MarkerEntity created = Markers.TYPE.func_200721_a(world);
        if (created == null) {
            return Optional.empty();
        }

        // fromCentre turns the record's (0,1) translation into an offset around the entity's
        // position.
        created.show(marker.state(), marker.fromCentre(), marker.scale());
        // Position, glow and tags are all set before the entity is added below. It therefore
        // enters the world fully configured.
        created.func_70107_b(marker.x(), marker.y(), marker.z());
        created.func_184195_f(marker.glowing());
        marker.tags().forEach(created::func_184211_a);
        world.func_217376_c(created);
        return Optional.of(created);
    }

    /**
     * Markers within a box that carry a given {@linkplain Entity#func_184216_O() tag}.
     *
     * @param world the {@linkplain ServerWorld server's level} in which to seek such entities
     * @param box   the volume to search
     * @param code  the tag the markers must have
     * @return the matching entities, even those with the tag in addition to others
     */
    public static List<Entity> tagged(ServerWorld world, AxisAlignedBB box, String code) {
        // The test is membership, so a marker carrying other tags besides code still matches. Only
        // MarkerEntity instances are considered.
        return RuntimeCompat.listCopyOf(Compat.entities(world, MarkerEntity.class, box, found -> found.func_184216_O().contains(code)));
    }

    /**
     * The packet that spawns a marker on a client.
     *
     * @param marker what to spawn
     * @return the spawn packet
     */
    static IPacket<?> addPacket(MarkerEntity marker) {
        return SpawnPackets.of(marker);
    }

}
