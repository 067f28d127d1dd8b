package telretra.common.mirror;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * The coalescing policy: it accumulates the files reported as changed into a pending batch and releases
 * each one only once it has been quiet for a fixed number of ticks, collapsing a burst of events on one
 * file into one result.
 *
 * <p>Two clocks, both in ticks:</p>
 * <ul>
 *   <li>a QUIET window — a key is ready once no event has extended it for {@code QUIET_TICKS}; and</li>
 *   <li>a MAX_WAIT cap — no matter how continuously events re-extend the window, a key is forced out
 *       after {@code MAX_TICKS} from its first event, so a steady trickle cannot hold it back.</li>
 * </ul>
 *
 * <p>The pending set is bounded too: past {@code MAX_PENDING} distinct keys, new files coarsen to one
 * {@link #ALL} key for their directory.</p>
 *
 * <p>Time is passed in rather than read, so the coalescing is deterministic.</p>
 */
public final class MirrorCoalescer {

    /** Ticks of quiet an accumulating batch must show before it is flushed. */
    public static final int QUIET_TICKS = 10;

    /** Ticks after a batch's first event that force a flush even if events keep arriving. */
    public static final int MAX_TICKS = 40;

    /** Distinct pending keys beyond which new files coarsen to one whole-directory key. */
    public static final int MAX_PENDING = 256;

    /** The sentinel "the whole directory changed" file name used for the coarsened key. */
    public static final String ALL = "*";

    /** A pending file: which directory and which name. */
    @RecordInfo({"directory", "name"})
    public static final class Key {
        private final Path directory;
        private final String name;

        public Key(final Path directory, final String name) {
            this.directory = directory;
            this.name = name;
        }

        // toString, hashCode and equals are linked once through RuntimeCompat.recordBootstrap over the
        // components directory and name.
        @Override
        public final String toString() {
            return toStringSite();
        }

        // equals and hashCode cover both directory and name. A precise key and its directory's ALL
        // key are therefore distinct entries in the pending map.
        @Override
        public final int hashCode() {
            return hashCodeSite();
        }

        @Override
        public final boolean equals(final Object other) {
            return equalsSite(other);
        }

        public Path directory() {
            return directory;
        }

        public String name() {
            return name;
        }

        private String toStringSite() {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(), Key.class,
                            "directory;name"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(0, null, error);
                }
            }
            try {
                // invokeExact needs the call to match toStringType exactly: a Key argument and a
                // String result.
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(this);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private int hashCodeSite() {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), Key.class,
                            "directory;name"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(2, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(this);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private boolean equalsSite(Object other) {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), Key.class,
                            "directory;name"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(3, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(this, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodHandle recordBootstrap() {
            Linkage linked = Linkage.cells.get(1);
            if (linked == null) {
                try {
                    linked = Linkage.keep(1,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(1, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(1, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
        }

        private static MethodType toStringType() {
            return MethodType.methodType(String.class, Key.class);
        }

        private static MethodType hashCodeType() {
            return MethodType.methodType(int.class, Key.class);
        }

        private static MethodType equalsType() {
            return MethodType.methodType(boolean.class, Key.class, Object.class);
        }

    }

    // Per key: {first tick, latest tick}. An ordered map so keys are flushed in the order they arrived.
    private final Map<Key, long[]> pending = new LinkedHashMap<>();

    /** Folds one event into the pending batch, stamping the current tick and extending the quiet window.
     *  Once {@code MAX_PENDING} keys are pending, a new file coarsens to its directory's {@link #ALL} key;
     *  below it every file keeps its own precise key. */
    public void offer(final Key key, final long tick) {
        final long[] interval = pending.get(key);
        // A key already pending keeps its first tick and only moves its latest tick. The MAX_TICKS
        // cap still counts from the first event.
        if (interval != null) {
            interval[1] = tick;
            return;
        }
        // Coarsening applies only to keys not yet pending. At 256 pending keys, a new file "a.txt"
        // in some directory becomes that directory's "*" key.
        final Key added = pending.size() >= MAX_PENDING ? new Key(key.directory(), ALL) : key;
        // merge is needed because the coarsened key may already be pending. In that case the
        // directory's first tick is kept and only its latest tick moves.
        pending.merge(added, new long[] { tick, tick }, (old, fresh) -> new long[] { old[0], tick });
    }

    /**
     * The keys that have settled by the given tick — quiet for {@code QUIET_TICKS} OR force-flushed at
     * {@code MAX_TICKS} from the first event — in insertion order. Removes them from the pending batch.
     */
    public List<Key> settled(final long tick) {
        final List<Key> out = new ArrayList<>();
        final Iterator<Map.Entry<Key, long[]>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<Key, long[]> entry = it.next();
            final long[] iv = entry.getValue();
            // Quiet is measured from the latest event. A single event at tick 100 settles at tick
            // 110.
            final boolean quiet = tick - iv[1] >= QUIET_TICKS;
            // Forced is measured from the first event. With events at 0, 5, 10 and so on, the
            // window is never quiet, and the key is released at tick 40.
            final boolean forced = tick - iv[0] >= MAX_TICKS;
            if (quiet || forced) {
                out.add(entry.getKey());
                // Removal goes through the iterator, so the map can shrink during the scan.
                it.remove();
            }
        }
        return out;
    }

    /** Whether nothing is pending. */
    public boolean isEmpty() {
        return pending.isEmpty();
    }

    /**
     * Each cell holds one linked value or the error that linking it raised. The cells are static,
     * so every Key instance shares them: cell 0 is toString, 1 the bootstrap handle, 2 hashCode, 3
     * equals.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first stored result win. A thread that loses a race discards its
         * own result and returns the winner's, so all callers use one call site.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A failed link is cached like a success. Every later call rethrows the same error instead
         * of trying to link again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // This checks that the target's type equals the requested type, so the invokeExact
                // calls in Key cannot fail on a type mismatch later.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError, so it is cached and
         * thrown like any other link failure. A later check overrides an earlier one.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable, checked or not, unchanged. Callers write "throw pass(...)" only
         * so the method still ends in a throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
