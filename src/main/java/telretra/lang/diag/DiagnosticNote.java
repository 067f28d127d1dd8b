package telretra.lang.diag;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/**
 * A secondary, contextual message attached to a diagnostic, with its own {@link Span}.
 *
 * <p>The {@linkplain #messageKey(DiagnosticCode) key} is built from the owning diagnostic code's
 * message-key prefix and the note's {@linkplain #name() name}, and is resolved with the
 * {@linkplain #arguments() arguments} substituted.</p>
 */
@RecordInfo({"name", "span", "arguments"})
public record DiagnosticNote(String name, Span span, Map<String, Object> arguments) {

    /** Creates a new {@link DiagnosticNote}, with an unmodifiable, order-preserving copy of the argument map. */
    public DiagnosticNote {
        arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
    }

    /**
     * The localized-message key, built from the owning diagnostic code's prefix and the note name.
     *
     * @param code the owning diagnostic code
     * @return the localized-message key
     */
    public String messageKey(DiagnosticCode code) {
        return messageKeyOf(code.messageKeyPrefix(), this.name);
    }

    /**
     * Creates a note with no arguments.
     *
     * @param name the note name, without the diagnostic prefix
     * @param span where the note points
     * @return a new {@link DiagnosticNote}
     */
    public static DiagnosticNote of(String name, Span span) {
        return new DiagnosticNote(name, span, Map.of());
    }

    // String concatenation, linked lazily through RuntimeCompat's bootstrap; the call site is cached in its own cell
    private static String messageKeyOf(String prefix, String noteName) {
        try {
            return (String) concatSite(0, MethodType.methodType(String.class, String.class, String.class), "\u0001.note.\u0001")
                    .getTarget().invokeExact(prefix, noteName);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static CallSite concatSite(int cell, MethodType type, String recipe) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", type,
                        recipe), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (CallSite) linked.get();
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants",
                        MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                                MethodType.class, String.class, Object[].class)),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /** A linked value or the linkage error it failed with, cached per cell. */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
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
