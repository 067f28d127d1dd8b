/*
 * Target holds a schema version, a content id and an arena layout, and pattern() hands back the
 * layout's block pattern. Its toString, hashCode and equals are not written out: each one links a
 * call site through RuntimeCompat.recordBootstrap, then invokes that site's target. Linking
 * results, or linking failures, are cached in one static four-cell array that all instances share.
 * Cell 1 holds the bootstrap handle, which all three methods fetch before they link their own
 * cell.
 */
package telretra.content.model;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.world.BlockPattern;

/**
 * The same three names, in the same order, are passed as the "schemaVersion;id;layout" string in
 * toString, hashCode and equals.
 */
@RecordInfo({ "schemaVersion", "id", "layout" })
public final class Target {

    /** Current schema version. */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    private final int schemaVersion;

    private final ContentId id;

    private final Arena.Layout layout;

    // Values are stored as given: the version is not compared with CURRENT_SCHEMA_VERSION, and a
    // null layout only fails later, with a NullPointerException from pattern().
    public Target(int schemaVersion, ContentId id, Arena.Layout layout) {
        this.schemaVersion = schemaVersion;
        this.id = id;
        this.layout = layout;
    }

    public BlockPattern pattern() {
        return layout.pattern();
    }

    // Links the record call site once and caches it, or the linkage failure, in cell 0.
    @Override
    public final String toString() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives the lookup, the name "toString", the type (Target)String,
                // the class and the component names; site() rejects a call site whose target type
                // differs from that type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), Target.class, "schemaVersion;id;layout"), null);
            } catch (LinkageError error) {
                // The failure is cached, so every later call rethrows the same error and linking
                // is never retried.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static types: the String cast and a Target-typed
            // receiver must match toStringType(), or the call fails with WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(this);
        } catch (Throwable thrown) {
            // pass() never returns; the throw only satisfies the compiler, and checked throwables
            // escape unchanged.
            throw Linkage.pass(thrown);
        }
    }

    // Links the record call site once and caches it, or the linkage failure, in cell 2.
    @Override
    public final int hashCode() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), Target.class, "schemaVersion;id;layout"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            // The int cast must match hashCodeType() exactly for invokeExact.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(this);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Links the record call site once and caches it, or the linkage failure, in cell 3.
    @Override
    public final boolean equals(Object o) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), Target.class, "schemaVersion;id;layout"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // Both this and o are passed, matching the (Target, Object)boolean type from
            // equalsType().
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(this, o);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public ContentId id() {
        return id;
    }

    public Arena.Layout layout() {
        return layout;
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // findStatic succeeds only if recordBootstrap has exactly bootstrapType(); a
                // mismatch becomes NoSuchMethodException, which failure() converts.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class });
    }

    private static java.lang.invoke.MethodType toStringType() {
        return MethodType.methodType(String.class, new Class<?>[] { Target.class });
    }

    private static java.lang.invoke.MethodType hashCodeType() {
        return MethodType.methodType(int.class, new Class<?>[] { Target.class });
    }

    private static java.lang.invoke.MethodType equalsType() {
        return MethodType.methodType(boolean.class, new Class<?>[] { Target.class, Object.class });
    }

    private static final class Linkage {
        /**
         * The cells are 0 toString, 1 bootstrap handle, 2 hashCode and 3 equals; being static,
         * they are shared across every Target.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;           // a CallSite or a MethodHandle
        final LinkageError error;     // a captured linkage failure, or null on success

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first value stored in a cell wins; later callers get that one.
        static Linkage keep(int cell, Object value, LinkageError error) {
            // If two threads link at once, both may run the bootstrap, but only the first stored
            // Linkage is kept and returned to both.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                // invokeWithArguments spreads the array: lookup, name, type, then the remaining
                // entries as the bootstrap's trailing arguments.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite site)) throw new ClassCastException();
                // arguments[2] is the expected MethodType passed in by the caller.
                if (!site.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // The result is passed through an identity handle of the class in arguments[2], so
                // an incompatible result fails and is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise, for example, a
            // NoSuchMethodException becomes a NoSuchMethodError with the same message, and any
            // unlisted type becomes IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError error) return error;
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            // The cause is the exception's own cause if it has one, else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // At call sites T is inferred as RuntimeException, so this unchecked cast lets checked
            // exceptions from invokeExact pass undeclared.
            throw (T) thrown;
        }
    }
}
