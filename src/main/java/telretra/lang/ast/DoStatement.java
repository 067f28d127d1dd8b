/*
 * Models a do-while loop node as a set of final fields: a span, attribute specifiers, a body
 * statement and a loop condition, read through accessors and through children() for tree walks.
 * toString, hashCode and equals are not written out by hand. Each one goes through a private
 * static invoker that, on first use, asks RuntimeCompat.recordBootstrap (found by reflection) for
 * a CallSite built from the class and its component names, then calls that site's target exactly.
 * The bootstrap handle and each call site, or the LinkageError that producing it raised, are kept
 * in the shared Linkage.cells array, so the first stored result is reused by every later call.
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
 * {@code do statement while (expression) ;}.
 */
@RecordInfo({ "span", "attributes", "body", "condition" })
public final class DoStatement implements IterationStatement {

    // Source range of the whole statement, returned by span() and named first in the component
    // names string.
    private final Span span;
    // Assigned from the result of RuntimeCompat.listCopyOf on the constructor argument; the same
    // list is returned by attributes() and passed to children().
    private final List<AttributeSpecifier> attributes;
    private final Statement body;
    private final Expression condition;

    public DoStatement(final Span span, List<AttributeSpecifier> attributes,
            final Statement body, final Expression condition) {
        // The parameter is reassigned before any field is set, so the field and every later use in
        // this constructor see the listCopyOf result.
        attributes = RuntimeCompat.listCopyOf(attributes);
        this.span = span;
        this.attributes = attributes;
        this.body = body;
        this.condition = condition;
    }

    @Override
    public List<? extends AstNode> children() {
        // Passes the attribute list and a two-element list of body then condition to
        // Children.concat, in that argument order.
        return Children.concat(attributes, RuntimeCompat.listOf(body, condition));
    }

    @Override
    public String toString() {
        // The first call on any DoStatement links slot 0 for all instances; later calls only read
        // the cached site.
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

    @Override
    public List<AttributeSpecifier> attributes() {
        return attributes;
    }

    public Statement body() {
        return body;
    }

    public Expression condition() {
        return condition;
    }

    // The record methods are linked lazily through RuntimeCompat.recordBootstrap, once per call site.
    private static String invokeToString(final DoStatement self) {
        // Slot 0 holds either the toString call site or the error from linking it; a non-null slot
        // skips linking entirely.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The varargs after the bootstrap handle become [lookup, "toString",
                // toStringType(), DoStatement.class, names], so site() compares the target's type
                // with index 2, toStringType(). A failure inside bootstrap() also reaches the
                // catch below as a LinkageError, because get() throws the stored error.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrap(), MethodHandles.lookup(), "toString", toStringType(),
                                DoStatement.class, "span;attributes;body;condition"), null);
            } catch (final LinkageError error) {
                // Caching the error makes the failure sticky: every later toString rethrows this
                // same LinkageError from get() and does not retry. Errors that are not
                // LinkageErrors are not caught here and leave the slot empty.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call type to match exactly, here (DoStatement)String, which is
            // why the result is cast to String and the argument is typed as DoStatement.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable thrown) {
            // Any throwable from get() or from the target itself is rethrown unchanged; writing
            // throw lets the compiler see that this path ends.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrap() {
        // Slot 1 caches the bootstrap handle that all three invokers share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()),
                        null);
            } catch (final ReflectiveOperationException error) {
                // findStatic reports lookup problems as checked exceptions; failure turns them
                // into a LinkageError, so the slot and the invokers' catch blocks treat them like
                // any other linking error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // findStatic fails with NoSuchMethodException unless recordBootstrap has exactly these
        // parameter types and returns CallSite.
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType toStringType() {
        final Class<?>[] parameters = { DoStatement.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static int invokeHashCode(final DoStatement self) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                                DoStatement.class, "span;attributes;body;condition"), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType hashCodeType() {
        final Class<?>[] parameters = { DoStatement.class };
        // The int return type must match the (int) cast in invokeHashCode, or invokeExact throws.
        return MethodType.methodType(int.class, parameters);
    }

    private static boolean invokeEquals(final DoStatement self, final Object other) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                                DoStatement.class, "span;attributes;body;condition"), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // other stays typed as Object, so the call type (DoStatement, Object)boolean matches
            // equalsType() exactly.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType equalsType() {
        final Class<?>[] parameters = { DoStatement.class, Object.class };
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Holds a linked value, or the error that linking raised, for each call site.
     */
    private static final class Linkage {
        /**
         * Four slots: 0 toString site, 1 bootstrap handle, 2 hashCode site, 3 equals site; shared
         * by all instances and threads.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        /**
         * keep is only called with a value and null, or with null and an error.
         */
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // Only the first write to an empty slot succeeds; a thread that lost the race drops
            // its own result and returns the winner's, so every caller uses one stored entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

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
                // arguments[2] is the MethodType passed by the invoker; a target of any other type
                // would fail later in invokeExact, so it is rejected here during linking.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (final Error error) {
                // Errors, including LinkageErrors from the bootstrap, pass through as they are.
                // Other throwables, such as the ClassCastException and WrongMethodTypeException
                // above, are wrapped in BootstrapMethodError, so callers only need to catch
                // LinkageError.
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
            // Defaults to IncompatibleClassChangeError; the checks below swap in the matching
            // error type. For example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError with the same message and that exception as its cause.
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

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // The unchecked cast does not change the object, and T is inferred as RuntimeException
            // at each call, so checked throwables escape without a throws clause.
            throw (T) thrown;
        }
    }
}
