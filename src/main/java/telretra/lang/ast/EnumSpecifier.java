/*
 * Models an enum type specifier node with attribute specifiers, an optional tag, an optional
 * explicit underlying type, a flag for whether a body is present, and the enumerators. The
 * constructor requires that a node without a body has a tag and no enumerators, then stores final
 * fields that the accessors and children() read. toString, hashCode and equals run through call
 * sites that RuntimeCompat.recordBootstrap builds from the class and its six component names. The
 * bootstrap handle and each site are linked on first use and kept, together with any LinkageError,
 * in the static Linkage.cells array.
 */
package telretra.lang.ast;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/**
 * {@code enum}.
 */
@RecordInfo({ "span", "attributes", "tag", "underlyingType", "definition", "enumerators" })
public final class EnumSpecifier implements TypeSpecifier {

    private final Span span;
    private final List<AttributeSpecifier> attributes;
    // Null for an anonymous enum; in that case the constructor requires definition to be true.
    private final @Nullable Identifier tag;
    // Null when no explicit underlying type is given. The constructor does not check it against
    // definition, so it can appear on a node without a body.
    private final @Nullable EnumTypeSpecifier underlyingType;
    // True when the node has a body. An empty enumerator list is accepted with definition set, so
    // a body can have no enumerators.
    private final boolean definition;
    private final List<Enumerator> enumerators;

    public EnumSpecifier(final Span span, final List<AttributeSpecifier> attributes, final @Nullable Identifier tag,
            final @Nullable EnumTypeSpecifier underlyingType, final boolean definition,
            final List<Enumerator> enumerators) {
        // Both lists go through listCopyOf before validation, so the checks below test the same
        // lists that get stored.
        final List<AttributeSpecifier> attributesCopy = RuntimeCompat.listCopyOf(attributes);
        final List<Enumerator> enumeratorsCopy = RuntimeCompat.listCopyOf(enumerators);
        // Example: tag null with definition false throws; tag null with definition true passes,
        // and so does a tag with definition false.
        if (tag == null && !definition) {
            throw new IllegalArgumentException("An enum specifier needs a tag or a body");
        }
        // With definition false, the enumerator list must be empty; a tag, definition false and
        // one enumerator throw here.
        if (!definition && !enumeratorsCopy.isEmpty()) {
            throw new IllegalArgumentException("Enumerators without a body");
        }
        this.span = span;
        this.attributes = attributesCopy;
        this.tag = tag;
        this.underlyingType = underlyingType;
        this.definition = definition;
        this.enumerators = enumeratorsCopy;
    }

    @Override
    public List<? extends AstNode> children() {
        // Children.of receives both nullable members. In the arguments, attributes come first,
        // then tag and underlying type, then enumerators.
        return Children.concat(attributes, Children.of(tag, underlyingType), enumerators);
    }

    @Override
    public String toString() {
        return invokeToString(this);
    }

    @Override
    public int hashCode() {
        return invokeHashCode(this);
    }

    @Override
    public boolean equals(final Object object) {
        return invokeEquals(this, object);
    }

    @Override
    public Span span() {
        return span;
    }

    public List<AttributeSpecifier> attributes() {
        return attributes;
    }

    public @Nullable Identifier tag() {
        return tag;
    }

    public @Nullable EnumTypeSpecifier underlyingType() {
        return underlyingType;
    }

    public boolean definition() {
        return definition;
    }

    public List<Enumerator> enumerators() {
        return enumerators;
    }

    // The record methods are linked lazily through RuntimeCompat.recordBootstrap, once per call site.
    private static String invokeToString(final EnumSpecifier self) {
        // Slot 0 holds the toString call site or its linking error; once it is set, linking never
        // runs again for this class.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments after the bootstrap handle are [lookup, "toString",
                // toStringType(), EnumSpecifier.class, names]; site() checks the produced target
                // against index 2. A failure cached by bootstrap() is thrown here as a
                // LinkageError and caught below.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrap(), MethodHandles.lookup(), "toString", toStringType(),
                                EnumSpecifier.class, "span;attributes;tag;underlyingType;definition;enumerators"),
                        null);
            } catch (final LinkageError error) {
                // Storing the error means every later toString call rethrows this LinkageError
                // from get(). Errors of other kinds propagate without filling the slot, so a later
                // call tries again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The cast to String and the EnumSpecifier argument type give the exact call type
            // (EnumSpecifier)String that invokeExact requires.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrap() {
        // Slot 1 caches the bootstrap handle, used by all three invokers.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()),
                        null);
            } catch (final ReflectiveOperationException error) {
                // failure converts the checked lookup exception into a LinkageError, which is
                // cached and rethrown by get() like any other link failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // recordBootstrap must have exactly this signature (Lookup, String, MethodType, Object[])
        // returning CallSite, or findStatic throws.
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType toStringType() {
        final Class<?>[] parameters = { EnumSpecifier.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static int invokeHashCode(final EnumSpecifier self) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                                EnumSpecifier.class, "span;attributes;tag;underlyingType;definition;enumerators"),
                        null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            // The (int) cast must agree with hashCodeType()'s int return type for invokeExact to
            // succeed.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType hashCodeType() {
        final Class<?>[] parameters = { EnumSpecifier.class };
        return MethodType.methodType(int.class, parameters);
    }

    private static boolean invokeEquals(final EnumSpecifier self, final Object other) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                                EnumSpecifier.class, "span;attributes;tag;underlyingType;definition;enumerators"),
                        null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // Passing other as Object keeps the call type at (EnumSpecifier, Object)boolean,
            // matching equalsType().
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType equalsType() {
        final Class<?>[] parameters = { EnumSpecifier.class, Object.class };
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Holds a linked value, or the error that linking raised, for each call site.
     */
    private static final class Linkage {
        /**
         * Index meaning: 0 toString site, 1 bootstrap handle, 2 hashCode site, 3 equals site;
         * static, so shared across all instances.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet succeeds only on an empty slot; reading the slot back returns the
            // winning entry even when this thread's entry was dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on each call, so a failed link fails every later use the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A CallSite whose target type differs from the requested MethodType would break
                // invokeExact, so it is refused while linking.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (final Error error) {
                // Errors are rethrown as they are; any other throwable, including the two thrown
                // just above, is wrapped in BootstrapMethodError so it fits the LinkageError
                // catches in the invokers.
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback, replaced when the exception is an
            // IllegalAccessException, NoSuchMethodException or NoSuchFieldException; those types
            // are distinct, so at most one replacement applies.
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
            // The cause is the original exception's own cause when present, otherwise the
            // exception itself, so the lookup failure stays visible in the trace.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // Because T is inferred as RuntimeException at each call, the compiler needs no throws
            // clause, while the cast leaves the throwable as it was.
            throw (T) thrown;
        }
    }
}
