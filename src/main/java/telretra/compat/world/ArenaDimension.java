package telretra.compat.world;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DimensionType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * The arena dimension: its id, type and registration. The level behind it is built by
 * {@link ArenaGenerator}, a void chunk generator.
 */
public final class ArenaDimension {

   /**
    * Also the key returned by key() and the id the ticker looks up. It must not clash with another
    * registered dimension id.
    */
   public static final int ID = 2626;

   /**
    * Being non-null marks install as done. ArenaProvider reads it through type().
    */
   private static DimensionType type;

   private ArenaDimension() {
   }

   /** Register the dimension's type and id and the arena ticker; only once. */
   public static synchronized void install() {
      // A second call returns here, so the type, the id and the ticker are registered only once.
      if (type != null) {
         return;
      }
      type = DimensionType.register("telretra_arena", "_telretra_arena", ID, ArenaProvider.class, true);
      DimensionManager.registerDimension(ID, type);
      MinecraftForge.EVENT_BUS.register(new Ticker());
   }

   /**
    * The server loop skips every dimension but the overworld when the nether is disabled; in that
    * case this ticks the arena itself at the end of each server tick.
    */
   public static final class Ticker {

      Ticker() {
      }

      @SubscribeEvent
      public void tick(TickEvent.ServerTickEvent event) {
         // Acts only in the END phase, so the arena runs once per server tick, after the server's
         // own ticking.
         if (event.phase != TickEvent.Phase.END) {
            return;
         }
         MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
         // When this is true the server loop already ticks the arena, and ticking here too would
         // run it twice per tick.
         if (server.func_71255_r()) {
            return;
         }
         WorldServer arena = DimensionManager.getWorld(ID);
         if (arena == null) {
            return;       // the arena is not loaded
         }
         // The pre and post world tick events wrap the arena's tick, as they would any world the
         // server ticks.
         FMLCommonHandler.instance().onPreWorldTick(arena);
         arena.func_72835_b();
         arena.func_72939_s();
         arena.func_73039_n().func_72788_a();
         FMLCommonHandler.instance().onPostWorldTick(arena);
      }
   }

   static DimensionType type() {
      return type;
   }

   /** The dimension's id, boxed as the level registry's key. */
   public static Integer key() {
      // Boxed on each call. 2626 lies outside the guaranteed Integer cache, so compare keys with
      // equals, not ==.
      return ID;
   }
}
