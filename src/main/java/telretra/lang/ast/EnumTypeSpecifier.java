/*
 * Wraps the specifier-qualifier list that gives an enum its explicit underlying type, together
 * with a span, and exposes that list as the only child. The constructor stores both references
 * without checks. Equality, hashing and text come from call sites that
 * RuntimeCompat.recordBootstrap produces for the components span and specifiers. Each site is
 * linked once on first use and held, with the bootstrap handle, in a four-slot static array. A
 * failed link is kept as a LinkageError and rethrown on every later call.
 */
package telretra.lang.ast;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/**
 * Explicit underlying type of an enum specifier.
 */
@RecordInfo({ "span", "specifiers" })
public final class EnumTypeSpecifier implements AstNode {

    private final Span span;
    // The underlying type's specifiers and qualifiers; this is the node's only child.
    private final SpecifierQualifierList specifiers;

    public EnumTypeSpecifier(final Span span, final SpecifierQualifierList specifiers) {
        this.span = span;
        this.specifiers = specifiers;
    }

    @Override
    public List<? extends AstNode> children() {
        // A single-element list holding specifiers; span is not a child.
        return RuntimeCompat.listOf(specifiers);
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

    public SpecifierQualifierList specifiers() {
        return specifiers;
    }

    // The record methods are linked lazily through RuntimeCompat.recordBootstrap, once per call site.
    private static String invokeToString(final EnumTypeSpecifier self) {
        // Slot 0 holds the toString call site or the error from linking it; a non-null slot skips
        // linking entirely.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments after the handle are [lookup, "toString", toStringType(),
                // EnumTypeSpecifier.class, "span;specifiers"]; site() checks the target against
                // index 2. An error cached by bootstrap() is thrown from get() as a LinkageError
                // and caught below.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrap(), MethodHandles.lookup(), "toString", toStringType(),
                                EnumTypeSpecifier.class, "span;specifiers"), null);
            } catch (final LinkageError error) {
                // Once stored, the error is rethrown by get() on every later call instead of
                // linking again; Errors other than LinkageError are not caught and leave the slot
                // empty.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (EnumTypeSpecifier)String, which is why there is a
            // String cast and a typed argument.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrap() {
        // Slot 1 caches the bootstrap handle that toString, hashCode and equals all link through.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()),
                        null);
            } catch (final ReflectiveOperationException error) {
                // The checked lookup exception becomes a LinkageError, so it is cached and
                // rethrown exactly like a failure from site().
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // findStatic matches on this exact type; any other signature for recordBootstrap throws
        // NoSuchMethodException, which failure maps to NoSuchMethodError.
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType toStringType() {
        final Class<?>[] parameters = { EnumTypeSpecifier.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static int invokeHashCode(final EnumTypeSpecifier self) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                                EnumTypeSpecifier.class, "span;specifiers"), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            // Returning through an (int) cast matches hashCodeType(), which invokeExact needs.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType hashCodeType() {
        final Class<?>[] parameters = { EnumTypeSpecifier.class };
        return MethodType.methodType(int.class, parameters);
    }

    private static boolean invokeEquals(final EnumTypeSpecifier self, final Object other) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                                EnumTypeSpecifier.class, "span;specifiers"), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // Typing other as Object gives (EnumTypeSpecifier, Object)boolean, the same type as
            // equalsType().
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType equalsType() {
        final Class<?>[] parameters = { EnumTypeSpecifier.class, Object.class };
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Holds a linked value, or the error that linking raised, for each call site.
     */
    private static final class Linkage {
        /**
         * Slots: 0 toString site, 1 bootstrap handle, 2 hashCode site, 3 equals site; static, so
         * all instances and threads share them.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // Only an empty slot can be filled. If two threads link at once, the loser's entry is
            // discarded and both return what the slot holds.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is thrown on each call, so the same failure repeats for every later
            // use.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // The bootstrap runs with the lookup, method name, MethodType, class and names
                // string as its arguments.
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a target of a different type is
                // refused here, while linking, rather than when invokeExact is called.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (final Error error) {
                // Errors are rethrown as they are, so a LinkageError raised by the bootstrap is
                // cached unchanged by the caller.
                throw error;
            } catch (final Throwable thrown) {
                // Everything else, including the ClassCastException and WrongMethodTypeException
                // above, is wrapped as BootstrapMethodError, which is a LinkageError the invokers
                // catch.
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
            // If the cause is already a LinkageError, that cause is returned directly with no new
            // wrapper.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts as IncompatibleClassChangeError. For example, an IllegalAccessException
            // without a cause becomes an IllegalAccessError with the same message, caused by that
            // exception.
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
            // The cause is the exception's own cause if it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // T is inferred as RuntimeException at each call site, so checked throwables pass
            // through with no throws clause and without being wrapped.
            throw (T) thrown;
        }
    }
}
