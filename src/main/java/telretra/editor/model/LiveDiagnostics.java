package telretra.editor.model;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.common.terminal.Marker;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * Debounced compiler diagnostics computed off the main thread. {@link #edited} records the newest text
 * and restarts a short cooldown. {@link #tick} submits a compile only once the edit has been quiet for
 * {@link #DEBOUNCE_TICKS} ticks; while a compile is already in flight the submission is deferred and
 * the newest text is compiled on a later tick, so at most one compile is outstanding.
 * <p>
 * The compile runs on the {@code worker} executor; the result is handed back through
 * {@code mainThread} and discarded if a newer edit has superseded it (a stale generation). If the
 * compile function throws a runtime exception, nothing is delivered. Every current-generation result
 * is delivered, including an empty list. {@link #lastDelivered} exposes what was last delivered. The
 * {@link Delivered} class implements its {@code Object} methods through lazily linked call sites (see
 * {@link Linkage}).
 */
public final class LiveDiagnostics {
    /** Ticks of quiet after an edit before a compile is submitted. */
    public static final int DEBOUNCE_TICKS = 3;
    /** Stack size of the {@linkplain #workerThreads compile worker} threads (8 MB). */
    public static final long WORKER_STACK_BYTES = 8L * 1024 * 1024;

    private final Function<String, List<Marker>> compile;
    private final Executor worker;
    private final Executor mainThread;
    private final Consumer<List<Marker>> deliver;

    private @Nullable String pending; // the newest edit awaiting a debounced compile (null = none)
    private int ticksLeft; // ticks of quiet remaining before {@link #pending} is compiled
    private boolean inFlight; // a compile has been submitted and not yet delivered
    private int generation; // bumped per edit; a result from an older generation is stale and discarded
    private @Nullable Delivered last; // the most recently delivered (current-generation) result

    /**
     * @param compile the off-thread compile: edited text → its diagnostic markers; a runtime exception
     *     thrown from it means no result is delivered for that text
     * @param worker runs {@code compile} off the main thread
     * @param mainThread delivers results on the thread that owns the preview
     * @param deliver receives each current-generation result on {@code mainThread}; stale results
     *     never reach it
     */
    public LiveDiagnostics(
        final Function<String, List<Marker>> compile,
        final Executor worker,
        final Executor mainThread,
        final Consumer<List<Marker>> deliver) {
        this.compile = compile;
        this.worker = worker;
        this.mainThread = mainThread;
        this.deliver = deliver;
    }

    /**
     * A daemon {@link ThreadFactory} for the compile worker whose threads run on an
     * {@linkplain #WORKER_STACK_BYTES 8 MB stack}.
     */
    public static ThreadFactory workerThreads() {
        return runnable -> {
            // A null group gives the thread the default group. The JVM may treat the stack size as
            // a hint or ignore it.
            final Thread thread = new Thread(null, runnable, "telretra-editor-compile", WORKER_STACK_BYTES);
            // Daemon, so an outstanding compile never keeps the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Record the newest source; restart the quiet cooldown and supersede any still-pending compile. The
     * compile fires later from {@link #tick}.
     */
    public void edited(final String text) {
        this.pending = text;
        this.ticksLeft = DEBOUNCE_TICKS;
        this.generation++;
    }

    /**
     * Advance the debounce by one tick: when there is a pending edit, none in flight, and the quiet
     * cooldown has elapsed, submit a compile of the newest text.
     */
    public void tick() {
        if (this.pending == null || this.inFlight) {
            return;
        }
        // Pre-decrement: edited sets the count to 3, so the first two quiet ticks return (3→2,
        // 2→1) and the third submits (1→0). While a compile is in flight, the early return above
        // stops the count from advancing.
        if (--this.ticksLeft > 0) {
            return;
        }
        final String text = this.pending;
        // The generation this text belongs to, compared again on delivery.
        final int submitted = this.generation;
        // Cleared before submitting, so an edit that arrives during the compile becomes the next
        // pending text. After a rejection this text is not resubmitted until another edit arrives.
        this.pending = null;
        this.inFlight = true;
        try {
            this.worker.execute(() -> this.compileAndDeliver(text, submitted));
        } catch (RejectedExecutionException rejected) {
            // The executor refused the task; clear in-flight so a later edit can schedule again.
            this.inFlight = false;
        }
    }

    /**
     * Runs on the worker. It changes no fields itself; every state change happens in the task
     * posted to mainThread.
     */
    private void compileAndDeliver(final String text, final int submitted) {
        List<Marker> result = null;
        try {
            result = tryCompile(text);
        } finally {
            // Runs even if tryCompile throws an Error, so in-flight is always cleared.
            final List<Marker> markers = result;
            this.mainThread.execute(() -> {
                // Cleared first, before either early return, so a failed or stale compile still
                // frees the slot for the next submission.
                this.inFlight = false;
                if (markers == null) {
                    return; // compile failed — keep the current live marks
                }
                // Any edit after submission bumps generation, so this result is dropped; that
                // newer text is still in pending and compiles on a later tick. Only equality is
                // compared, so int wraparound of generation does not matter.
                if (submitted != this.generation) {
                    return; // a newer edit superseded this result — discard, never reorder live marks
                }
                this.last = new Delivered(text, markers);
                this.deliver.accept(markers);
            });
        }
    }

    // A runtime exception from the compile function yields null, so nothing is delivered for this text.
    private @Nullable List<Marker> tryCompile(final String text) {
        try {
            return this.compile.apply(text);
        } catch (RuntimeException unexpected) {
            return null;
        }
    }

    /** Whether a compile is currently submitted and not yet delivered. */
    public boolean inFlight() {
        return this.inFlight;
    }

    /** What was most recently delivered (empty before any delivery). */
    public Optional<Delivered> lastDelivered() {
        return Optional.ofNullable(this.last);
    }

    /** One delivered diagnostics result: the text it was compiled from and the markers it produced. */
    @RecordInfo({"text", "markers"})
    public static final class Delivered {
        private final String text;
        private final List<Marker> markers;

        public Delivered(final String text, final List<Marker> markers) {
            this.text = text;
            this.markers = markers;
        }

        // The lookup is taken here so the call sites link against Delivered itself.
        @Override
        public final String toString() {
            return Linkage.toString(MethodHandles.lookup(), this);
        }

        @Override
        public final int hashCode() {
            return Linkage.hashCode(MethodHandles.lookup(), this);
        }

        @Override
        public final boolean equals(final Object obj) {
            return Linkage.equals(MethodHandles.lookup(), this, obj);
        }

        public String text() {
            return this.text;
        }

        public List<Marker> markers() {
            return this.markers;
        }
    }

    /**
     * Lazily linked call sites for {@link Delivered}'s {@code toString}, {@code hashCode} and
     * {@code equals}, bootstrapped through {@code RuntimeCompat.recordBootstrap} over
     * {@link #COMPONENTS}. Each cell keeps the first linked value or {@link LinkageError} stored by
     * {@link #keep}; a stored error is rethrown on every later use.
     */
    private static final class Linkage {
        private static final String COMPONENTS = "text;markers";

        /**
         * Slots: 0 toString, 1 bootstrap handle, 2 hashCode, 3 equals. A null slot means not
         * linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int slot, final Object value, final LinkageError error) {
            // Only the first stored cell is kept; a thread that lost the race gets the winner
            // back, so every caller sees the same call site or the same error.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap that must return a {@code CallSite} whose target type equals the
         * {@code MethodType} passed as {@code args[2]}; any other outcome fails with a
         * {@link BootstrapMethodError} (or the {@link Error} thrown by the bootstrap).
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the expected MethodType. The site is later called with invokeExact,
                // so a mismatch is rejected here at link time rather than on each call.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (final Error error) {
                // Errors pass through as they are; every other throwable, including the two thrown
                // above, becomes a BootstrapMethodError.
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Invokes a bootstrap whose first parameter is a {@code Lookup} and returns its result converted
         * to the type passed as {@code args[2]}; any other outcome fails with a
         * {@link BootstrapMethodError} (or the {@link Error} thrown by the bootstrap).
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException thrown) {
            // A LinkageError cause is returned unchanged.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Default type; the three checks below test disjoint exception types, so at most one
            // of them replaces it.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Chains the underlying cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static MethodHandle bootstrapHandle() {
            Linkage cell = cells.get(1);
            if (cell == null) {
                try {
                    cell = keep(1,
                            MethodHandles.lookup()
                                    .findStatic(RuntimeCompat.class, "recordBootstrap",
                                            MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,
                                                    String.class, MethodType.class, Object[].class)),
                            null);
                } catch (final ReflectiveOperationException thrown) {
                    cell = keep(1, null, failure(thrown));
                } catch (final LinkageError linked) {
                    cell = keep(1, null, linked);
                }
            }
            // A stored error is rethrown on every call, so a failed lookup is never retried.
            return (MethodHandle) cell.get();
        }

        static String toString(final MethodHandles.Lookup lookup, final Delivered obj) {
            Linkage cell = cells.get(0);
            if (cell == null) {
                try {
                    cell = keep(0,
                            site(bootstrapHandle(), lookup, "toString",
                                    MethodType.methodType(String.class, Delivered.class), Delivered.class,
                                    COMPONENTS),
                            null);
                } catch (final LinkageError failed) {
                    // The failure is cached, so later toString calls rethrow this same error
                    // instead of bootstrapping again.
                    cell = keep(0, null, failed);
                }
            }
            try {
                // invokeExact demands the exact call-site type (Delivered)String, so the String
                // cast and the Delivered-typed argument must stay as written.
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(obj);
            } catch (final Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        static int hashCode(final MethodHandles.Lookup lookup, final Delivered obj) {
            Linkage cell = cells.get(2);
            if (cell == null) {
                try {
                    cell = keep(2,
                            site(bootstrapHandle(), lookup, "hashCode",
                                    MethodType.methodType(int.class, Delivered.class), Delivered.class,
                                    COMPONENTS),
                            null);
                } catch (final LinkageError failed) {
                    cell = keep(2, null, failed);
                }
            }
            try {
                // Exact type (Delivered)int: the cast must be to int, not Integer.
                return (int) ((CallSite) cell.get()).getTarget().invokeExact(obj);
            } catch (final Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        static boolean equals(final MethodHandles.Lookup lookup, final Delivered obj, final Object other) {
            Linkage cell = cells.get(3);
            if (cell == null) {
                try {
                    cell = keep(3,
                            site(bootstrapHandle(), lookup, "equals",
                                    MethodType.methodType(boolean.class, Delivered.class, Object.class),
                                    Delivered.class, COMPONENTS),
                            null);
                } catch (final LinkageError failed) {
                    cell = keep(3, null, failed);
                }
            }
            try {
                // Exact type (Delivered,Object)boolean: the cast must be to boolean and other must
                // stay typed Object.
                return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(obj, other);
            } catch (final Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // Erasure makes this cast unchecked, so any Throwable, checked ones included, is
            // rethrown unwrapped. It never returns; the RuntimeException return type only lets
            // callers write throw pass(...) so the compiler sees the path end.
            throw (T) thrown;
        }
    }
}
