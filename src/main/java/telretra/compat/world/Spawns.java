package telretra.compat.world;

import net.minecraft.entity.Entity;
import net.minecraft.world.server.ServerWorld;

/**
 * Entity spawning helpers.
 *
 * <p>
 * {@link #spawnFresh} removes a dead entity the world still holds under the new entity's uuid
 * before adding it. A live entity with the same uuid is left alone.
 */
public final class Spawns {

   private Spawns() {
   }

   /** Adds {@code entity} to {@code level}, after removing any dead entity still held under its uuid. */
   public static boolean spawnFresh(ServerWorld level, Entity entity) {
      Entity stale = level.func_217461_a(entity.func_110124_au());
      // The stale != entity test means an entity already in the world is never removed by its own
      // spawn. Only a dead holder of the uuid is removed.
      if (stale != null && stale != entity && stale.field_70128_L) {
         level.removeEntity(stale);
      }
      return level.func_217376_c(entity);
   }
}
