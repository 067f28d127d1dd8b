package telretra.compat.world;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs tasks at the start of the next server tick. Tasks queued while the queue drains wait for
 * the tick after.
 */
@Mod.EventBusSubscriber(modid = "telretra")
public final class NextTick {

   /**
    * A concurrent queue, so run may add tasks from any thread while the server thread drains it.
    */
   private static final Queue<Runnable> QUEUE = new ConcurrentLinkedQueue<>();

   private NextTick() {
   }

   static void run(Runnable task) {
      QUEUE.add(task);
   }

   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      if (event.phase != TickEvent.Phase.START) {
         return;
      }
      // Counting from the size at the start stops tasks added during the drain from running this
      // tick.
      for (int pending = QUEUE.size(); pending > 0; pending--) {
         Runnable task = QUEUE.poll();
         if (task != null) {
            // A task that throws stops the drain and leaves the rest queued for a later tick.
            task.run();
         }
      }
   }
}
