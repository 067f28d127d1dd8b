/*
 * Represents an initializer given by a single expression, as an immutable record of its span and
 * that expression, whose only child node is the expression. Its equality, hash code and text form
 * each go through a CallSite that RuntimeCompat.recordBootstrap builds on first use, keyed by the
 * record class and the component names. The private Linkage class stores each linked item, or the
 * LinkageError met while linking it, in one of four slots shared by all instances, and later calls
 * reuse that stored outcome.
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

@RecordInfo({ "span", "expression" })
/// An expression variable initializer.
public record ExpressionInitializer(Span span, Expression expression) implements Initializer {

    @Override
    public List<? extends AstNode> children() {
        // The span is not a child; the expression is the only node returned.
        return RuntimeCompat.listOf(expression);
    }

    @Override
    public final String toString() {
        return toStringLink(this);
    }

    @Override
    public final int hashCode() {
        return hashCodeLink(this);
    }

    @Override
    public final boolean equals(Object o) {
        return equalsLink(this, o);
    }

    private static String toStringLink(ExpressionInitializer record) {
        // A null slot means nothing has been linked yet; once filled it is never reset.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The component string matches the record header and @RecordInfo, and has to
                // change together with them if components change.
                linked = Linkage.keep(0,
                        Linkage.site(recordBootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(),
                                ExpressionInitializer.class, "span;expression"),
                        null);
            }
            catch (LinkageError error) {
                // Caching the error means the bootstrap is not attempted again; every later
                // toString throws this same LinkageError from get.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(record);
        }
        catch (Throwable thrown) {
            // Whatever the target throws, checked or unchecked, leaves through pass without being
            // wrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle recordBootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()),
                        null);
            }
            catch (ReflectiveOperationException error) {
                // A ReflectiveOperationException from findStatic is converted by failure so that
                // slot 1 stores a LinkageError like the other slots.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType toStringType() {
        Class<?>[] parameters = { ExpressionInitializer.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static int hashCodeLink(ExpressionInitializer record) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(recordBootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                                ExpressionInitializer.class, "span;expression"),
                        null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(record);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType hashCodeType() {
        Class<?>[] parameters = { ExpressionInitializer.class };
        return MethodType.methodType(int.class, parameters);
    }

    private static boolean equalsLink(ExpressionInitializer record, Object other) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(recordBootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(),
                                ExpressionInitializer.class, "span;expression"),
                        null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(record, other);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType equalsType() {
        Class<?>[] parameters = { ExpressionInitializer.class, Object.class };
        return MethodType.methodType(boolean.class, parameters);
    }

    private static final class Linkage {

        /**
         * Four slots, one per linked item, shared by every ExpressionInitializer; each starts null
         * and is set at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // If another thread filled the slot first, the new Linkage is discarded and the stored
            // one returned, so racing callers end up with one shared outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap receives the arguments positionally: lookup, name, MethodType,
                // record class, component string.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Comparing against arguments[2] ensures the later invokeExact, which needs an
                // identical type, will not fail on the site's shape.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                // Non-Error throwables, including the ClassCastException and
                // WrongMethodTypeException thrown above, are wrapped in BootstrapMethodError;
                // Errors pass through as they are.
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
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default for exception kinds not matched below;
            // for example, an InstantiationException maps to it.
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
            // The unchecked cast lets a checked throwable escape a method that declares none; the
            // caller's throw never runs because this always throws.
            throw (T) thrown;
        }
    }
}
