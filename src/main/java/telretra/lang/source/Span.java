package telretra.lang.source;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * A half-open text range {@code [start, end)} within one source file.
 */
@RecordInfo({"sourceId", "start", "end"})
public final class Span {

    private final int sourceId;
    private final int start;
    private final int end;

    /** Sentinel for "no real position". */
    public static final Span NONE = new Span(-1, 0, 0);

    /**
     * Creates a span.
     *
     * @param sourceId the owning {@link SourceFile#id()}; {@link #NONE} uses {@code -1}
     * @param start inclusive start offset
     * @param end exclusive end offset
     * @throws IllegalArgumentException if the offsets are negative or {@code end < start}
     */
    public Span(int sourceId, int start, int end) {
        if (start < 0 || end < start) {
            throw new IllegalArgumentException(invalidOffsetsMessage(start, end));
        }
        this.sourceId = sourceId;
        this.start = start;
        this.end = end;
    }

    /**
     * Creates a one-character span at {@code offset}.
     */
    public static Span at(int sourceId, int offset) {
        return new Span(sourceId, offset, offset + 1);
    }

    /**
     * @return {@code true} if this is {@link #NONE}
     */
    public boolean isNone() {
        return sourceId == -1;
    }

    /**
     * @return number of characters covered ({@code end - start})
     */
    public int length() {
        return end - start;
    }

    /**
     * Returns {@code true} if {@code offset} falls inside this span.
     */
    public boolean contains(int offset) {
        return offset >= start && offset < end;
    }

    /**
     * Returns the smallest span covering both this span and {@code other}.
     *
     * @throws IllegalArgumentException if the spans belong to different files
     */
    public Span union(Span other) {
        if (isNone()) {
            return other;
        }
        if (other.isNone()) {
            return this;
        }
        if (sourceId != other.sourceId) {
            throw new IllegalArgumentException(mergeMessage(String.valueOf(this), String.valueOf(other)));
        }
        return new Span(sourceId, Math.min(start, other.start), Math.max(end, other.end));
    }

    @Override
    public String toString() {
        return isNone() ? "<none>" : formatSpan(sourceId, start, end);
    }

    private static String invalidOffsetsMessage(int start, int end) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        0,
                        Linkage.site(
                                concatBootstrap(),
                                MethodHandles.lookup(),
                                "makeConcatWithConstants",
                                offsetsType(),
                                "Invalid span offsets: [\u0001, \u0001)"
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(start, end);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType offsetsType() {
        Class<?>[] parameters = {int.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String mergeMessage(String left, String right) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        2,
                        Linkage.site(
                                concatBootstrap(),
                                MethodHandles.lookup(),
                                "makeConcatWithConstants",
                                mergeType(),
                                "Cannot merge spans of different files: \u0001 and \u0001"
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType mergeType() {
        Class<?>[] parameters = {String.class, String.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String formatSpan(int sourceId, int start, int end) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        3,
                        Linkage.site(
                                concatBootstrap(),
                                MethodHandles.lookup(),
                                "makeConcatWithConstants",
                                formatType(),
                                "\u0001:[\u0001,\u0001)"
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(sourceId, start, end);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType formatType() {
        Class<?>[] parameters = {int.class, int.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    public final int hashCode() {
        return hashCodeOf(this);
    }

    public final boolean equals(Object object) {
        return equalsOf(this, object);
    }

    public int sourceId() {
        return sourceId;
    }

    public int start() {
        return start;
    }

    public int end() {
        return end;
    }

    private static int hashCodeOf(Span record) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        4,
                        Linkage.site(
                                recordBootstrapHandle(),
                                MethodHandles.lookup(),
                                "hashCode",
                                hashCodeType(),
                                Span.class,
                                "sourceId;start;end"
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(record);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle recordBootstrapHandle() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        5,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(5, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType recordBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType hashCodeType() {
        Class<?>[] parameters = {Span.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static boolean equalsOf(Span record, Object object) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        6,
                        Linkage.site(
                                recordBootstrapHandle(),
                                MethodHandles.lookup(),
                                "equals",
                                equalsType(),
                                Span.class,
                                "sourceId;start;end"
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(record, object);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType equalsType() {
        Class<?>[] parameters = {Span.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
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
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
