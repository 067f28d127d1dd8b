/*
 * Collects pending registrations, each a kind, a path and a value, and hands them over in one
 * drain, after which add throws. add checks the path's format and its uniqueness within the kind
 * before queueing. Entry's toString, hashCode and equals run through handles from
 * RuntimeCompat.recordBootstrap. Those handles and the bootstrap handle are linked on first use
 * and cached in Linkage.cells, along with any linking error. The cache uses compare-and-set, so
 * concurrent first calls settle on one result; the ledger's own list and set are not synchronized.
 */
package telretra.compat.registry;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Pattern;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * Queues content so that it is handed over in one bulk drain.
 *
 * <p>Once {@link #drain()} has been called, no further entries are accepted.
 */

public final class Ledger {

    /** Which kind of registry an entry belongs to. */
    public enum Kind {
        BLOCK, ITEM, BLOCK_ENTITY, ENTITY, STAT
    }

    /** One pending registration. */
    @RecordInfo({ "kind", "path", "value" }) public static final class Entry {

        // linkage slots for the record methods and their bootstrap handle
        private static final int TO_STRING = 0;
        private static final int HASH_CODE = 1;
        private static final int EQUALS    = 2;
        private static final int BOOTSTRAP = 3;

        private final Kind kind;
        private final String path;
        private final Object value;

        public Entry(Kind kind, String path, Object value) {
            this.kind  = kind;
            this.path  = path;
            this.value = value;
        }

        @Override public final String toString() {
            try {
                // The handle's type is (Entry)String, so invokeExact needs both the String cast
                // and the Entry receiver. Any throwable, checked or not, is rethrown unchanged
                // through Linkage.pass.
                return (String) recordMethod(TO_STRING, "toString",
                        MethodType.methodType(String.class, Entry.class)).invokeExact(this);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        @Override public final int hashCode() {
            try {
                return (int) recordMethod(HASH_CODE, "hashCode",
                        MethodType.methodType(int.class, Entry.class)).invokeExact(this);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        @Override public final boolean equals(Object other) {
            try {
                // other stays typed as Object so the call matches the (Entry,Object)boolean handle
                // exactly.
                return (boolean) recordMethod(EQUALS, "equals",
                        MethodType.methodType(boolean.class, Entry.class, Object.class)).invokeExact(this, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        public Kind kind() {
            return kind;
        }

        public String path() {
            return path;
        }

        public Object value() {
            return value;
        }

        /** Links a record method through RuntimeCompat's bootstrap once and caches the call site. */
        private static MethodHandle recordMethod(int cell, String name, MethodType type) {
            Linkage linked = Linkage.cells.get(cell);
            if (linked == null) {
                try {
                    // The bootstrap receives the lookup, method name, handle type, Entry.class and
                    // the field names "kind;path;value". site rejects a target whose type differs
                    // from the one requested.
                    linked = Linkage.keep(cell,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), name, type, Entry.class,
                                    "kind;path;value"), null);
                } catch (LinkageError error) {
                    // The error is cached, so every later call for this slot rethrows it instead
                    // of linking again.
                    linked = Linkage.keep(cell, null, error);
                }
            }
            return ((CallSite) linked.get()).getTarget();
        }

        private static MethodHandle recordBootstrap() {
            Linkage linked = Linkage.cells.get(BOOTSTRAP);
            if (linked == null) {
                try {
                    linked = Linkage.keep(BOOTSTRAP,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap",
                                    MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                                            MethodType.class, Object[].class)), null);
                } catch (ReflectiveOperationException error) {
                    // Reflective failures are turned into a LinkageError so they can be cached
                    // like any other linking error.
                    linked = Linkage.keep(BOOTSTRAP, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(BOOTSTRAP, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

    }

    /**
     * Accepts one or more lowercase letters, digits or underscores: "stone_slab" passes, while
     * "Stone" and "" fail.
     */
    private static final Pattern PATH = Pattern.compile("[a-z0-9_]+");

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Keys combine kind and path, as in "BLOCK:stone", so one path may appear once under each
     * kind.
     */
    private final Set<String>  seen   = new HashSet<>();
    private boolean            drained;

    /**
     * Queues a value under {@code path}.
     *
     * @throws IllegalArgumentException on a malformed or duplicate path
     * @throws IllegalStateException    if called after {@link #drain()}
     */
    public void add(Kind kind, String path, Object value) {
        // The sealed check comes first, so a late add fails the same way whether or not its path
        // is valid.
        if (drained) {
            throw new IllegalStateException(
                    "created after registerAll: " + String.valueOf(kind) + " " + path);
        }
        if (!PATH.matcher(path).matches()) {
            throw new IllegalArgumentException("not an id path: " + path);
        }
        // A path that fails the format check never reaches this set, so it is not marked as seen.
        if (!seen.add(String.valueOf(kind) + ":" + path)) {
            throw new IllegalArgumentException(
                    "registered twice: " + String.valueOf(kind) + " " + path);
        }
        entries.add(new Entry(kind, path, value));
    }

    /** Hands back the queued entries and seals the ledger. */
    public List<Entry> drain() {
        // Setting drained first seals the ledger. Clearing the list afterwards means a second
        // drain returns an empty copy.
        drained = true;
        List<Entry> out = RuntimeCompat.listCopyOf(entries);
        entries.clear();
        return out;
    }

    /** A cached linkage result: either the linked value or the error that linking raised. */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first result stored in a cell is kept. A caller that loses the race returns
            // the winner's Linkage, so every caller sees the same handle or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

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
                    // The arguments run lookup, name, type and so on, so arguments[2] is the
                    // requested MethodType checked below.
                    throw new ClassCastException();
                }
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is. Otherwise the exception
            // maps to the matching error: IllegalAccessException to IllegalAccessError,
            // NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
            // NoSuchFieldError, and anything else to IncompatibleClassChangeError. Each keeps the
            // original cause, or the exception itself, as its cause.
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets checked throwables leave without being declared. The method
            // never returns; the RuntimeException return type only lets callers write throw
            // Linkage.pass(...).
            throw (T) thrown;
        }
    }

}
