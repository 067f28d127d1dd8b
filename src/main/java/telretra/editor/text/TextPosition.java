package telretra.editor.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * A zero-based (line, column) location in a document.
 */
@RecordInfo({"line", "column"})
public final class TextPosition implements Comparable<TextPosition> {

    /** Zero-based line index. */
    private final int line;

    /** Zero-based column within the line. */
    private final int column;

    /** The document start, line 0 column 0. */
    public static final TextPosition START = new TextPosition(0, 0);

    /**
     * Creates a TextPosition with the supplied fields.
     *
     * @param line zero-based line index
     * @param column zero-based column within the line
     */
    public TextPosition(int line, int column) {
        if (line < 0 || column < 0) {
            throw new IllegalArgumentException(rangeMessage(line, column));
        }
        this.line = line;
        this.column = column;
    }

    /**
     * Compares this position with another, ordering by line then column.
     *
     * @param other position to compare against
     * @return negative when less than, zero when equal, positive when greater than the other
     */
    @Override
    public int compareTo(TextPosition other) {
        var byLine = Integer.compare(line, other.line);
        return byLine != 0 ? byLine : Integer.compare(column, other.column);
    }

    /**
     * Returns a one-based text representation of this position.
     *
     * @return a one-based text representation of this position
     */
    @Override
    public String toString() {
        return toStringOf(line + 1, column + 1);
    }

    /** Returns the record field hash mix for this instance. */
    @Override
    public final int hashCode() {
        return recordHashCode(this);
    }

    /** Compares this instance with another value using the record field list. */
    @Override
    public final boolean equals(Object other) {
        return recordEquals(this, other);
    }

    /** Returns the line value. */
    public int line() {
        return line;
    }

    /** Returns the column value. */
    public int column() {
        return column;
    }

    /** Formats an invalid zero-based position message. */
    private static String rangeMessage(int line, int column) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.store(0,
                        Linkage.bootstrapSite(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                        messageType(), "Positions are non-negative, got \u0001:\u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(line, column);
        } catch (Throwable thrown) {
            throw Linkage.sneakyThrow(thrown);
        }
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.store(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants",
                        concatBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.store(1, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.store(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType concatBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class,
                Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String toStringOf(int line, int column) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.store(2,
                        Linkage.bootstrapSite(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                        messageType(), "\u0001:\u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(line, column);
        } catch (Throwable thrown) {
            throw Linkage.sneakyThrow(thrown);
        }
    }

    private static int recordHashCode(TextPosition position) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.store(3,
                        Linkage.bootstrapSite(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                        TextPosition.class, "line;column"), null);
            } catch (LinkageError error) {
                linked = Linkage.store(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(position);
        } catch (Throwable thrown) {
            throw Linkage.sneakyThrow(thrown);
        }
    }

    private static MethodHandle recordBootstrap() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.store(4,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap",
                        recordBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.store(4, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.store(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType recordBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType hashCodeType() {
        Class<?>[] parameters = {TextPosition.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static boolean recordEquals(TextPosition position, Object other) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.store(5,
                        Linkage.bootstrapSite(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                        TextPosition.class, "line;column"), null);
            } catch (LinkageError error) {
                linked = Linkage.store(5, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(position, other);
        } catch (Throwable thrown) {
            throw Linkage.sneakyThrow(thrown);
        }
    }

    private static MethodType equalsType() {
        Class<?>[] parameters = {TextPosition.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /** Lazily linked call sites and bootstrap handles, cached once per slot. */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage store(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object bootstrapSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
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

        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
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
        static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
