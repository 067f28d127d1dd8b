/*
 * Describes the initial value of one initialized location as one of two immutable classes.
 * ExpressionValue holds an expression and an optional constant; StringValue holds a string literal
 * and a long unit count. The interface is sealed without a permits clause, so only classes in this
 * compilation unit may implement it, which here means these two. Each class delegates equals,
 * hashCode and toString to call sites linked on first use through RuntimeCompat.recordBootstrap,
 * passing the class and its field names. All these sites and bootstrap handles share one
 * CallSiteCache array: StringValue uses cells 0 to 3 and ExpressionValue cells 4 to 7.
 */
package telretra.lang.sema;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.ast.Expression;
import telretra.lang.lex.StringLiteral;

public sealed interface InitialValue {

    /**
     * Lists the same two fields, in constructor order, as the "expression;constant" text passed to
     * the bootstrap below.
     */
    @RecordInfo({"expression", "constant"})
    final class ExpressionValue implements InitialValue {
        private final Expression expression;
        // Nullable: an ExpressionValue may carry no ConstantValue.
        private final @Nullable ConstantValue constant;

        public ExpressionValue(final Expression expression, final @Nullable ConstantValue constant) {
            this.expression = expression;
            this.constant = constant;
        }

        public Expression expression() {
            return expression;
        }

        public @Nullable ConstantValue constant() {
            return constant;
        }

        @Override
        public final String toString() {
            // Delegates to a static helper whose parameter is typed ExpressionValue, because
            // invokeExact needs the argument's static type to equal the site type exactly.
            return toStringSite(this);
        }
        private static String toStringSite(final InitialValue.ExpressionValue self) {
            // Cell 4 holds the toString site. It is linked on the first call and reused
            // afterwards; if linking failed, the stored LinkageError is rethrown instead.
            var call = CallSiteCache.cells.get(4);
            if (call == null) {
                try {
                    // Arguments go in bootstrap order: lookup, method name, site type
                    // (ExpressionValue)String, then the class and the field-name list. A
                    // LinkageError from recordBootstrap() is also stored in cell 4.
                    call = CallSiteCache.keep(4, CallSiteCache.site(
                            recordBootstrap(),
                            MethodHandles.lookup(),
                            "toString",
                            recordToStringType(),
                            InitialValue.ExpressionValue.class,
                            "expression;constant"), null);
                } catch (LinkageError error) {
                    call = CallSiteCache.keep(4, null, error);
                }
            }
            try {
                // The String cast keeps the call's return type equal to the site's String return,
                // as invokeExact requires.
                return (String) ((CallSite) call.get()).getTarget().invokeExact(self);
            } catch (Throwable e) {
                // Any throwable from the linked target, checked ones included, is rethrown
                // unchanged.
                throw CallSiteCache.pass(e);
            }
        }
        private static MethodHandle recordBootstrap() {
            // Cell 5 caches ExpressionValue's handle to recordBootstrap. StringValue looks up the
            // same method into its own cell 1, so each class links its bootstrap separately.
            var boot = CallSiteCache.cells.get(5);
            if (boot == null) {
                try {
                    boot = CallSiteCache.keep(5, MethodHandles.lookup().findStatic(
                            RuntimeCompat.class,
                            "recordBootstrap",
                            recordBootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    // Turns a failed findStatic lookup into the matching LinkageError, so it is
                    // cached and rethrown like a linking failure.
                    boot = CallSiteCache.keep(5, null, CallSiteCache.failure(error));
                } catch (LinkageError error) {
                    boot = CallSiteCache.keep(5, null, error);
                }
            }
            return (MethodHandle) boot.get();
        }
        private static MethodType recordBootstrapType() {
            // findStatic needs this exact signature, (Lookup, String, MethodType, Object[])
            // returning CallSite. The class and field-name list that callers pass follow the first
            // three arguments.
            final var parameters = new Class<?>[] {
                    MethodHandles.Lookup.class,
                    String.class,
                    MethodType.class,
                    Object[].class
            };
            return MethodType.methodType(CallSite.class, parameters);
        }
        private static MethodType recordToStringType() {
            return MethodType.methodType(String.class, InitialValue.ExpressionValue.class);
        }
        @Override
        public final int hashCode() {
            return hashCodeSite(this);
        }
        private static int hashCodeSite(final InitialValue.ExpressionValue self) {
            // Cell 6 holds the hashCode site of type (ExpressionValue)int; the (int) cast below
            // must match that int return.
            var call = CallSiteCache.cells.get(6);
            if (call == null) {
                try {
                    call = CallSiteCache.keep(6, CallSiteCache.site(
                            recordBootstrap(),
                            MethodHandles.lookup(),
                            "hashCode",
                            recordHashCodeType(),
                            InitialValue.ExpressionValue.class,
                            "expression;constant"), null);
                } catch (LinkageError error) {
                    call = CallSiteCache.keep(6, null, error);
                }
            }
            try {
                return (int) ((CallSite) call.get()).getTarget().invokeExact(self);
            } catch (Throwable e) {
                throw CallSiteCache.pass(e);
            }
        }
        private static MethodType recordHashCodeType() {
            return MethodType.methodType(int.class, InitialValue.ExpressionValue.class);
        }
        @Override
        public final boolean equals(final Object o) {
            return equalsSite(this, o);
        }
        private static boolean equalsSite(final InitialValue.ExpressionValue self, final Object o) {
            // Cell 7 holds the equals site of type (ExpressionValue, Object)boolean. o stays typed
            // Object, so null or an unrelated object reaches the linked target as it is.
            var call = CallSiteCache.cells.get(7);
            if (call == null) {
                try {
                    call = CallSiteCache.keep(7, CallSiteCache.site(
                            recordBootstrap(),
                            MethodHandles.lookup(),
                            "equals",
                            recordEqualsType(),
                            InitialValue.ExpressionValue.class,
                            "expression;constant"), null);
                } catch (LinkageError error) {
                    call = CallSiteCache.keep(7, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) call.get()).getTarget().invokeExact(self, o);
            } catch (Throwable e) {
                throw CallSiteCache.pass(e);
            }
        }
        private static MethodType recordEqualsType() {
            final var parameters = new Class<?>[] {
                    InitialValue.ExpressionValue.class,
                    Object.class
            };
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    /**
     * Lists the same two fields, in constructor order, as the "literal;copiedUnits" text passed to
     * the bootstrap. StringValue uses cell 0 for toString, 1 for its bootstrap, 2 for hashCode and
     * 3 for equals.
     */
    @RecordInfo({"literal", "copiedUnits"})
    final class StringValue implements InitialValue {
        private final StringLiteral literal;
        private final long copiedUnits;

        public StringValue(final StringLiteral literal, final long copiedUnits) {
            this.literal = literal;
            this.copiedUnits = copiedUnits;
        }

        public StringLiteral literal() {
            return literal;
        }

        public long copiedUnits() {
            return copiedUnits;
        }

        @Override
        public final String toString() {
            return toStringSite(this);
        }
        private static String toStringSite(final InitialValue.StringValue self) {
            // Cell 0 holds the StringValue toString site. It is linked once and reused, or its
            // stored LinkageError is rethrown on each call.
            var call = CallSiteCache.cells.get(0);
            if (call == null) {
                try {
                    // Site type (StringValue)String. A LinkageError from recordBootstrap() is
                    // stored in cell 0 as well.
                    call = CallSiteCache.keep(0, CallSiteCache.site(
                            recordBootstrap(),
                            MethodHandles.lookup(),
                            "toString",
                            recordToStringType(),
                            InitialValue.StringValue.class,
                            "literal;copiedUnits"), null);
                } catch (LinkageError error) {
                    call = CallSiteCache.keep(0, null, error);
                }
            }
            try {
                return (String) ((CallSite) call.get()).getTarget().invokeExact(self);
            } catch (Throwable e) {
                throw CallSiteCache.pass(e);
            }
        }
        private static MethodHandle recordBootstrap() {
            // Cell 1 caches this class's own handle to recordBootstrap, separate from
            // ExpressionValue's cell 5.
            var boot = CallSiteCache.cells.get(1);
            if (boot == null) {
                try {
                    boot = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(
                            RuntimeCompat.class,
                            "recordBootstrap",
                            recordBootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    // Maps a lookup exception to a LinkageError so this cell can cache it.
                    boot = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
                } catch (LinkageError error) {
                    boot = CallSiteCache.keep(1, null, error);
                }
            }
            return (MethodHandle) boot.get();
        }
        private static MethodType recordBootstrapType() {
            // Must match recordBootstrap's declared signature exactly, or findStatic fails and the
            // failure is cached in cell 1.
            final var parameters = new Class<?>[] {
                    MethodHandles.Lookup.class,
                    String.class,
                    MethodType.class,
                    Object[].class
            };
            return MethodType.methodType(CallSite.class, parameters);
        }
        private static MethodType recordToStringType() {
            return MethodType.methodType(String.class, InitialValue.StringValue.class);
        }
        @Override
        public final int hashCode() {
            return hashCodeSite(this);
        }
        private static int hashCodeSite(final InitialValue.StringValue self) {
            // Cell 2 holds the hashCode site of type (StringValue)int.
            var call = CallSiteCache.cells.get(2);
            if (call == null) {
                try {
                    call = CallSiteCache.keep(2, CallSiteCache.site(
                            recordBootstrap(),
                            MethodHandles.lookup(),
                            "hashCode",
                            recordHashCodeType(),
                            InitialValue.StringValue.class,
                            "literal;copiedUnits"), null);
                } catch (LinkageError error) {
                    call = CallSiteCache.keep(2, null, error);
                }
            }
            try {
                return (int) ((CallSite) call.get()).getTarget().invokeExact(self);
            } catch (Throwable e) {
                throw CallSiteCache.pass(e);
            }
        }
        private static MethodType recordHashCodeType() {
            return MethodType.methodType(int.class, InitialValue.StringValue.class);
        }
        @Override
        public final boolean equals(final Object o) {
            return equalsSite(this, o);
        }
        private static boolean equalsSite(final InitialValue.StringValue self, final Object o) {
            // Cell 3 holds the equals site of type (StringValue, Object)boolean.
            var call = CallSiteCache.cells.get(3);
            if (call == null) {
                try {
                    call = CallSiteCache.keep(3, CallSiteCache.site(
                            recordBootstrap(),
                            MethodHandles.lookup(),
                            "equals",
                            recordEqualsType(),
                            InitialValue.StringValue.class,
                            "literal;copiedUnits"), null);
                } catch (LinkageError error) {
                    call = CallSiteCache.keep(3, null, error);
                }
            }
            try {
                // The boolean cast and the (StringValue, Object) argument types must match the
                // site type exactly for invokeExact.
                return (boolean) ((CallSite) call.get()).getTarget().invokeExact(self, o);
            } catch (Throwable e) {
                throw CallSiteCache.pass(e);
            }
        }
        private static MethodType recordEqualsType() {
            final var parameters = new Class<?>[] {
                    InitialValue.StringValue.class,
                    Object.class
            };
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    // Holds a linked call site or method handle, or the linkage error raised while linking it.
    final class CallSiteCache {
        /**
         * Both value classes share these eight cells. If both used the same index, one class would
         * receive a site built for the other's type, and invokeExact would throw
         * WrongMethodTypeException.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first result stored for a cell wins.
        static CallSiteCache keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet replaces only null, so a thread that loses a linking race discards its
            // result and returns the stored one.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // The same error instance is rethrown on every call once linking has failed.
            if (error != null) throw error;
            return value;
        }

        /**
         * The result must be a CallSite whose target type equals the requested type in args[2].
         * Errors pass through, and other throwables become BootstrapMethodError.
         */
        static Object site(final MethodHandle boot, final Object... args) {
            try {
                final var call = boot.invokeWithArguments(args);
                if (!(call instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) call).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return call;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle boot, final Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final var identity = MethodHandles.identity((Class<?>) args[2]);
                final var value = boot.invokeWithArguments(args);
                return identity.invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException error) {
            // A LinkageError cause is returned directly. Otherwise the exception type picks the
            // error: IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
            // becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and
            // anything else becomes IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError link = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) link = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) link = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) link = new NoSuchFieldError(error.getMessage());
            link.initCause(error.getCause() == null ? error : error.getCause());
            return link;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
            // T is inferred as RuntimeException at each call site, so checked throwables escape
            // without a throws clause; the declared return exists only for the throw pass(e) form.
            throw (T) error;
        }
    }

}
