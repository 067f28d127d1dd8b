/*
 * Supplies the executor that runs automaton slices: a fixed-size pool whose threads are daemons
 * named with a running number. The default size leaves one processor free. Callers choose a size
 * and call newPool once for each pool they need.
 */
package telretra.content.runtime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The worker threads automaton slices run on. */
public final class VmWorkers {

    /** The pool size when none is configured: every processor but one, at least one. */
    public static final int DEFAULT_SIZE = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);

    private VmWorkers() {}

    /**
     * A fixed pool of {@code size} daemon threads, so workers never keep the JVM alive.
     *
     * @throws IllegalArgumentException if {@code size} is not positive
     */
    public static ExecutorService newPool(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Worker pool size must be positive, got " + size);
        }
        // The counter belongs to one pool, so every pool numbers its threads from 1: its first
        // thread is Telretra-VM-1, its second Telretra-VM-2.
        AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, "Telretra-VM-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
