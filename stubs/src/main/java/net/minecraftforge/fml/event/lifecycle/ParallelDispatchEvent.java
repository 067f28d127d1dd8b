// Stand-in for the Forge host (1.16.5): a setup event, with work to run on the main thread afterwards.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

/** A setup event on the mod bus. Work queued with {@link #enqueueWork} runs once every listener has seen it. */
public class ParallelDispatchEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    /** Queues {@code task} for the main thread. */
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // A task that throws leaves its future incomplete and stops runWork, whereas Forge's
        // future for such a task completes exceptionally.
        work.add(() -> {
            task.run();
            done.complete(null);
        });
        return done;
    }

    /** Runs the queued work in order (the loader calls this). */
    public void runWork() {
        for (Runnable task : List.copyOf(work)) {
            task.run();
        }
        work.clear();
    }
}
