/*
 * Gives every execution status the value-style equals, hashCode and toString of a record without
 * declaring it as one. Each of the four final classes forwards those three methods to a call site
 * built on first use from the static method recordBootstrap of RuntimeCompat. It passes the class
 * and its component names, joined by semicolons, in the same order as its RecordInfo annotation.
 * Built call sites, bootstrap handles and linking errors all live in the shared Linkage cells.
 * Each class owns four fixed slots: Faulted 0–3, Halted 4–7, Blocked 8–11 and Running 12–15. A new
 * status class needs four unused slots and a larger cells array.
 */
package telretra.content.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.world.WorldCommand;

/**
 * The interface is sealed, so its permitted subtypes are the nested classes in this file, and
 * callers can switch over exactly these outcomes.
 */
public sealed interface ExecutionStatus {

    /**
     * The cycle count every status variant reports, whatever else it carries.
     */
    long cyclesUsed();

    /**
     * The names in this annotation must stay in step with the semicolon-joined list passed to the
     * bootstrap below, and in the same order.
     */
    @RecordInfo({"cyclesUsed", "progressed"})
    final class Running implements ExecutionStatus {
        private final long cyclesUsed;
        private final boolean progressed;

        public Running(final long cyclesUsed, final boolean progressed) {
            this.cyclesUsed = cyclesUsed;
            this.progressed = progressed;
        }

        @Override
        public final String toString() {
            return toStringSite(this);
        }

        @Override
        public final int hashCode() {
            return hashCodeSite(this);
        }

        @Override
        public final boolean equals(final Object o) {
            return equalsSite(this, o);
        }

        @Override
        public long cyclesUsed() {
            return cyclesUsed;
        }

        public boolean progressed() {
            return progressed;
        }

        // Uses slot 12 for the toString call site. The first caller builds it through
        // recordBootstrap with the name "toString", the exact type (Running)String, the class and
        // the component list, and every later call reuses it.
        private static String toStringSite(final ExecutionStatus.Running status) {
            Linkage linked = Linkage.cells.get(12);
            // Two threads can both see an empty slot and both build a site, but keep stores only
            // the first result and hands that one back to both.
            if (linked == null) {
                try {
                    // A LinkageError from the bootstrap lookup or from site is cached as well, so
                    // a failed link is never retried, and each later toString call rethrows the
                    // same error.
                    linked = Linkage.keep(12,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(),
                            ExecutionStatus.Running.class, "cyclesUsed;progressed"), null);
                } catch (final LinkageError error) {
                    linked = Linkage.keep(12, null, error);
                }
            }
            try {
                // invokeExact needs the call to match the site type exactly, so the parameter type
                // and the String cast must stay as declared or the call fails with
                // WrongMethodTypeException.
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(status);
            } catch (final Throwable rethrow) {
                // Lets any Throwable from the target, checked ones included, escape unchanged
                // instead of being wrapped.
                throw Linkage.pass(rethrow);
            }
        }

        // Slot 13 caches the handle to the shared bootstrap method, so the lookup runs at most
        // once however many of the three sites of this class need it.
        private static MethodHandle recordBootstrap() {
            Linkage linked = Linkage.cells.get(13);
            if (linked == null) {
                try {
                    linked = Linkage.keep(13,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (final ReflectiveOperationException error) {
                    // Reflective lookup failures are checked exceptions, so they are first turned
                    // into the matching LinkageError, which keep can store and get can rethrow.
                    linked = Linkage.keep(13, null, Linkage.failure(error));
                } catch (final LinkageError error) {
                    linked = Linkage.keep(13, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        // findStatic matches this signature exactly: Lookup, name, MethodType, then an Object
        // array that collects the extra arguments, here the class and the component string.
        private static MethodType bootstrapType() {
            final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            final Class<?>[] parameters = {ExecutionStatus.Running.class};
            return MethodType.methodType(String.class, parameters);
        }

        // Slot 14, built like the toString site but with the name "hashCode" and an int result.
        private static int hashCodeSite(final ExecutionStatus.Running status) {
            Linkage linked = Linkage.cells.get(14);
            if (linked == null) {
                try {
                    linked = Linkage.keep(14,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                            ExecutionStatus.Running.class, "cyclesUsed;progressed"), null);
                } catch (final LinkageError error) {
                    linked = Linkage.keep(14, null, error);
                }
            }
            try {
                // The int cast keeps the call type exactly (Running)int, as invokeExact requires.
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(status);
            } catch (final Throwable rethrow) {
                throw Linkage.pass(rethrow);
            }
        }

        private static MethodType hashCodeType() {
            final Class<?>[] parameters = {ExecutionStatus.Running.class};
            return MethodType.methodType(int.class, parameters);
        }

        // Slot 15 holds the equals site, whose second parameter is typed Object so any value, null
        // included, can be passed on to the target.
        private static boolean equalsSite(final ExecutionStatus.Running status, final Object other) {
            Linkage linked = Linkage.cells.get(15);
            if (linked == null) {
                try {
                    linked = Linkage.keep(15,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                            ExecutionStatus.Running.class, "cyclesUsed;progressed"), null);
                } catch (final LinkageError error) {
                    linked = Linkage.keep(15, null, error);
                }
            }
            try {
                // Both arguments go through as declared, so the call type is exactly (Running,
                // Object)boolean.
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(status, other);
            } catch (final Throwable rethrow) {
                throw Linkage.pass(rethrow);
            }
        }

        private static MethodType equalsType() {
            final Class<?>[] parameters = {ExecutionStatus.Running.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    /**
     * Three components, so all three take part in the generated equals, hashCode and toString.
     */
    @RecordInfo({"cyclesUsed", "action", "durationTicks"})
    final class Blocked implements ExecutionStatus {
        private final long cyclesUsed;
        private final WorldCommand action;
        private final int durationTicks;

        public Blocked(final long cyclesUsed, final WorldCommand action, final int durationTicks) {
            // Rejects zero and negative durations before any field is set: 0 throws, while 1 is
            // the shortest accepted block.
            if (durationTicks < 1) {
                throw new IllegalArgumentException("Blocking duration must be at least 1 tick");
            }
            this.cyclesUsed = cyclesUsed;
            this.action = action;
            this.durationTicks = durationTicks;
        }

        @Override
        public final String toString() {
            return toStringSite(this);
        }

        @Override
        public final int hashCode() {
            return hashCodeSite(this);
        }

        @Override
        public final boolean equals(final Object o) {
            return equalsSite(this, o);
        }

        @Override
        public long cyclesUsed() {
            return cyclesUsed;
        }

        public WorldCommand action() {
            return action;
        }

        public int durationTicks() {
            return durationTicks;
        }

        // Slot 8. This is the same lazy build as in the other classes, here with the component
        // list "cyclesUsed;action;durationTicks".
        private static String toStringSite(final ExecutionStatus.Blocked status) {
            Linkage linked = Linkage.cells.get(8);
            if (linked == null) {
                try {
                    linked = Linkage.keep(8,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(),
                            ExecutionStatus.Blocked.class, "cyclesUsed;action;durationTicks"), null);
                } catch (final LinkageError error) {
                    linked = Linkage.keep(8, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(status);
            } catch (final Throwable rethrow) {
                throw Linkage.pass(rethrow);
            }
        }

        // Each nested class resolves the bootstrap handle in its own slot, here 9, so up to four
        // separate lookups of the same method can be cached, one per class.
        private static MethodHandle recordBootstrap() {
            Linkage linked = Linkage.cells.get(9);
            if (linked == null) {
                try {
                    linked = Linkage.keep(9,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (final ReflectiveOperationException error) {
                    linked = Linkage.keep(9, null, Linkage.failure(error));
                } catch (final LinkageError error) {
                    linked = Linkage.keep(9, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            final Class<?>[] parameters = {ExecutionStatus.Blocked.class};
            return MethodType.methodType(String.class, parameters);
        }

        // Slot 10 holds the hashCode site for the three Blocked components.
        private static int hashCodeSite(final ExecutionStatus.Blocked status) {
            Linkage linked = Linkage.cells.get(10);
            if (linked == null) {
                try {
                    linked = Linkage.keep(10,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                            ExecutionStatus.Blocked.class, "cyclesUsed;action;durationTicks"), null);
                } catch (final LinkageError error) {
                    linked = Linkage.keep(10, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(status);
            } catch (final Throwable rethrow) {
                throw Linkage.pass(rethrow);
            }
        }

        private static MethodType hashCodeType() {
            final Class<?>[] parameters = {ExecutionStatus.Blocked.class};
            return MethodType.methodType(int.class, parameters);
        }

        // Slot 11 holds the equals site; only this class and its component list reach the
        // bootstrap, so the comparison rules live in that method.
        private static boolean equalsSite(final ExecutionStatus.Blocked status, final Object other) {
            Linkage linked = Linkage.cells.get(11);
            if (linked == null) {
                try {
                    linked = Linkage.keep(11,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                            ExecutionStatus.Blocked.class, "cyclesUsed;action;durationTicks"), null);
                } catch (final LinkageError error) {
                    linked = Linkage.keep(11, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(status, other);
            } catch (final Throwable rethrow) {
                throw Linkage.pass(rethrow);
            }
        }

        private static MethodType equalsType() {
            final Class<?>[] parameters = {ExecutionStatus.Blocked.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    /**
     * Components are the cycle count and the exit code, in that order.
     */
    @RecordInfo({"cyclesUsed", "exitCode"})
    final class Halted implements ExecutionStatus {
        private final long cyclesUsed;
        private final int exitCode;

        public Halted(final long cyclesUsed, final int exitCode) {
            this.cyclesUsed = cyclesUsed;
            this.exitCode = exitCode;
        }

        @Override
        public final String toString() {
            return toStringSite(this);
        }

        @Override
        public final int hashCode() {
            return hashCodeSite(this);
        }

        @Override
        public final boolean equals(final Object o) {
            return equalsSite(this, o);
        }

        @Override
        public long cyclesUsed() {
            return cyclesUsed;
        }

        public int exitCode() {
            return exitCode;
        }

        // Slot 4 holds the toString site built for "cyclesUsed;exitCode".
        private static String toStringSite(final ExecutionStatus.Halted status) {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.keep(4,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(),
                            ExecutionStatus.Halted.class, "cyclesUsed;exitCode"), null);
                } catch (final LinkageError error) {
                    linked = Linkage.keep(4, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(status);
            } catch (final Throwable rethrow) {
                throw Linkage.pass(rethrow);
            }
        }

        // Slot 5 caches the bootstrap handle used by the three Halted sites.
        private static MethodHandle recordBootstrap() {
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage.keep(5,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (final ReflectiveOperationException error) {
                    linked = Linkage.keep(5, null, Linkage.failure(error));
                } catch (final LinkageError error) {
                    linked = Linkage.keep(5, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            final Class<?>[] parameters = {ExecutionStatus.Halted.class};
            return MethodType.methodType(String.class, parameters);
        }

        // Slot 6 holds the hashCode site, built and cached exactly as the toString site is.
        private static int hashCodeSite(final ExecutionStatus.Halted status) {
            Linkage linked = Linkage.cells.get(6);
            if (linked == null) {
                try {
                    linked = Linkage.keep(6,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                            ExecutionStatus.Halted.class, "cyclesUsed;exitCode"), null);
                } catch (final LinkageError error) {
                    linked = Linkage.keep(6, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(status);
            } catch (final Throwable rethrow) {
                throw Linkage.pass(rethrow);
            }
        }

        private static MethodType hashCodeType() {
            final Class<?>[] parameters = {ExecutionStatus.Halted.class};
            return MethodType.methodType(int.class, parameters);
        }

        // Slot 7 holds the equals site; a cached linking error here makes every equals call on a
        // Halted throw it.
        private static boolean equalsSite(final ExecutionStatus.Halted status, final Object other) {
            Linkage linked = Linkage.cells.get(7);
            if (linked == null) {
                try {
                    linked = Linkage.keep(7,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                            ExecutionStatus.Halted.class, "cyclesUsed;exitCode"), null);
                } catch (final LinkageError error) {
                    linked = Linkage.keep(7, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(status, other);
            } catch (final Throwable rethrow) {
                throw Linkage.pass(rethrow);
            }
        }

        private static MethodType equalsType() {
            final Class<?>[] parameters = {ExecutionStatus.Halted.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    /**
     * Carries the cycle count and a code string, which the constructor stores as given without any
     * check.
     */
    @RecordInfo({"cyclesUsed", "code"})
    final class Faulted implements ExecutionStatus {
        private final long cyclesUsed;
        private final String code;

        public Faulted(final long cyclesUsed, final String code) {
            this.cyclesUsed = cyclesUsed;
            this.code = code;
        }

        @Override
        public final String toString() {
            return toStringSite(this);
        }

        @Override
        public final int hashCode() {
            return hashCodeSite(this);
        }

        @Override
        public final boolean equals(final Object o) {
            return equalsSite(this, o);
        }

        @Override
        public long cyclesUsed() {
            return cyclesUsed;
        }

        public String code() {
            return code;
        }

        // Faulted uses the lowest slots; slot 0 holds its toString site.
        private static String toStringSite(final ExecutionStatus.Faulted status) {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(),
                            ExecutionStatus.Faulted.class, "cyclesUsed;code"), null);
                } catch (final LinkageError error) {
                    linked = Linkage.keep(0, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(status);
            } catch (final Throwable rethrow) {
                throw Linkage.pass(rethrow);
            }
        }

        // Slot 1 caches the bootstrap handle for Faulted.
        private static MethodHandle recordBootstrap() {
            Linkage linked = Linkage.cells.get(1);
            if (linked == null) {
                try {
                    linked = Linkage.keep(1,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (final ReflectiveOperationException error) {
                    linked = Linkage.keep(1, null, Linkage.failure(error));
                } catch (final LinkageError error) {
                    linked = Linkage.keep(1, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            final Class<?>[] parameters = {ExecutionStatus.Faulted.class};
            return MethodType.methodType(String.class, parameters);
        }

        // Slot 2 holds the hashCode site for the two Faulted components.
        private static int hashCodeSite(final ExecutionStatus.Faulted status) {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                            ExecutionStatus.Faulted.class, "cyclesUsed;code"), null);
                } catch (final LinkageError error) {
                    linked = Linkage.keep(2, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(status);
            } catch (final Throwable rethrow) {
                throw Linkage.pass(rethrow);
            }
        }

        private static MethodType hashCodeType() {
            final Class<?>[] parameters = {ExecutionStatus.Faulted.class};
            return MethodType.methodType(int.class, parameters);
        }

        // Slot 3 holds the equals site, the last of the four Faulted slots.
        private static boolean equalsSite(final ExecutionStatus.Faulted status, final Object other) {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                            ExecutionStatus.Faulted.class, "cyclesUsed;code"), null);
                } catch (final LinkageError error) {
                    linked = Linkage.keep(3, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(status, other);
            } catch (final Throwable rethrow) {
                throw Linkage.pass(rethrow);
            }
        }

        private static MethodType equalsType() {
            final Class<?>[] parameters = {ExecutionStatus.Faulted.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    // Holds each linked call site or bootstrap handle, or the error raised while linking it.
    final class Linkage {

        /**
         * One shared table for all four classes; the fixed indices above run from 0 to 15, which
         * is why it has exactly 16 slots.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16);

        /**
         * Either the built CallSite or the MethodHandle of a bootstrap; the callers here store it
         * only with a null error.
         */
        final Object value;

        /**
         * Set only when linking failed, and then the value is null.
         */
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes the outcome only if the slot is still empty and then returns whatever the slot
         * holds. A thread that lost the race drops its own result and gets the winner's, and that
         * winner can be a success or an error.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every use, so a slot that failed once fails the same way
         * from then on.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the lookup, name, method type and any extra arguments, in that
         * order. It accepts the result only if it is a CallSite whose target type equals the type
         * passed third.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                // A result of any other kind is rejected with a ClassCastException, which the
                // catch below wraps in a BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. A site whose target type differs would
                // fail later at invokeExact, so the mismatch is caught here while linking instead.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable bootstrapFailure) {
                // Any other throwable, including the two exceptions raised above, becomes a
                // BootstrapMethodError whose cause is the original, which keeps every linking
                // failure a LinkageError.
                throw new BootstrapMethodError(bootstrapFailure);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters, the first a Lookup, and throws
         * BootstrapMethodError if not. It then calls it and adapts the result to the class given
         * as the third argument.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle of that class, invoked generically, converts or casts the
                // bootstrap's result to that class, so a result of the wrong type fails and is
                // wrapped by the catch below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable bootstrapFailure) {
                throw new BootstrapMethodError(bootstrapFailure);
            }
        }

        /**
         * Maps a reflective failure onto the LinkageError of the same kind. For example, a
         * findStatic that throws NoSuchMethodException yields a NoSuchMethodError with the same
         * message and that exception as its cause.
         */
        static LinkageError failure(final ReflectiveOperationException reflectionFailure) {
            // When reflection already wraps a LinkageError, that error is returned itself rather
            // than wrapped again.
            if (reflectionFailure.getCause() instanceof LinkageError) {
                return (LinkageError) reflectionFailure.getCause();
            }
            // IncompatibleClassChangeError is the fallback for any other kind; the three checks
            // below replace it, and since those exception types are distinct, at most one of them
            // applies.
            LinkageError failure = new IncompatibleClassChangeError(reflectionFailure.getMessage());
            if (reflectionFailure instanceof IllegalAccessException) {
                failure = new IllegalAccessError(reflectionFailure.getMessage());
            }
            if (reflectionFailure instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(reflectionFailure.getMessage());
            }
            if (reflectionFailure instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(reflectionFailure.getMessage());
            }
            // The cause is the underlying cause when one exists, otherwise the reflective
            // exception itself; the new error was built without one, so initCause can set it here.
            failure.initCause(reflectionFailure.getCause() == null ? reflectionFailure : reflectionFailure.getCause());
            return failure;
        }

        /**
         * Throws the given Throwable unchecked through the unchecked cast to T. The declared
         * return type lets callers write throw Linkage.pass(...), which ends their catch block
         * without needing a return after it.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable failure) throws T {
            throw (T) failure;
        }

    }

}
