/*
 * Clamps a long into an int range and a double into a double range, and throws
 * IllegalArgumentException when the range is inverted. The exception message comes from
 * string-concatenation call sites that are linked on first use. intRangeError and doubleRangeError
 * get the bootstrap handle from bootstrapHandle, link a site through Linkage.callSite and store
 * the site, or the LinkageError that linking raised, in a shared atomic cell. Every later call
 * reuses the first stored result. Cell 0 holds the int-message site, cell 1 the bootstrap handle
 * and cell 2 the double-message site.
 */
package telretra.common;

import java.lang.invoke.WrongMethodTypeException;

import telretra.compat.RuntimeCompat;

/** Primitive numeric helpers. */
public final class Numbers {
    private Numbers() {}

    /**
     * Clamp a long into an int range; the long working value keeps the bound from wrapping.
     * Throws if the range is inverted.
     */
    public static int clamp(long value, int low, int high) {
        if (low > high) throw new IllegalArgumentException(intRangeError(low, high));
        // Example: value 5_000_000_000L with range 0..100 gives max(5e9, 0) = 5e9, then min(100,
        // 5e9) = 100, so the cast never truncates. Value -3 with range 0..10 gives 0.
        return (int) Math.min(high, Math.max(value, low));
    }

    /**
     * Clamp a double; the ! form also rejects a NaN bound.
     */
    public static double clamp(double value, double low, double high) {
        if (!(low <= high)) {
            throw new IllegalArgumentException(doubleRangeError(low, high));
        }
        // A NaN value passes the bound check and comes back as NaN, because Math.max and Math.min
        // return NaN when either argument is NaN.
        return Math.min(high, Math.max(value, low));
    }

    /**
     * Holds one cached result per cell: either the linked object or the LinkageError that linking
     * threw, never read as both.
     */
    private static final class Linkage {
        /**
         * Indexed by cell number; a null slot means that cell has not been linked yet.
         */
        private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(3);
        private final Object value;
        private final LinkageError error;
        private Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * The compareAndSet only stores into an empty slot, so when threads race the first result
         * wins and each caller returns that winner, not its own result.
         */
        private static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * A cached failure is rethrown as the same LinkageError instance on every call, so linking
         * is never retried.
         */
        private Object get() { if (error != null) { throw error; } return value; }
        /**
         * arguments is lookup, name, MethodType and recipe, so arguments[2] is the requested type.
         * A result that is not a CallSite, or whose target type differs, is rejected. Errors
         * propagate unchanged and any other throwable is wrapped in BootstrapMethodError.
         */
        private static Object callSite(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type()
                        .equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        private static Object constant(java.lang.invoke.MethodHandle bootstrap,
                Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity(((Class<?>) arguments[2]))
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Maps a reflective failure to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that is
         * already a LinkageError is returned as is.
         */
        private static LinkageError failure(ReflectiveOperationException thrown) {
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
         * The unchecked generic cast lets any Throwable, checked or not, be rethrown unwrapped.
         * The declared return value is never produced and exists only so callers can write throw.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Builds the inverted-range message from the two int bounds, linking cell 0 on first use. A
     * LinkageError from linking is cached, so this and every later call throws it.
     */
    private static String intRangeError(int low, int high) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                Object site = Linkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", intConcatType(), "");
                linked = Linkage.keep(0, site, null);
            } catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
        }
        try {
            // invokeExact requires the call's static shape (int, int) returning String to match
            // the site's type exactly, which callSite has already checked against intConcatType.
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(low, high);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves RuntimeCompat.makeConcatWithConstants once and caches it in cell 1. A reflective
     * lookup failure is first converted by failure so the cell always holds a LinkageError.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                java.lang.invoke.MethodHandle method = java.lang.invoke.MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType());
                linked = Linkage.keep(1, method, null);
            } catch (ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(1, null, error); }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    /**
     * Must match the bootstrap's declared signature exactly, or findStatic fails with
     * NoSuchMethodException.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class, Object[].class);
    }

    private static java.lang.invoke.MethodType intConcatType() {
        return java.lang.invoke.MethodType.methodType(String.class, int.class, int.class);
    }

    /**
     * Same linking path as intRangeError, using cell 2 and the (double, double) type, so the two
     * messages never share a site.
     */
    private static String doubleRangeError(double low, double high) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                Object site = Linkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", doubleConcatType(), "");
                linked = Linkage.keep(2, site, null);
            } catch (LinkageError error) { linked = Linkage.keep(2, null, error); }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(low, high);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType doubleConcatType() {
        return java.lang.invoke.MethodType.methodType(String.class, double.class, double.class);
    }
}
