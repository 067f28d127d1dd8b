/*
 * Models one enumerator as an immutable record of its source span, name, attributes and optional
 * value, and reports its name, attributes and value through children. Its toString, hashCode and
 * equals each call through a CallSite that RuntimeCompat.recordBootstrap creates on first use and
 * that is then reused. The nested Linkage class keeps, in four shared slots, either the linked
 * object or the LinkageError hit while linking it, so every later call gets the same result or the
 * same error.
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

@RecordInfo({ "span", "name", "attributes", "value" })
/// A single entry of an [EnumSpecifier].
public record Enumerator(Span span, Identifier name, List<AttributeSpecifier> attributes,
        @Nullable Expression value) implements AstNode {

    /// Creates an enumerator, defensively copying the attributes.
    public Enumerator {
        attributes = RuntimeCompat.listCopyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        // Children come out as the name, then the attributes in list order, then whatever
        // Children.of yields for the value.
        return Children.concat(RuntimeCompat.listOf(name), attributes, Children.of(value));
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

    private static String toStringLink(Enumerator record) {
        // Slot 0 holds the toString site; slot 1 holds the bootstrap handle, slot 2 the hashCode
        // site and slot 3 the equals site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Arguments follow the bootstrap's shape: lookup, method name, exact MethodType,
                // then the record class and the component names joined by semicolons. That string
                // must be kept in step with the record header if a component is added or renamed.
                linked = Linkage.keep(0,
                        Linkage.site(recordBootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(),
                                Enumerator.class, "span;name;attributes;value"),
                        null);
            }
            catch (LinkageError error) {
                // The failure is stored instead of retried; if recordBootstrapHandle throws its
                // cached error, that same error also fills slot 0 and is thrown by every later
                // toString.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call's static shape, (Enumerator)String, to match the
            // target type exactly, which site has already checked against toStringType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(record);
        }
        catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged, checked or not, and never returns;
            // the throw only satisfies the compiler.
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
                // findStatic reports problems as checked exceptions, so failure maps them to a
                // LinkageError to fit the error field.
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
        Class<?>[] parameters = { Enumerator.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static int hashCodeLink(Enumerator record) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(recordBootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                                Enumerator.class, "span;name;attributes;value"),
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
        Class<?>[] parameters = { Enumerator.class };
        return MethodType.methodType(int.class, parameters);
    }

    private static boolean equalsLink(Enumerator record, Object other) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(recordBootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(),
                                Enumerator.class, "span;name;attributes;value"),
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
        Class<?>[] parameters = { Enumerator.class, Object.class };
        return MethodType.methodType(boolean.class, parameters);
    }

    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first Linkage stored; a thread that loses a race drops
            // its own result and returns the winner's, so all callers agree even if the bootstrap
            // ran twice.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on each call, so a link that failed once never
            // triggers another bootstrap attempt.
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
                // arguments[2] is the requested MethodType; a target of any other type is refused
                // here, and, like the ClassCastException above, it is wrapped in
                // BootstrapMethodError by the catch below.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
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
            // The new error's cause is the exception's own cause when present, else the exception
            // itself; a bare NoSuchMethodException thus becomes a NoSuchMethodError caused by it.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
