package telretra.content;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RuntimeCompat;

public final class ContentProblemRenderer {

    private final int width;

    public ContentProblemRenderer(int width) {
        if (width < 40) {
            throw new IllegalArgumentException(widthMessage(width));
        }
        this.width = width;
    }

    public ContentProblemRenderer() {
        this(100);
    }

    public String render(ContentProblem problem) {
        String head = joinHead(problem.severity().name().toUpperCase(Locale.ROOT), problem.message());
        String location = joinLocation(problem.file(),
                problem.pointer().isEmpty() ? "" : pointerPart(problem.pointer()));
        if (location.isEmpty()) {
            return headLine(head);
        }
        int gap = Math.max(2, width - head.length() - location.length());
        return joinLine(head, RuntimeCompat.stringRepeat(" ", gap), location);
    }

    public String renderAll(List<ContentProblem> problems) {
        StringBuilder out = new StringBuilder();
        for (ContentProblem problem : problems) {
            out.append(render(problem));
        }
        return out.toString();
    }

    private static String widthMessage(int width) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                                intConcatType(), "width must be at least 40, got \u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(width);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class,
                Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType intConcatType() {
        Class<?>[] parameters = { int.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String joinHead(String severity, String message) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                                twoStringType(), "\u0001: \u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(severity, message);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType twoStringType() {
        Class<?>[] parameters = { String.class, String.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String joinLocation(String file, String pointer) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                                twoStringType(), "\u0001\u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(file, pointer);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String pointerPart(String pointer) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                                oneStringType(), "#\u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(pointer);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType oneStringType() {
        Class<?>[] parameters = { String.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String headLine(String head) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                                oneStringType(), "\u0001\n"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(head);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String joinLine(String head, String padding, String location) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                                threeStringType(), "\u0001\u0001\u0001\n"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(head, padding, location);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType threeStringType() {
        Class<?>[] parameters = { String.class, String.class, String.class };
        return MethodType.methodType(String.class, parameters);
    }

    /** Links and caches the string concatenation call sites. */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /** Caches a result together with the failure it carries, so a retry replays the cause. */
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

        /** Runs the bootstrap and checks that it made a call site of the expected type. */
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

        /** Runs a constant bootstrap after checking that it takes a lookup first. */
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
