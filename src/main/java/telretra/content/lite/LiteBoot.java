package telretra.content.lite;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.content.pack.ContentPack;
import telretra.content.pack.ContentPackLoader;

/**
 * Loads and checks the content pack on a background thread, then builds
 * the guest's runtime on a second thread once the pack is ready.
 *
 * <p>{@link #preload} starts loading the pack immediately on its own
 * thread; {@link #attach} runs a guest-supplied setup callback on another
 * thread once loading is done and reports the outcome to a
 * {@link Listener}. Each thread is a daemon thread started with a large
 * stack.
 */
public final class LiteBoot {

    /** The synthetic player id and data directory the warm-up uses. */
    private static final String WARM_UP = "telretra-light-warm-up";

    /** Stack size for the preload and attach threads. */
    private static final long STACK_BYTES = 4L * 1024 * 1024;

    /**
     * A cancellable registration of {@link Listener callbacks} from
     * {@link #attach}.
     *
     * <p>Once {@link #cancel()} has been called, no further callback is
     * dispatched. Callbacks already dispatched before the cancel are not
     * affected.
     *
     * <p>The instance is shared between the attach thread, which checks it
     * before each dispatch, and the caller, which flips it.
     */
    public static final class Attachment {

        /**
         * Volatile so that a cancel made on another thread is seen by the attach thread's next
         * check.
         */
        private volatile boolean cancelled;

        /**
         * Stop further callbacks from being dispatched. Idempotent and safe
         * from any thread.
         */
        public void cancel() {
            cancelled = true;
        }

        /** Run {@code call} unless already cancelled. */
        void tell(Runnable call) {
            if (!cancelled) {
                call.run();
            }
        }
    }

    /**
     * Receives the outcome of {@link #attach}. Both callbacks run on the
     * attach thread and are skipped once the {@link Attachment} is
     * cancelled.
     */
    public interface Listener {

        /**
         * Called when the pack has loaded without errors and the setup step
         * has built the runtime.
         *
         * @param flow   the running player, ready to execute lines
         * @param result the loaded pack and its messages
         */
        void ready(LiteFlow flow, ContentPackLoader.Result result);

        /**
         * Called if the pack has errors, or if loading or the setup step
         * threw.
         *
         * @param reason  a human-readable description of the failure
         * @param cause   the underlying exception, or {@code null} if there is none
         */
        void failed(String reason, @Nullable Throwable cause);
    }

    /** The load outcome, completed once by the preload thread. */
    private final CompletableFuture<ContentPackLoader.Result> pack = new CompletableFuture<>();

    private LiteBoot() {
    }

    /**
     * Start loading the pack on the preload thread, immediately.
     *
     * @param packDir supplies the pack directory; it is called on the preload thread
     */
    public static LiteBoot preload(Callable<Path> packDir) {
        var boot = new LiteBoot();
        thread("telretra-light-preload", () -> boot.load(packDir));
        return boot;
    }

    /**
     * On the attach thread: wait for {@link #preload} to finish, build the
     * runtime with {@code setup} from the loaded pack, and hand it to
     * {@code listener}.
     *
     * @param setup    receives the loaded pack and builds the runtime's setup
     * @param listener receives the running flow and pack, or the failure
     * @return a handle whose {@link Attachment#cancel()} stops dispatching to the {@code listener}
     */
    public Attachment attach(Function<ContentPack, LiteSetup> setup, Listener listener) {
        var attachment = new Attachment();
        thread("telretra-light-attach", () -> create(attachment, setup, listener));
        return attachment;
    }

    /**
     * Copy every path under {@code source} to the same relative location under {@code target}.
     *
     * <p>Deletes {@code target} first, if it exists.
     *
     * @return {@code target}, now containing every path from {@code source}
     * @throws IOException On failure when walking, copying, deleting, or creating
     */
    public static Path copyPack(Path source, Path target) throws IOException {
        if (Files.exists(target)) {
            try (var old = Files.walk(target)) {
                // The walk lists a directory before its contents, so reverse order deletes
                // children first and every directory is empty when it is deleted.
                for (Path path : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
        }
        // Both sides are made absolute so relativize also works when source is relative.
        Path base =  source.toAbsolutePath();
        try (var files = Files.walk(source)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                // The relative part is resolved as a string, so target may belong to a different
                // file system provider than source.
                Path to = target.resolve(
                    base.relativize(from.toAbsolutePath()).toString()
                );
                // The walk yields source itself first, with an empty relative path, so target is
                // created here. Parent directories always come before the files inside them.
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    // Copying without options fails if the file exists; the delete above keeps
                    // that from happening on a rerun.
                    Files.copy(from, to);
                }
            }
        }
        return target;
    }

    /** Start a named daemon thread with a large stack. */
    private static void thread(String name, Runnable body) {
        // 4 * 1024 * 1024 = 4194304 bytes of stack. As daemons, these threads never keep the JVM
        // running.
        Thread thread = new Thread(null, body, name, STACK_BYTES);
        thread.setDaemon(true);
        thread.start();
    }

    /** The preload thread: load and warm up the pack; failures complete the future exceptionally. */
    private void load(Callable<Path> packDir) {
        try {
            var result = new ContentPackLoader().load(packDir.call());
            // A pack with errors is still completed normally, so the attach thread reports its
            // problems through failed.
            if (!result.hasErrors()) {
                /* Warm up by running one throwaway command on an in-memory store. */
                new LiteFlow(
                    result.pack(),
                    LiteSetup.of(
                        Paths.get(WARM_UP),
                        ProgressStore.inMemory(),
                        LiteSetup.bundledModCatalogues())
                ).execute(WARM_UP, "help");
            }
            pack.complete(result);
        } catch (Exception | LinkageError error) {
            pack.completeExceptionally(error);
        }
    }

    /** The attach thread: build the runtime once the pack is loaded, honouring cancellation. */
    private void create(Attachment attachment, Function<ContentPack, LiteSetup> setup, Listener listener) {
        try {
            // This blocks until preload completes. An exceptional completion is thrown here
            // wrapped in ExecutionException.
            var loaded = pack.get();
            if (loaded.hasErrors()) {
                attachment.tell(() -> listener.failed(problemsMessage(String.valueOf(loaded.problems())), null));
                return;
            }
            // Setup runs even after a cancel; cancellation only suppresses the listener callback.
            var flow = new LiteFlow(
                loaded.pack(),
                setup.apply(loaded.pack())
            );
            attachment.tell(() -> listener.ready(flow, loaded));
        } catch (Exception | LinkageError error) {
            // Unwrapping gives the listener the preload thread's own failure instead of the
            // wrapper.
            var cause = error instanceof ExecutionException && error.getCause() != null
                    ? error.getCause()
                    : error;
            attachment.tell(() -> listener.failed(String.valueOf(cause), cause));
        }
    }

    /** The human-readable form of the load-problem list. */
    private static String problemsMessage(String problems) {
        return "the content pack has errors: " + problems;
    }
}
