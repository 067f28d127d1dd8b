// Stand-in for the Minecraft host (1.16.5): clock, background executor and the nil id.
package net.minecraft.util;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Miscellaneous game helpers. */
public final class Util {
    /** The nil UUID: a message from no one in particular. */
    public static final UUID field_240973_b_ = new UUID(0L, 0L);

    /**
     * Unbounded cached pool here; Minecraft's background pool has a fixed number of threads.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Worker");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {
    }

    /** Milliseconds from a monotonic clock. */
    public static long func_211177_b() {
        return System.nanoTime() / 1_000_000L;
    }

    /** The background worker pool. */
    public static ExecutorService func_215072_e() {
        return BACKGROUND;
    }
}
