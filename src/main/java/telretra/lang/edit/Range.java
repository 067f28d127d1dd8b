package telretra.lang.edit;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;

import telretra.compat.RecordInfo;

/**
 * The range between two positions in a document; the start position is inclusive and the end one
 * exclusive.
 */
@RecordInfo({"start", "end"})
public final class Range {
    /** The inclusive start of the range. */
    private final Position start;
    /** The exclusive end of the range. */
    private final Position end;

    /**
     * Creates a range.
     *
     * @throws IllegalArgumentException when the end occurs before the start
     */
    public Range(Position start, Position end) {
        if (end.isBefore(start)) {
            throw new IllegalArgumentException(reversedMessage(String.valueOf(end), String.valueOf(start)));
        }
        this.start = start;
        this.end = end;
    }

    /**
     * Creates an empty range at the given position.
     *
     * @param position the position
     */
    public static Range at(Position position) {
        return new Range(position, position);
    }

    /**
     * Tells whether the range is empty, that is, whether its start and end positions are identical.
     *
     * @return whether the range spans no text
     */
    public boolean isEmpty() {
        return start.equals(end);
    }

    /**
     * Tells whether the range contains a position.
     *
     * @param position the position
     * @return whether the position lies within this range
     */
    public boolean contains(Position position) {
        return !position.isBefore(start) && position.isBefore(end);
    }

    @Override
    public String toString() {
        return toStringSite(String.valueOf(start), String.valueOf(end));
    }

    @Override
    public final int hashCode() {
        return hashCodeSite(this);
    }

    @Override
    public final boolean equals(Object o) {
        return equalsSite(this, o);
    }

    public Position start() {
        return start;
    }

    public Position end() {
        return end;
    }

    /**
     * Lazily linked call sites and bootstraps, one cell each, holding either the linked value or the
     * error that linking raised.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /** Builds the message for an end before the start (cell 0). */
    private static String reversedMessage(String end, String start) {
        var linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                    Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                        stringPairType(), "Range end \u0001 is before its start \u0001"),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(end, start);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /** The shared string-concat bootstrap (cell 1). */
    private static MethodHandle concatBootstrap() {
        var linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(telretra.compat.RuntimeCompat.class,
                        "makeConcatWithConstants", concatBootstrapType()),
                    null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /** The type of the string-concat bootstrap. */
    private static java.lang.invoke.MethodType concatBootstrapType() {
        final var parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = java.lang.invoke.MethodType.class;
        parameters[3] = String.class;
        parameters[4] = Object[].class;
        return java.lang.invoke.MethodType.methodType(CallSite.class, parameters);
    }

    /** The `(String, String)String` call-site type of the concatenations. */
    private static java.lang.invoke.MethodType stringPairType() {
        final var parameters = new Class<?>[2];
        parameters[0] = String.class;
        parameters[1] = String.class;
        return java.lang.invoke.MethodType.methodType(String.class, parameters);
    }

    /** The `toString` concatenation (cell 2). */
    private static String toStringSite(String start, String end) {
        var linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                    Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                        stringPairType(), "\u0001-\u0001"),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(start, end);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /** The record `hashCode` call site (cell 3). */
    private static int hashCodeSite(Range self) {
        var linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                    Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                        Range.class, "start;end"),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /** The record object-methods bootstrap (cell 4). */
    private static MethodHandle recordBootstrap() {
        var linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                    MethodHandles.lookup().findStatic(telretra.compat.RuntimeCompat.class,
                        "recordBootstrap", recordBootstrapType()),
                    null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /** The type of the record object-methods bootstrap. */
    private static java.lang.invoke.MethodType recordBootstrapType() {
        final var parameters = new Class<?>[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = java.lang.invoke.MethodType.class;
        parameters[3] = Object[].class;
        return java.lang.invoke.MethodType.methodType(CallSite.class, parameters);
    }

    /** The `(Range)int` call-site type of `hashCode`. */
    private static java.lang.invoke.MethodType hashCodeType() {
        final var parameters = new Class<?>[1];
        parameters[0] = Range.class;
        return java.lang.invoke.MethodType.methodType(int.class, parameters);
    }

    /** The record `equals` call site (cell 5). */
    private static boolean equalsSite(Range self, Object other) {
        var linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                    Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                        Range.class, "start;end"),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /** The `(Range, Object)boolean` call-site type of `equals`. */
    private static java.lang.invoke.MethodType equalsType() {
        final var parameters = new Class<?>[2];
        parameters[0] = Range.class;
        parameters[1] = Object.class;
        return java.lang.invoke.MethodType.methodType(boolean.class, parameters);
    }
}
