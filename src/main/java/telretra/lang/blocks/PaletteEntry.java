/*
 * Holds one immutable palette block whose accessors return the stored fields, and whose text()
 * puts the sorted include lines before the expanded template. equals, hashCode and toString are
 * not written out field by field: each builds a CallSite on first use by calling RuntimeCompat's
 * recordBootstrap with a lookup, the method name, the exact method type, this class and the
 * component list. The site is cached in a slot of Linkage.cells, and all later calls reuse it. A
 * slot is filled once by compare-and-set, so threads racing on a first call all end up with the
 * same stored site or error.
 */
package telretra.lang.blocks;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.profile.LanguageFeature;

/**
 * One palette block: its id, category, sentence key, template, the {@linkplain LanguageFeature
 * language features} it uses, the headers it needs, the function names it references and its
 * {@linkplain BlockKind kind}.
 *
 * <p>Construction copies the feature/header/function sets, so an entry never aliases a caller's
 * data.
 */
@RecordInfo({ "id", "category", "sentenceKey", "template", "features", "headers", "functions", "kind" })
public final class PaletteEntry {

    // Component names joined by semicolons, passed to the bootstrap as its last argument; they
    // follow the field order and the RecordInfo list, so adding, removing or reordering a field
    // means changing this string, the annotation and the constructor together.
    private static final String COMPONENTS = "id;category;sentenceKey;template;features;headers;functions;kind";

    private final String id;
    private final PaletteCategory category;
    private final String sentenceKey;
    private final String template;
    private final Set<LanguageFeature> features;
    private final Set<String> headers;
    private final Set<String> functions;
    private final BlockKind kind;

    public PaletteEntry(String id, PaletteCategory category, String sentenceKey, String template,
                 Set<LanguageFeature> features, Set<String> headers, Set<String> functions,
                 BlockKind kind) {
        this.id = id;
        this.category = category;
        this.sentenceKey = sentenceKey;
        this.template = template;
        this.features = RuntimeCompat.setCopyOf(features);
        this.headers = RuntimeCompat.setCopyOf(headers);
        this.functions = RuntimeCompat.setCopyOf(functions);
        this.kind = kind;
    }

    /**
     * The block's editor text: the {@linkplain #includes() include lines} followed by the expanded
     * {@linkplain #template template}.
     */
    public String text() {
        return concatText(includes(), Template.expand(template));
    }

    /**
     * The {@code #include <...>} lines for this block's headers in sorted order, or nothing for an
     * {@link BlockKind#INCLUDE} block.
     */
    public String includes() {
        // The TreeSet fixes the order no matter how the stored set iterates: headers {"stdio.h",
        // "math.h"} give "#include <math.h>\n#include <stdio.h>\n", and an empty header set gives
        // the empty string.
        return kind == BlockKind.INCLUDE
                ? ""
                : new TreeSet<>(headers).stream()
                        .map(h -> "#include <" + h + ">\n").collect(Collectors.joining());
    }

    @Override
    public final String toString() {
        return toStringImpl(this);
    }

    @Override
    public final int hashCode() {
        return hashCodeImpl(this);
    }

    @Override
    public final boolean equals(Object o) {
        return equalsImpl(this, o);
    }

    public String id() {
        return id;
    }

    public PaletteCategory category() {
        return category;
    }

    public String sentenceKey() {
        return sentenceKey;
    }

    public String template() {
        return template;
    }

    public Set<LanguageFeature> features() {
        return features;
    }

    public Set<String> headers() {
        return headers;
    }

    public Set<String> functions() {
        return functions;
    }

    public BlockKind kind() {
        return kind;
    }

    private static String concatText(String includes, String body) {
        return includes + body;
    }

    private static String toStringImpl(PaletteEntry r) {
        // Slot 0 holds the toString site; null means nobody has linked it yet, so this thread
        // links it and may race with others doing the same.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // site() refuses any result whose target type differs from the MethodType passed
                // here, which is what lets the invokeExact below match (PaletteEntry)String.
                linked = Linkage.keep(0,
                        Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString",
                        MethodType.methodType(String.class, PaletteEntry.class), PaletteEntry.class, COMPONENTS),
                        null);
            } catch (LinkageError error) {
                // A failure is stored in slot 0 so later calls rethrow it without retrying; this
                // includes an error already cached for the bootstrap handle in slot 1. If another
                // thread stored first, its entry is used instead.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // get() throws the cached LinkageError when linking failed. The String cast is needed
            // because invokeExact takes its call type from the cast and the argument types.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(r);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle recordBootstrap() {
        // Slot 1 caches the handle to the bootstrap, shared by the toString, hashCode and equals
        // linkers.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap",
                        MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                                MethodType.class, Object[].class)), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError, so every
                // slot stores only errors of that type.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static int hashCodeImpl(PaletteEntry r) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode",
                        MethodType.methodType(int.class, PaletteEntry.class), PaletteEntry.class, COMPONENTS),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(r);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean equalsImpl(PaletteEntry r, Object o) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals",
                        MethodType.methodType(boolean.class, PaletteEntry.class, Object.class), PaletteEntry.class,
                        COMPONENTS), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(r, o);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /** Lazily linked call sites and handles, one cell each; a linkage failure is cached and
     * rethrown on every later use. */
    private static final class Linkage {
        /**
         * Slot 0 is toString, 1 the bootstrap handle, 2 hashCode, 3 equals; each slot changes once
         * from null to its final entry.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store wins. A thread that loses the race drops its own result and
            // returns the winner's, so every caller of a slot sees one site or one error.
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
                // arguments[2] is the MethodType the caller later uses with invokeExact. A
                // mismatch throws WrongMethodTypeException, which the catch below wraps in
                // BootstrapMethodError, like the ClassCastException above.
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

        /**
         * A LinkageError cause is returned unchanged. Otherwise the three named exception kinds
         * map to their Error counterparts and anything else to IncompatibleClassChangeError. For
         * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
         * is that exception.
         */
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
