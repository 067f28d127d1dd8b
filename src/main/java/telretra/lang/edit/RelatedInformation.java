/*
 * Stores a file path, a range, a name and an argument map as one immutable value, and gets its
 * toString, hashCode and equals from call sites linked on first use. Each of those methods reads
 * its cell in Linkage.cells. If the cell is empty, it fetches the recordBootstrap handle from
 * RuntimeCompat (itself cached in cell 1) and calls it with the method name, the call-site type,
 * this class and the field list "path;range;name;arguments". It then stores the CallSite, or the
 * LinkageError that linking raised. Later calls reuse the stored cell and invoke its target
 * exactly.
 */
package telretra.lang.edit;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import telretra.compat.RecordInfo;

/**
 * Information related to a range in a file, with a name and arguments.
 */
@RecordInfo({"path", "range", "name", "arguments"})
public final class RelatedInformation {
    /** The path of the file containing the related information. */
    private final String path;
    /** The range of the related information. */
    private final Range range;
    /** A name describing the related information. */
    private final String name;
    /** The arguments provided with the related information. */
    private final Map<String, Object> arguments;

    /**
     * Lazily linked call sites and bootstraps, one cell each, holding either the linked value or the
     * error that linking raised.
     */
    private static final class Linkage {
        /**
         * Four cells: 0 holds the toString site, 1 the record bootstrap handle, 2 the hashCode
         * site and 3 the equals site; the atomic array lets concurrent first calls race without
         * locking.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
        /**
         * Only one of value and error matters: value when error is null, otherwise the error that
         * get rethrows.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty cell, so when two threads link at once the later
         * result is dropped and both read back the first one; a stored failure is also permanent,
         * so later calls rethrow it rather than retry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected MethodType; the target must match it exactly because
         * callers use invokeExact, and any non-Error throwable becomes a BootstrapMethodError so
         * callers need only catch LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                final var made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters, then passes its result through an identity handle for the class in
         * arguments[2].
         */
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
         * Turns a lookup failure into the matching LinkageError, so that a cell holds only that
         * kind of error; for example, a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception, and an existing LinkageError cause is
         * returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            var error = (LinkageError) new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            return (LinkageError) error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        }

        /**
         * The cast to T is erased, so any throwable, checked ones included, leaves unwrapped; the
         * RuntimeException return type only lets callers write throw in front of the call.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Creates an instance of {@code RelatedInformation} given a file path, a range within it, a name
     * and arguments; the arguments are copied into an unmodifiable map.
     *
     * @param path      the path of the file
     * @param range     the range within the file
     * @param name      a name describing the related information
     * @param arguments the arguments provided with the related information
     */
    public RelatedInformation(
        String path, Range range, String name, Map<String, Object> arguments
    ) {
        // Copying into a LinkedHashMap keeps the caller's key order and detaches later changes to
        // the caller's map, so the unmodifiable view can be returned by arguments() directly; a
        // null map fails here with NullPointerException, while path, range and name are not
        // checked.
        arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
        this.path = path;
        this.range = range;
        this.name = name;
        this.arguments = arguments;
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
    public final boolean equals(Object o) {
        return equalsSite(this, o);
    }

    public String path() {
        return path;
    }

    public Range range() {
        return range;
    }

    public String name() {
        return name;
    }

    public Map<String, Object> arguments() {
        return arguments;
    }

    /** The record object-methods bootstrap (cell 1). */
    private static MethodHandle recordBootstrap() {
        // A failed lookup is stored through Linkage.failure, and a stored failure is rethrown by
        // every later call to this method.
        var linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(telretra.compat.RuntimeCompat.class,
                        "recordBootstrap", recordBootstrapType()),
                    null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /** The type of the record object-methods bootstrap. */
    private static java.lang.invoke.MethodType recordBootstrapType() {
        // findStatic needs an exact match to (Lookup, String, MethodType, Object[])CallSite; any
        // mismatch is stored as a NoSuchMethodError.
        final var parameters = new Class<?>[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = java.lang.invoke.MethodType.class;
        parameters[3] = Object[].class;
        return java.lang.invoke.MethodType.methodType(CallSite.class, parameters);
    }

    /** The `(RelatedInformation)String` call-site type of `toString`. */
    private static java.lang.invoke.MethodType toStringType() {
        // This type is both what site checks the linked target against and what invokeExact in
        // toStringSite must match.
        final var parameters = new Class<?>[1];
        parameters[0] = RelatedInformation.class;
        return java.lang.invoke.MethodType.methodType(String.class, parameters);
    }

    /** The record `toString` call site (cell 0). */
    private static String toStringSite(RelatedInformation self) {
        var linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The class and the field-name string follow the lookup, name and type, so
                // arguments[2] seen by site is toStringType().
                linked = Linkage.keep(0,
                    Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(),
                        RelatedInformation.class, "path;range;name;arguments"),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The String cast belongs to the invokeExact signature: without it the call would not
            // match (RelatedInformation)String and would throw WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /** The record `hashCode` call site (cell 2). */
    private static int hashCodeSite(RelatedInformation self) {
        var linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                    Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                        RelatedInformation.class, "path;range;name;arguments"),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            // The int cast keeps the exact (RelatedInformation)int signature that hashCodeType
            // declares.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /** The `(RelatedInformation)int` call-site type of `hashCode`. */
    private static java.lang.invoke.MethodType hashCodeType() {
        final var parameters = new Class<?>[1];
        parameters[0] = RelatedInformation.class;
        return java.lang.invoke.MethodType.methodType(int.class, parameters);
    }

    /** The record `equals` call site (cell 3). */
    private static boolean equalsSite(RelatedInformation self, Object other) {
        var linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                    Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                        RelatedInformation.class, "path;range;name;arguments"),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The Object argument and the boolean cast must match equalsType exactly, so passing a
            // null other still goes through the linked target.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /** The `(RelatedInformation, Object)boolean` call-site type of `equals`. */
    private static java.lang.invoke.MethodType equalsType() {
        final var parameters = new Class<?>[2];
        parameters[0] = RelatedInformation.class;
        parameters[1] = Object.class;
        return java.lang.invoke.MethodType.methodType(boolean.class, parameters);
    }

}
