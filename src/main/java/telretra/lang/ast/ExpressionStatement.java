/*
 * Represents an expression statement as an immutable record of span, attributes and an optional
 * expression, where a missing expression makes it a null statement. The constructor copies the
 * attributes and rejects attributes paired with no expression, so every instance with attributes
 * also has an expression. toString, hashCode and equals go through CallSites built on first use by
 * RuntimeCompat.recordBootstrap. The private Linkage class keeps each linked site, the bootstrap
 * handle, or the LinkageError met while linking, in four slots shared by all instances.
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

@RecordInfo({ "span", "attributes", "expression" })
/// An expression statement with an optional expression; without one it is a
/// null statement.
public record ExpressionStatement(Span span, List<AttributeSpecifier> attributes, @Nullable Expression expression)
        implements
        UnlabeledStatement {

    /// Creates an expression statement, defensively copying the attributes.
    public ExpressionStatement {
        attributes = RuntimeCompat.listCopyOf(attributes);
        // Attributes without an expression belong in an AttributeDeclaration.
        if (expression == null && !attributes.isEmpty()) {
            // For example, one attribute with a null expression throws here, while no attributes
            // with a null expression is an accepted null statement.
            throw new IllegalArgumentException("An attributed expression statement needs an expression "
                    + "(use AttributeDeclaration)");
        }
    }

    /// Indicates whether this is a null statement (no expression).
    public boolean isNullStatement() {
        // True exactly when the expression is null; the attribute list is then empty by the
        // constructor's rule.
        return this.expression == null;
    }

    @Override
    public List<? extends AstNode> children() {
        // Attributes come first in list order, then whatever Children.of gives for the expression.
        return Children.concat(this.attributes, Children.of(this.expression));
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

    private static String toStringLink(ExpressionStatement record) {
        // Slot 0 caches the toString site; slots 1 to 3 hold the bootstrap handle, the hashCode
        // site and the equals site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The trailing arguments are the record class and its component names joined by
                // semicolons, in header order; a renamed or added component needs this string
                // changed in all three link methods.
                linked = Linkage.keep(0,
                        Linkage.site(recordBootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(),
                                ExpressionStatement.class, "span;attributes;expression"),
                        null);
            }
            catch (LinkageError error) {
                // The error is kept, so later calls throw it again without re-running the
                // bootstrap.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands the static shape (ExpressionStatement)String; site has already
            // confirmed the target has exactly that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(record);
        }
        catch (Throwable thrown) {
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
                // Checked reflection failures are mapped to a LinkageError so slot 1 can hold them
                // like any other linking error; the get below then throws it.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // findStatic needs recordBootstrap to have exactly this type: Lookup, String, MethodType,
        // Object[] returning CallSite.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType toStringType() {
        Class<?>[] parameters = { ExpressionStatement.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static int hashCodeLink(ExpressionStatement record) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(recordBootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                                ExpressionStatement.class, "span;attributes;expression"),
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
        Class<?>[] parameters = { ExpressionStatement.class };
        return MethodType.methodType(int.class, parameters);
    }

    private static boolean equalsLink(ExpressionStatement record, Object other) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(recordBootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(),
                                ExpressionStatement.class, "span;attributes;expression"),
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
        Class<?>[] parameters = { ExpressionStatement.class, Object.class };
        return MethodType.methodType(boolean.class, parameters);
    }

    private static final class Linkage {

        /**
         * One slot per linked item, shared by every ExpressionStatement instance and written only
         * once each.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            // Reading the slot back rather than returning the new Linkage makes a thread that lost
            // the race use the winner's result.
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
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a target with any other type would
                // break invokeExact, so it is refused here.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                // Non-Error failures, such as the two exceptions raised above, surface as a
                // BootstrapMethodError carrying them as cause.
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
            // A wrapped LinkageError is returned itself rather than a new one.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Each check below overrides this default, so an IllegalAccessException becomes an
            // IllegalAccessError, a NoSuchMethodException a NoSuchMethodError, a
            // NoSuchFieldException a NoSuchFieldError, and any other kind stays an
            // IncompatibleClassChangeError.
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
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Throws the given throwable unwrapped; T is inferred as an unchecked type at the
            // call, so callers need no throws clause.
            throw (T) thrown;
        }
    }
}
