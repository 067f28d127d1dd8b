package telretra.lang.edit;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;

import telretra.compat.RecordInfo;

/**
 * A position in a text document, given by a line and a character offset within that line.
 */
@RecordInfo({"line", "character"})
public final class Position implements Comparable<Position> {
    /** The zero-based line number. */
    private final int line;
    /** The zero-based character offset within the line. */
    private final int character;

    /**
     * The position of the first character of the document.
     */
    public static final Position START = new Position(0, 0);

    /**
     * Creates a position given its line and character components.
     *
     * @throws IllegalArgumentException when either component is negative
     */
    public Position(int line, int character) {
        if (line < 0 || character < 0) {
            throw new IllegalArgumentException(negativeMessage(line, character));
        }
        this.line = line;
        this.character = character;
    }

    /**
     * Orders positions first by line, then by character offset.
     */
    @Override
    public int compareTo(Position other) {
        final var byLine = Integer.compare(line, other.line);
        return byLine != 0 ? byLine : Integer.compare(character, other.character);
    }

    /**
     * Tells whether this position occurs strictly before another one.
     *
     * @return whether this position comes before {@code other}
     */
    public boolean isBefore(Position other) {
        return compareTo(other) < 0;
    }

    @Override
    public String toString() {
        return toStringSite(line, character);
    }

    @Override
    public final int hashCode() {
        return hashCodeSite(this);
    }

    @Override
    public final boolean equals(Object o) {
        return equalsSite(this, o);
    }

    public int line() {
        return line;
    }

    public int character() {
        return character;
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

    /** Builds the message for negative components (cell 0). */
    private static String negativeMessage(int line, int character) {
        var linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                    Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                        intsToStringType(), "Positions are non-negative, got \u0001:\u0001"),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(line, character);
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

    /** The `(int, int)String` call-site type of the concatenations. */
    private static java.lang.invoke.MethodType intsToStringType() {
        final var parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = int.class;
        return java.lang.invoke.MethodType.methodType(String.class, parameters);
    }

    /** The `toString` concatenation (cell 2). */
    private static String toStringSite(int line, int character) {
        var linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                    Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                        intsToStringType(), "\u0001:\u0001"),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(line, character);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /** The record `hashCode` call site (cell 3). */
    private static int hashCodeSite(Position self) {
        var linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                    Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                        Position.class, "line;character"),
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

    /** The `(Position)int` call-site type of `hashCode`. */
    private static java.lang.invoke.MethodType hashCodeType() {
        final var parameters = new Class<?>[1];
        parameters[0] = Position.class;
        return java.lang.invoke.MethodType.methodType(int.class, parameters);
    }

    /** The record `equals` call site (cell 5). */
    private static boolean equalsSite(Position self, Object other) {
        var linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                    Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                        Position.class, "line;character"),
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

    /** The `(Position, Object)boolean` call-site type of `equals`. */
    private static java.lang.invoke.MethodType equalsType() {
        final var parameters = new Class<?>[2];
        parameters[0] = Position.class;
        parameters[1] = Object.class;
        return java.lang.invoke.MethodType.methodType(boolean.class, parameters);
    }
}
