package telretra.content.progression;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.i18n.MessageKey;

/**
 * Resolves codex links that are stored in message catalogues.
 */
public final class CodexLinks {

    private CodexLinks() {
    }

    /**
     * The linked entry when this catalogue holds one, empty when it does not.
     * A malformed link inside a catalogue reads the same as a missing one.
     */
    public static Optional<ContentId> entryFor(String code, Function<MessageKey, String> catalogue) {
        String link = catalogue.apply(new MessageKey(diagnosticKey(code.toLowerCase(Locale.ROOT))));
        if (link.startsWith(withPrefix(ContentReference.Kind.CODEX.prefix()))) {
            try {
                return Optional.of(ContentReference.parse(link).target());
            } catch (IllegalArgumentException malformed) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    private static String diagnosticKey(String key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                        stringToStringType(), "diag.\u0001.codex"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String withPrefix(String prefix) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                        stringToStringType(), "\u0001:"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(prefix);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException malformed) {
                linked = Linkage.keep(1, null, Linkage.failure(malformed));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class);
    }

    private static MethodType stringToStringType() {
        return MethodType.methodType(String.class, String.class);
    }

    /**
     * Keeps the first linkage result stored in each cell. An error is stored in place of the result and rethrown on every use.
     */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Creates the call site and checks that the bootstrap returned a call site of the requested type.
         */
        static Object site(MethodHandle linkage, Object... arguments) {
            try {
                Object site = linkage.invokeWithArguments(arguments);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable malformed) {
                // Any other failure of the bootstrap is reported as a bootstrap error.
                throw new BootstrapMethodError(malformed);
            }
        }

        /**
         * Invokes a constant bootstrap and converts its result to the requested type.
         */
        static Object constant(MethodHandle linkage, Object... arguments) {
            try {
                Class<?> lookupType = linkage.type().parameterCount() >= 2
                        ? linkage.type().parameterType(0)
                        : null;
                if (lookupType != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passes the bootstrap result through an identity of the requested type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(linkage.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable malformed) {
                throw new BootstrapMethodError(malformed);
            }
        }

        static LinkageError failure(ReflectiveOperationException malformed) {
            if (malformed.getCause() instanceof LinkageError) {
                return (LinkageError) malformed.getCause();
            }
            // Translate each reflective exception to its matching linkage error.
            LinkageError translated = new IncompatibleClassChangeError(malformed.getMessage());
            if (malformed instanceof IllegalAccessException) {
                translated = new IllegalAccessError(malformed.getMessage());
            }
            if (malformed instanceof NoSuchMethodException) {
                translated = new NoSuchMethodError(malformed.getMessage());
            }
            if (malformed instanceof NoSuchFieldException) {
                translated = new NoSuchFieldError(malformed.getMessage());
            }
            translated.initCause(malformed.getCause() == null ? malformed : malformed.getCause());
            return translated;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
