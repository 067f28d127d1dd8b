package telretra.compat.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.ForgeChunkManager;
import net.minecraftforge.common.ForgeChunkManager.Ticket;

/**
 * Keeps the arena's chunks loaded through {@link ForgeChunkManager} tickets, held per world. The
 * {@link #install(Object)} callback releases any tickets reloaded from the world's save.
 */
public final class ArenaChunks {

   /**
    * Guarded by the class lock in force, unforce and unforceAll. A world's list is created on its
    * first force and is removed only by unforceAll.
    */
   private static final Map<World, List<Ticket>> TICKETS = new HashMap<>();

   /**
    * Set by install. force throws while this is null, but only when it needs a new ticket.
    */
   private static Object mod;

   private ArenaChunks() {
   }

   /** Bind the mod instance and register the reload-release callback. */
   public static void install(Object modContainer) {
      mod = modContainer;
      // Tickets restored from the save are released at once. Chunks forced in an earlier session
      // therefore never stay loaded, and only tickets requested by force are tracked.
      ForgeChunkManager.setForcedChunkLoadingCallback(modContainer, (tickets, world) -> tickets.forEach(ForgeChunkManager::releaseTicket));
   }

   /** Hold the chunk at ({@code x}, {@code z}) loaded; idempotent, reusing a ticket with room before requesting a new one. */
   public static synchronized void force(WorldServer world, int x, int z) {
      ChunkPos pos = new ChunkPos(x, z);
      List<Ticket> held = TICKETS.computeIfAbsent(world, dimension -> new ArrayList<>());
      // First pass: if a ticket already holds the chunk, nothing new is forced, so repeated calls
      // never use up ticket slots.
      for (Ticket ticket : held) {
         if (ticket.getChunkList().contains(pos)) {
            world.func_72863_F().func_186025_d(x, z);
            return;
         }
      }
      // Second pass: fill any ticket below its chunk depth before asking for another, since each
      // new ticket counts against the mod's allowance.
      for (Ticket ticket : held) {
         if (ticket.getChunkList().size() < ticket.getChunkListDepth()) {
            ForgeChunkManager.forceChunk(ticket, pos);
            world.func_72863_F().func_186025_d(x, z);
            return;
         }
      }
      if (mod == null) {
         throw new IllegalStateException("ArenaChunks.install was not called (pre-initialisation)");
      }
      Ticket ticket = ForgeChunkManager.requestTicket(mod, world, ForgeChunkManager.Type.NORMAL);
      // requestTicket returns null once the mod's ticket allowance is used up.
      if (ticket == null) {
         throw new IllegalStateException("no chunk ticket left for the arena");
      }
      held.add(ticket);
      ForgeChunkManager.forceChunk(ticket, pos);
      world.func_72863_F().func_186025_d(x, z);
   }

   /** Unforce the chunk at ({@code x}, {@code z}) on every ticket holding it. */
   public static synchronized void unforce(WorldServer world, int x, int z) {
      ChunkPos pos = new ChunkPos(x, z);
      // Emptied tickets stay in the list, and force refills them through the depth check.
      for (Ticket ticket : TICKETS.getOrDefault(world, Collections.emptyList())) {
         if (ticket.getChunkList().contains(pos)) {
            ForgeChunkManager.unforceChunk(ticket, pos);
         }
      }
   }

   /** Release every ticket held for {@code world}. */
   public static synchronized void unforceAll(WorldServer world) {
      List<Ticket> held = TICKETS.remove(world);
      if (held != null) {
         held.forEach(ForgeChunkManager::releaseTicket);
      }
   }

   /** Whether the chunk at the packed {@code chunkPos} is loaded, without loading it. */
   public static boolean isLoaded(WorldServer world, long chunkPos) {
      // Same layout as LevelCalls.chunkX and chunkZ: low 32 bits x, high 32 bits z. Example:
      // 0x00000002FFFFFFFF gives x -1, z 2.
      int x = (int) chunkPos;
      int z = (int) (chunkPos >> 32);
      return world.func_72863_F().func_186026_b(x, z) != null;
   }
}
