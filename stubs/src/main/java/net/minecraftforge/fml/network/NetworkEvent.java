// Stand-in for the Forge host (1.16.5): a network message arriving, and its context.
package net.minecraftforge.fml.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.NetworkManager;
import net.minecraftforge.eventbus.api.Event;

import org.jspecify.annotations.Nullable;

/** A network event. */
public class NetworkEvent extends Event {
    /** Where a message came from, and the work it leaves for the receiving side's main thread. */
    public static class Context {
        private final NetworkDirection direction;
        private final NetworkManager connection;
        private final List<Runnable> work = new ArrayList<>();
        private boolean handled;

        public Context(NetworkDirection direction, NetworkManager connection) {
            this.direction = direction;
            this.connection = connection;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        public NetworkManager getNetworkManager() {
            return connection;
        }

        /** The player who sent a message to the server; null for a message to the client. */
        public @Nullable ServerPlayerEntity getSender() {
            return direction == NetworkDirection.PLAY_TO_SERVER ? connection.player() : null;
        }

        /** Queues work for the receiving side's main thread; it runs once the handler returns. */
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            // Tasks here always wait until runWork is called after the handler, whereas Forge runs
            // a task at once when it is queued on the receiving side's main thread.
            work.add(() -> {
                try {
                    task.run();
                    done.complete(null);
                } catch (RuntimeException e) {
                    done.completeExceptionally(e);
                    throw e;
                }
            });
            return done;
        }

        public void setPacketHandled(boolean handled) {
            this.handled = handled;
        }

        public boolean getPacketHandled() {
            return handled;
        }

        /** Runs the queued work in order. */
        public void runWork() {
            for (Runnable task : work) {
                task.run();
            }
            work.clear();
        }
    }
}
