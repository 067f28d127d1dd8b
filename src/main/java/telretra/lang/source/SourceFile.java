package telretra.lang.source;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RuntimeCompat;

/**
 * An in-memory source file: a path plus its full text. Offsets ({@link Span}) index into
 * {@link #text()}.
 */
public final class SourceFile {

    public static final int NO_ID = -1;

    private final int id;
    private final String path;
    private final String text;
    private volatile LineMap lineMap;

    /**
     * Creates a source file. Normally files are created through {@link SourceManager#add}, which
     * assigns the id.
     *
     * @param id non-negative registration id
     * @param path display path
     * @param text full file text
     * @throws IllegalArgumentException if {@code id} is negative
     */
    public SourceFile(int id, String path, String text) {
        if (id < 0) {
            throw new IllegalArgumentException(invalidIdMessage(id));
        }
        this.id = id;
        this.path = path;
        this.text = text;
        this.lineMap = LineMap.EMPTY;
    }

    /**
     * @return id assigned to this file
     */
    public int id() {
        return id;
    }

    /**
     * @return display path
     */
    public String path() {
        return path;
    }

    /**
     * @return full file text
     */
    public String text() {
        return text;
    }

    /**
     * @return length of the text in characters
     */
    public int length() {
        return text.length();
    }

    /**
     * Returns the source text covered by {@code span}, with its end clamped to the text length.
     *
     * @param span a span previously produced for this file
     * @throws IllegalArgumentException if {@code span} belongs to a different file
     */
    public String textOf(Span span) {
        if (span.sourceId() != id) {
            throw new IllegalArgumentException(foreignSpanMessage(String.valueOf(span), id));
        }
        return text.substring(span.start(), Math.min(span.end(), text.length()));
    }

    /**
     * @return a span covering this entire file
     */
    public Span wholeSpan() {
        return new Span(id, 0, text.length());
    }

    /**
     * Returns the line index for this file, built lazily and cached on first use.
     */
    public LineMap lineMap() {
        LineMap map = lineMap;
        if (map == LineMap.EMPTY && !text.isEmpty()) {
            map = LineMap.of(text);
            lineMap = map;
        }
        return map;
    }

    @Override
    public String toString() {
        return describeFile(path, id);
    }
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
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

    private static String invalidIdMessage(int id) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        0,
                        Linkage.site(
                                concatBootstrap(),
                                MethodHandles.lookup(),
                                "makeConcatWithConstants",
                                invalidIdType(),
                                "Source ids are non-negative, got \u0001"
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id);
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

    private static MethodType invalidIdType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String foreignSpanMessage(String span, int sourceId) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        2,
                        Linkage.site(
                                concatBootstrap(),
                                MethodHandles.lookup(),
                                "makeConcatWithConstants",
                                stringAndIntType(),
                                "Span \u0001 does not belong to file \u0001"
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(span, sourceId);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringAndIntType() {
        Class<?>[] parameters = {String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String describeFile(String path, int id) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        3,
                        Linkage.site(
                                concatBootstrap(),
                                MethodHandles.lookup(),
                                "makeConcatWithConstants",
                                stringAndIntType(),
                                "\u0001#\u0001"
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(path, id);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

}
