/*
 * Models the C floating types float, double and long double, each paired with qualifiers, as
 * immutable values. Compatibility needs the same kind and equal qualifiers. equals and hashCode
 * are computed over kind and qualifiers by call sites that RuntimeCompat's record bootstrap builds
 * on first use. Those call sites, and the bootstrap handle itself, are cached in the nested
 * Linkage cells so that linking happens at most once per cell. A linking failure is cached too and
 * rethrown on every later call.
 */
package telretra.lang.types;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * The component names here match the "kind;qualifiers" string that the equals and hashCode
 * bootstraps receive.
 */
@RecordInfo({ "kind", "qualifiers" })
public final class FloatingType implements CType {
    private final FloatingKind kind;
    private final Qualifiers qualifiers;

    public FloatingType(FloatingKind kind, Qualifiers qualifiers) {
        this.kind = kind;
        this.qualifiers = qualifiers;
    }

    @Override
    public CType withQualifiers(Qualifiers newQualifiers) {
        // Builds a new instance with the same kind and leaves this one unchanged.
        return new FloatingType(kind, newQualifiers);
    }

    @Override
    public boolean isFloating() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public boolean isCompatibleWith(CType other) {
        // DOUBLE and LONG_DOUBLE are incompatible even though both kinds report size 8. FLOAT is
        // also incompatible with FLOAT carrying qualifiers other than equal ones.
        if (other instanceof FloatingType f) return f.kind == kind &&
                f.qualifiers.equals(qualifiers);
        // Any CType that is not a FloatingType is treated as incompatible here.
        return false;
    }

    @Override
    public String toString() {
        return spelling();
    }

    @Override
    public final int hashCode() {
        return recordHashCode(this);
    }

    @Override
    public final boolean equals(Object o) {
        return recordEquals(this, o);
    }

    public FloatingKind kind() {
        return kind;
    }

    @Override
    public Qualifiers qualifiers() {
        return qualifiers;
    }

    // withQualifiers always returns a new object, so a qualified variant is never identical to
    // these shared constants.
    public static final FloatingType FLOAT = new FloatingType(FloatingKind.FLOAT, Qualifiers.NONE);
    public static final FloatingType DOUBLE = new FloatingType(FloatingKind.DOUBLE, Qualifiers.NONE);
    public static final FloatingType LONG_DOUBLE = new FloatingType(FloatingKind.LONG_DOUBLE, Qualifiers.NONE);

    private static int recordHashCode(FloatingType value) {
        // Cell 0 holds the hashCode call site, cell 1 the bootstrap handle and cell 2 the equals
        // call site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments are the lookup, method name, expected MethodType, owner class and
                // component names; site checks the target against the third of these.
                linked = Linkage.keep(0, Linkage.site(
                        Linkage.recordBootstrap(),
                        MethodHandles.lookup(),
                        "hashCode",
                        Linkage.recordHashCodeType(),
                        FloatingType.class,
                        "kind;qualifiers"
                ), null);
            } catch (LinkageError error) {
                // Caching the error means every later call rethrows the same failure instead of
                // linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs this exact (FloatingType)int shape, which is why the result is
            // cast straight to int.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable unchanged, including checked ones, because the compiler
            // sees no checked throw.
            throw Linkage.pass(thrown);
        }
    }

    private static boolean recordEquals(FloatingType value, Object other) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(
                        Linkage.recordBootstrap(),
                        MethodHandles.lookup(),
                        "equals",
                        Linkage.recordEqualsType(),
                        FloatingType.class,
                        "kind;qualifiers"
                ), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value, other);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Size is stored per kind; DOUBLE and LONG_DOUBLE share 8, so size alone cannot tell them
    // apart.
    public enum FloatingKind {
        FLOAT(4, "float"),
        DOUBLE(8, "double"),
        LONG_DOUBLE(8, "long double");

        private final int size;
        private final String spelling;

        FloatingKind(int size, String spelling) {
            this.size = size;
            this.spelling = spelling;
        }

        public int size() {
            return size;
        }

        public String spelling() {
            return spelling;
        }
    }

    // Lazily linked call sites and bootstrap handles; a linkage failure is cached and rethrown on every use.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first stored Linkage win; a thread that loses a race gets
         * the winner's entry back, so every caller sees one result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Errors from the bootstrap pass through as they are, while any other Throwable is
                // wrapped in BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                // The target's type must equal arguments[2], the MethodType that was requested.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, and the first must be a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // Running the result through identity on arguments[2] converts it to that class,
                // or throws.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is; otherwise the message
            // is kept. For example, NoSuchMethodException("m") becomes NoSuchMethodError("m").
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            var error = (LinkageError) new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // The new error's cause is the exception's own cause, or the exception itself when it
            // has no cause.
            error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call site, and the return type lets callers
         * write throw pass(...) so the compiler sees the method end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        static MethodHandle recordBootstrap() {
            Linkage linked = cells.get(1);
            if (linked == null) {
                try {
                    // This resolves RuntimeCompat.recordBootstrap with the signature (Lookup,
                    // String, MethodType, Object[])CallSite.
                    linked = keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = keep(1, null, failure(error));
                } catch (LinkageError error) {
                    linked = keep(1, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        static MethodType recordBootstrapType() {
            return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
        }

        static MethodType recordHashCodeType() {
            return MethodType.methodType(int.class, FloatingType.class);
        }

        static MethodType recordEqualsType() {
            return MethodType.methodType(boolean.class, FloatingType.class, Object.class);
        }
    }
}
