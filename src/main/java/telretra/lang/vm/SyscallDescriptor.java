/*
 * Holds an immutable description of a VM syscall. It implements toString, hashCode and equals by
 * linking record-style call sites at runtime. Each of those methods asks recordSite for a site
 * kept in a shared four-slot array. The first request resolves the bootstrap handle in slot 0,
 * invokes it with the method name, exact type, class and field-name list, and stores either the
 * site or the LinkageError it raised. Later calls reuse whatever the slot holds, so a failed link
 * rethrows the same error every time.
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

/**
 * Metadata for a VM syscall: its name, the number of arguments it takes, its cost,
 * its signature and whether it blocks. Comparison and rendering go through call sites
 * linked once by {@link RuntimeCompat}'s record bootstrap over the five fields.
 */
@RecordInfo({"name", "argumentCount", "cost", "signature", "blocking"})
public final class SyscallDescriptor {
    private final String name;
    private final int argumentCount;
    private final int cost;
    private final String signature;
    private final boolean blocking;

    public SyscallDescriptor(
            final String name,
            final int argumentCount,
            final int cost,
            final String signature,
            final boolean blocking) {
        // Only argumentCount and cost are checked; name and signature are stored as given,
        // including null.
        if (argumentCount < 0) {
            throw new IllegalArgumentException(
                    "Syscall " + name + " has negative argument count " + argumentCount);
        }
        if (cost < 1) {
            throw new IllegalArgumentException(
                    "Syscall " + name + " must cost at least 1, got " + cost);
        }
        this.name = name;
        this.argumentCount = argumentCount;
        this.cost = cost;
        this.signature = signature;
        this.blocking = blocking;
    }

    // Builds a non-blocking syscall, and the same checks apply.
    public SyscallDescriptor(final String name, final int argumentCount, final int cost, final String signature) {
        this(name, argumentCount, cost, signature, false);
    }

    @Override
    public final String toString() {
        try {
            // The cast to String is required because invokeExact matches the call's static type
            // exactly against the site's (SyscallDescriptor)String type.
            return (String) recordSite(1, "toString", MethodType.methodType(String.class, SyscallDescriptor.class))
                    .getTarget()
                    .invokeExact(this);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged, including a cached LinkageError from
            // recordSite, so callers see it without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    @Override
    public final int hashCode() {
        try {
            return (int) recordSite(2, "hashCode", MethodType.methodType(int.class, SyscallDescriptor.class))
                    .getTarget()
                    .invokeExact(this);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    @Override
    public final boolean equals(final Object other) {
        try {
            return (boolean) recordSite(3, "equals",
                    MethodType.methodType(boolean.class, SyscallDescriptor.class, Object.class))
                    .getTarget()
                    .invokeExact(this, other);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    public String name() {
        return this.name;
    }

    public int argumentCount() {
        return this.argumentCount;
    }

    public int cost() {
        return this.cost;
    }

    public String signature() {
        return this.signature;
    }

    public boolean blocking() {
        return this.blocking;
    }

    /** Links the record call site kept in {@code cell} once, caching any linkage failure. */
    private static CallSite recordSite(int cell, String methodName, MethodType type) {
        Linkage linked = Linkage.cells.get(cell);
        // A null cell means the site is not linked yet. Racing threads may both link, but keep
        // stores only the first result, so every caller shares one site or one error.
        if (linked == null) {
            try {
                // The lookup is SyscallDescriptor's own, and the field names go as one
                // semicolon-separated string in declaration order.
                linked = Linkage.keep(cell,
                        Linkage.site(recordBootstrap(), MethodHandles.lookup(), methodName, type,
                                SyscallDescriptor.class, "name;argumentCount;cost;signature;blocking"),
                        null);
            } catch (LinkageError error) {
                // BootstrapMethodError from site is a LinkageError, so any bootstrap failure is
                // cached here and not retried.
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (CallSite) linked.get();
    }

    private static MethodHandle recordBootstrap() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap",
                                MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                                        MethodType.class, Object[].class)),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures, such as a missing RuntimeCompat method, become the matching
                // LinkageError so they are cached like the others.
                linked = Linkage.keep(0, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final class Linkage {
        // Cell 0 holds the bootstrap handle, cells 1 to 3 the toString, hashCode and equals sites.
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null makes each cell write-once; the get that follows returns
            // whichever entry won, possibly another thread's.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Rethrowing the stored instance means every later use of a failed cell throws the
                // same error object.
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
                // arguments[2] is the requested MethodType. A site whose target type differs would
                // fail at invokeExact, so it is rejected here during linking.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Non-Error throwables, including the two thrown above, are wrapped in
                // BootstrapMethodError so recordSite can catch them as a LinkageError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error: NoSuchMethodException becomes NoSuchMethodError, for example, and anything
            // unmatched becomes IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause when it has one, else the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
