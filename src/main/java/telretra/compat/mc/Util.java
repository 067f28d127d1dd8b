package telretra.compat.mc;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Background work runs on a shared cached pool of daemon threads. */
public final class Util {
    private Util() { }

    /**
     * Daemon threads never keep the JVM alive. The cached pool grows on demand and reuses idle
     * threads.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "telretra-background");
        thread.setDaemon(true);
        return thread;
    });

    public static Executor backgroundExecutor() {
        return BACKGROUND;
    }
}
