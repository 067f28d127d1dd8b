package telretra.content.model;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.IntUnaryOperator;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/**
 * One collectible code snippet.
 *
 * <p>No field on this type expresses quest relevance: {@link #pick} only
 * ever selects from the passed collection by rarity and identity.
 */
@RecordInfo({"schemaVersion", "id", "title", "text", "model", "rarity"})
public final class Snippet {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * Common/rare are weighted; starters have weight 0 and are never
     * rolled.
     */
    public enum Rarity {
        STARTER(0),
        COMMON(3),
        RARE(1);

        private final int weight;

        Rarity(int weight) {
            this.weight = weight;
        }

        public int weight() {
            return weight;
        }

        public String jsonName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        public static Rarity fromJson(String name) {
            return Rarity.valueOf(name.toUpperCase(java.util.Locale.ROOT));
        }
    }

    private final int schemaVersion;
    private final ContentId id;
    private final MessageKey title;
    private final MessageKey text;
    private final @Nullable ContentId model;
    private final Rarity rarity;

    public Snippet(int schemaVersion, ContentId id, MessageKey title, MessageKey text,
            @Nullable ContentId model, Rarity rarity) {
        this.schemaVersion = schemaVersion;
        this.id = id;
        this.title = title;
        this.text = text;
        this.model = model;
        this.rarity = rarity;
    }

    /** Featured-file path derived from the snippet id's path. */
    public String codeFile() {
        return concatPath(id.path());
    }

    /**
     * Draws one collectible snippet, excluding starters and already-known
     * snippets. The caller owns the random source: {@code nextInt} is
     * called once with the total weight of the remaining pool.
     *
     * @return empty only when every snippet not yet known is starter-only
     *         (nothing collectible left to find)
     */
    public static Optional<Snippet> pick(
            Collection<Snippet> all, Set<String> known, IntUnaryOperator nextInt) {
        List<Snippet> pool = RuntimeCompat.streamToList(all.stream()
                .filter(s -> s.rarity() != Rarity.STARTER && !known.contains(s.id().toString()))
                .sorted(Comparator.comparing(Snippet::id)));
        int total = pool.stream().mapToInt(s -> s.rarity().weight()).sum();
        if (total == 0) {
            return Optional.empty();
        }
        int roll = nextInt.applyAsInt(total);
        for (Snippet snippet : pool) {
            roll -= snippet.rarity().weight();
            if (roll < 0) {
                return Optional.of(snippet);
            }
        }
        throw new IllegalStateException(concatRollMessage(roll, total));
    }

    @Override
    public final String toString() {
        return recordToString(this);
    }

    @Override
    public final int hashCode() {
        return recordHashCode(this);
    }

    @Override
    public final boolean equals(Object other) {
        return recordEquals(this, other);
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public ContentId id() {
        return id;
    }

    public MessageKey title() {
        return title;
    }

    public MessageKey text() {
        return text;
    }

    public @Nullable ContentId model() {
        return model;
    }

    public Rarity rarity() {
        return rarity;
    }

    private static String concatPath(String path) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                                stringType(), "snippets/\u0001.c"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(path);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class,
                        "makeConcatWithConstants", concatBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType concatBootstrapType() {
        Class<?>[] parameters =
                {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String concatRollMessage(int roll, int total) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                                intsType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(roll, total);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType intsType() {
        Class<?>[] parameters = {int.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String recordToString(Snippet snippet) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", recordToStringType(),
                                Snippet.class, "schemaVersion;id;title;text;model;rarity"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(snippet);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle recordBootstrap() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(RuntimeCompat.class,
                        "recordBootstrap", recordBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType recordBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType recordToStringType() {
        Class<?>[] parameters = {Snippet.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static int recordHashCode(Snippet snippet) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", recordHashCodeType(),
                                Snippet.class, "schemaVersion;id;title;text;model;rarity"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(snippet);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType recordHashCodeType() {
        Class<?>[] parameters = {Snippet.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static boolean recordEquals(Snippet snippet, Object other) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", recordEqualsType(),
                                Snippet.class, "schemaVersion;id;title;text;model;rarity"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(snippet, other);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType recordEqualsType() {
        Class<?>[] parameters = {Snippet.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /** Lazily links and caches the call sites and bootstrap handles used above, one cell each. */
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
                        || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
