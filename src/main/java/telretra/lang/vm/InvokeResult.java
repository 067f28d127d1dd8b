/*
 * Models the outcome of an invocation as one of three final value classes: a returned long with
 * two byte counts, a stop carrying a VmStatus, or a fault carrying a Diagnostic. None of the
 * classes computes its own toString, hashCode or equals. On first use each method links a CallSite
 * through RuntimeCompat.recordBootstrap, passing its class and its semicolon-joined component
 * names, and then invokes that site's target. The nested Linkage table holds one cell per linked
 * method and one per class's bootstrap handle. The first result stored in a cell, whether a site
 * or an error, is reused by every later call.
 */
package telretra.lang.vm;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.diag.Diagnostic;

/**
 * Sealed with no permits clause, so its permitted subtypes are the three final classes below that
 * implement it; a switch over them can be exhaustive.
 */
public sealed interface InvokeResult {
    /**
     * The component names appear twice, here and in the semicolon-joined string that toString,
     * hashCode and equals pass to the bootstrap; the two lists match and are in field order.
     */
    @RecordInfo({"value", "stackBytes", "heapBytes"})
    public final class Returned implements InvokeResult {
        private final long value;
        private final long stackBytes;
        private final long heapBytes;
        public Returned(long value, long stackBytes, long heapBytes) {
            this.value = value;
            this.stackBytes = stackBytes;
            this.heapBytes = heapBytes;
        }
        public long value() { return value; }
        public long stackBytes() { return stackBytes; }
        public long heapBytes() { return heapBytes; }
        @Override public final String toString() {
            Linkage cached = Linkage.cells.get(8);
            // Cell 8 is this class's toString. When it is empty, a site is built by calling the
            // bootstrap with a lookup, the name, the type (Returned)String, this class and the
            // component string. A LinkageError, including one rethrown by bootstrapHandle, is
            // stored in place of a site, so later calls rethrow it without trying again. keep
            // returns whatever the cell holds after its compareAndSet, so a thread that loses a
            // race uses the winner's site.
            if (cached == null) { try { cached = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), Returned.class, "value;stackBytes;heapBytes"), null); } catch (LinkageError error) { cached = Linkage.keep(8, null, error); } }
            Linkage resolved = cached;
            // invokeExact needs the call's static type to match exactly: the receiver is a
            // Returned and the result is cast to String, as in toStringType, which site already
            // checked against the target. Anything the target throws, checked or not, propagates
            // unchanged through pass.
            try { return (String) ((CallSite) resolved.get()).getTarget().invokeExact(this); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }

        // Resolves RuntimeCompat.recordBootstrap and keeps it in cell 9, which this class's
        // toString, hashCode and equals share. A reflective failure is turned into a LinkageError
        // by failure and stored, so get throws it on this call and on every later one.
        private static MethodHandle bootstrapHandle() {
            Linkage cached = Linkage.cells.get(9);
            if (cached == null) { try { cached = Linkage.keep(9, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null); } catch (ReflectiveOperationException error) { cached = Linkage.keep(9, null, Linkage.failure(error)); } catch (LinkageError error) { cached = Linkage.keep(9, null, error); } }
            Linkage resolved = cached;
            return (MethodHandle) resolved.get();
        }

        // findStatic needs this exact signature, (Lookup, String, MethodType, Object[])CallSite;
        // any difference in a parameter or the return type makes the lookup fail.
        private static MethodType bootstrapType() {
            return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class });
        }

        // The receiver type is this class rather than Object, so the linked target takes exactly a
        // Returned.
        private static MethodType toStringType() {
            return MethodType.methodType(String.class, new Class<?>[] { Returned.class });
        }

        // Uses cell 10 and the type (Returned)int, and otherwise links and invokes just as
        // toString does.
        @Override public final int hashCode() {
            Linkage cached = Linkage.cells.get(10);
            if (cached == null) { try { cached = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), Returned.class, "value;stackBytes;heapBytes"), null); } catch (LinkageError error) { cached = Linkage.keep(10, null, error); } }
            Linkage resolved = cached;
            try { return (int) ((CallSite) resolved.get()).getTarget().invokeExact(this); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }

        private static MethodType hashCodeType() {
            return MethodType.methodType(int.class, new Class<?>[] { Returned.class });
        }

        @Override public final boolean equals(Object other) {
            Linkage cached = Linkage.cells.get(11);
            if (cached == null) { try { cached = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), Returned.class, "value;stackBytes;heapBytes"), null); } catch (LinkageError error) { cached = Linkage.keep(11, null, error); } }
            Linkage resolved = cached;
            // other is passed with static type Object, so the call matches equalsType
            // (Returned,Object)boolean whatever the argument's runtime class.
            try { return (boolean) ((CallSite) resolved.get()).getTarget().invokeExact(this, other); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }

        private static MethodType equalsType() {
            return MethodType.methodType(boolean.class, new Class<?>[] { Returned.class, Object.class });
        }
    }

    /**
     * Follows the same scheme as Returned with the one component status; its cells are 0 for
     * toString, 1 for the bootstrap handle, 2 for hashCode and 3 for equals.
     */
    @RecordInfo({"status"})
    public final class Stopped implements InvokeResult {
        private final VmStatus status;
        public Stopped(VmStatus status) { this.status = status; }
        public VmStatus status() { return status; }
        @Override public final String toString() {
            Linkage cached = Linkage.cells.get(0);
            if (cached == null) { try { cached = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), Stopped.class, "status"), null); } catch (LinkageError error) { cached = Linkage.keep(0, null, error); } }
            Linkage resolved = cached;
            try { return (String) ((CallSite) resolved.get()).getTarget().invokeExact(this); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }

        // Shares the name recordBootstrap with the other classes but caches in its own cell, 1, so
        // each class resolves the handle once.
        private static MethodHandle bootstrapHandle() {
            Linkage cached = Linkage.cells.get(1);
            if (cached == null) { try { cached = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null); } catch (ReflectiveOperationException error) { cached = Linkage.keep(1, null, Linkage.failure(error)); } catch (LinkageError error) { cached = Linkage.keep(1, null, error); } }
            Linkage resolved = cached;
            return (MethodHandle) resolved.get();
        }

        private static MethodType bootstrapType() {
            return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class });
        }

        private static MethodType toStringType() {
            return MethodType.methodType(String.class, new Class<?>[] { Stopped.class });
        }

        @Override public final int hashCode() {
            Linkage cached = Linkage.cells.get(2);
            if (cached == null) { try { cached = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), Stopped.class, "status"), null); } catch (LinkageError error) { cached = Linkage.keep(2, null, error); } }
            Linkage resolved = cached;
            try { return (int) ((CallSite) resolved.get()).getTarget().invokeExact(this); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }

        private static MethodType hashCodeType() {
            return MethodType.methodType(int.class, new Class<?>[] { Stopped.class });
        }

        @Override public final boolean equals(Object other) {
            Linkage cached = Linkage.cells.get(3);
            if (cached == null) { try { cached = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), Stopped.class, "status"), null); } catch (LinkageError error) { cached = Linkage.keep(3, null, error); } }
            Linkage resolved = cached;
            try { return (boolean) ((CallSite) resolved.get()).getTarget().invokeExact(this, other); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }

        private static MethodType equalsType() {
            return MethodType.methodType(boolean.class, new Class<?>[] { Stopped.class, Object.class });
        }
    }

    /**
     * Follows the same scheme with the one component fault; its cells are 4 for toString, 5 for
     * the bootstrap handle, 6 for hashCode and 7 for equals.
     */
    @RecordInfo({"fault"})
    public final class Faulted implements InvokeResult {
        private final Diagnostic fault;
        public Faulted(Diagnostic fault) { this.fault = fault; }
        public Diagnostic fault() { return fault; }
        @Override public final String toString() {
            Linkage cached = Linkage.cells.get(4);
            if (cached == null) { try { cached = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), Faulted.class, "fault"), null); } catch (LinkageError error) { cached = Linkage.keep(4, null, error); } }
            Linkage resolved = cached;
            try { return (String) ((CallSite) resolved.get()).getTarget().invokeExact(this); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }

        private static MethodHandle bootstrapHandle() {
            Linkage cached = Linkage.cells.get(5);
            if (cached == null) { try { cached = Linkage.keep(5, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null); } catch (ReflectiveOperationException error) { cached = Linkage.keep(5, null, Linkage.failure(error)); } catch (LinkageError error) { cached = Linkage.keep(5, null, error); } }
            Linkage resolved = cached;
            return (MethodHandle) resolved.get();
        }

        private static MethodType bootstrapType() {
            return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class });
        }

        private static MethodType toStringType() {
            return MethodType.methodType(String.class, new Class<?>[] { Faulted.class });
        }

        @Override public final int hashCode() {
            Linkage cached = Linkage.cells.get(6);
            if (cached == null) { try { cached = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), Faulted.class, "fault"), null); } catch (LinkageError error) { cached = Linkage.keep(6, null, error); } }
            Linkage resolved = cached;
            try { return (int) ((CallSite) resolved.get()).getTarget().invokeExact(this); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }

        private static MethodType hashCodeType() {
            return MethodType.methodType(int.class, new Class<?>[] { Faulted.class });
        }

        @Override public final boolean equals(Object other) {
            Linkage cached = Linkage.cells.get(7);
            if (cached == null) { try { cached = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), Faulted.class, "fault"), null); } catch (LinkageError error) { cached = Linkage.keep(7, null, error); } }
            Linkage resolved = cached;
            try { return (boolean) ((CallSite) resolved.get()).getTarget().invokeExact(this, other); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }

        private static MethodType equalsType() {
            return MethodType.methodType(boolean.class, new Class<?>[] { Faulted.class, Object.class });
        }
    }

    // Lazily linked call sites and bootstrap handles, one cell each; the first stored result or error wins.
    final class Linkage {
        /**
         * Twelve cells, four per class, with Stopped based at 0, Faulted at 4 and Returned at 8. A
         * new linked method needs an unused index and a larger array, since reusing an index would
         * give one method another's call site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        /**
         * Only one of value and error is set: every keep call passes either a non-null site or
         * handle with a null error, or null with the error.
         */
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * Stores only into an empty cell and then reads it back, so the value returned is the
         * first Linkage ever stored there, which may not be the one just built.
         */
        static Linkage keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new Linkage(value, error)); return cells.get(index); }
        /**
         * Throws the same cached error object each time, so repeated failures share one stack
         * trace.
         */
        Object get() { if (error != null) { throw error; } return value; }
        /**
         * Calls boot with args in order: lookup, method name, expected MethodType, receiver class,
         * component string. The result must be a CallSite whose target type equals args[2].
         * Otherwise a ClassCastException or WrongMethodTypeException is raised, and since neither
         * is an Error, the catch below wraps it in BootstrapMethodError. Errors from boot pass
         * through unwrapped, and any other throwable is wrapped the same way.
         */
        static Object site(MethodHandle boot, Object... args) { try { Object made = boot.invokeWithArguments(args); if (!(made instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite) made).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); } return made; } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }
        static Object constant(MethodHandle boot, Object... args) { try { if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args)); } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }
        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error and anything
         * else to IncompatibleClassChangeError, each keeping the message. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception, while a non-linkage cause is attached in its place.
         */
        static LinkageError failure(ReflectiveOperationException failure) { if (failure.getCause() instanceof LinkageError) { return (LinkageError) failure.getCause(); } LinkageError result = new IncompatibleClassChangeError(failure.getMessage()); if (failure instanceof IllegalAccessException) { result = new IllegalAccessError(failure.getMessage()); } if (failure instanceof NoSuchMethodException) { result = new NoSuchMethodError(failure.getMessage()); } if (failure instanceof NoSuchFieldException) { result = new NoSuchFieldError(failure.getMessage()); } result.initCause(failure.getCause() == null ? failure : failure.getCause()); return result; }
        // Rethrows any throwable unchanged, bypassing checked-exception rules.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }
}
