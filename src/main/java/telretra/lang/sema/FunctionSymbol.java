/*
 * Records one declared function for semantic analysis: its declaration index, name, function type,
 * linkage, source span, inline and noreturn flags, standard attributes, and whether it has been
 * defined or used. Most state is set once in the constructor. The type and the defined, used and
 * noreturn flags change only through package-private mutators, and those flags only ever go from
 * false to true. toString formats the index, name and type through a string-concatenation call
 * site, which is linked on first use through a bootstrap in RuntimeCompat and cached with any
 * linkage failure in the nested CallSiteCache.
 */
package telretra.lang.sema;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;
import telretra.lang.types.FunctionType;

public final class FunctionSymbol implements Symbol {

    private final int declarationIndex;
    private final String name;
    /**
     * Not final because setType may replace it, so type() can return different values over the
     * symbol's life.
     */
    private FunctionType type;
    private final Linkage linkage;
    private final Span span;
    private final boolean isInline;
    /**
     * Not final because addAttributes can turn it on later; nothing in this class turns it back
     * off.
     */
    private boolean isNoreturn;
    private boolean isDefined;
    private boolean isUsed;
    /**
     * Kept private and mutable; callers only see copies from attributes(), so it changes only
     * through the constructor and addAttributes.
     */
    private final EnumSet<StandardAttribute> attributes = EnumSet.noneOf(StandardAttribute.class);

    FunctionSymbol(
            final int declarationIndex,
            final String name,
            final FunctionType type,
            final Linkage linkage,
            final Span span,
            final boolean isInline,
            final boolean isNoreturn,
            final Set<StandardAttribute> attributes) {
        this.declarationIndex = declarationIndex;
        this.name = name;
        this.type = type;
        this.linkage = linkage;
        this.span = span;
        this.isInline = isInline;
        this.isNoreturn = isNoreturn;
        // Copies the caller's set, so later changes to that set do not reach this symbol.
        this.attributes.addAll(attributes);
    }

    @Override
    public int declarationIndex() {
        return declarationIndex;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public FunctionType type() {
        return type;
    }

    public Linkage linkage() {
        return linkage;
    }

    @Override
    public Span span() {
        return span;
    }

    public boolean isDefined() {
        return isDefined;
    }

    public boolean isInline() {
        return isInline;
    }

    public boolean isNoreturn() {
        return isNoreturn;
    }

    public Set<StandardAttribute> attributes() {
        // EnumSet.copyOf on an EnumSet works even when the set is empty, and the snapshot does not
        // follow later addAttributes calls.
        return Collections.unmodifiableSet(EnumSet.copyOf(attributes));
    }

    public boolean isUsed() {
        return isUsed;
    }

    void setType(final FunctionType newType) {
        type = newType;
    }

    void markDefined() {
        isDefined = true;
    }

    void markUsed() {
        isUsed = true;
    }

    void addAttributes(final Set<StandardAttribute> more, final boolean noreturn) {
        attributes.addAll(more);
        // Can set noreturn but never clear it. With noreturn false and more holding NORETURN,
        // isNoreturn becomes true; with neither, it keeps its old value.
        isNoreturn |= noreturn || more.contains(StandardAttribute.NORETURN);
    }

    @Override
    public String toString() {
        // String.valueOf passes a null type as the text null instead of calling toString on it.
        return concatString(declarationIndex, name, String.valueOf(type));
    }
    // String concatenation linked lazily through the compat bootstrap.
    private static String concatString(final int index, final String name, final String type) {
        // Cell 0 holds the linked concat site. The first call links it and later calls reuse it;
        // if linking failed, get() rethrows the stored LinkageError on every call without trying
        // again.
        var call = CallSiteCache.cells.get(0);
        if (call == null) {
            try {
                // concatBootstrap() runs inside this try, so a LinkageError it raises from cell 1
                // is stored in cell 0 as well. If two threads link at once, keep returns whichever
                // result was stored first.
                call = CallSiteCache.keep(0, CallSiteCache.site(
                        concatBootstrap(),
                        MethodHandles.lookup(),
                        "makeConcatWithConstants",
                        concatSiteType(),
                        ""), null);
            } catch (LinkageError error) {
                call = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match the site type (int, String,
            // String)String exactly, hence the String cast and the typed parameters.
            return (String) ((CallSite) call.get()).getTarget().invokeExact(index, name, type);
        } catch (Throwable e) {
            // pass rethrows the caught throwable unchanged, checked or not, rather than wrapping
            // it.
            throw CallSiteCache.pass(e);
        }
    }
    private static MethodHandle concatBootstrap() {
        // Cell 1 caches the bootstrap handle found by findStatic, or the error raised while
        // looking it up.
        var boot = CallSiteCache.cells.get(1);
        if (boot == null) {
            try {
                boot = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(
                        RuntimeCompat.class,
                        "makeConcatWithConstants",
                        concatBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // findStatic reports a missing or inaccessible method as a checked exception;
                // failure turns it into the matching LinkageError so it can be cached like other
                // linkage failures.
                boot = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                boot = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) boot.get();
    }
    private static MethodType concatBootstrapType() {
        // findStatic matches this exact signature against the static method in RuntimeCompat:
        // (Lookup, String, MethodType, String, Object[]) returning CallSite.
        final var parameters = new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                String.class,
                Object[].class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType concatSiteType() {
        // Must equal the argument types used with invokeExact in concatString: int index, String
        // name and String type, returning String.
        final var parameters = new Class<?>[] {
                int.class,
                String.class,
                String.class
        };
        return MethodType.methodType(String.class, parameters);
    }

    // Holds a linked call site or method handle, or the linkage error raised while linking it.
    private static final class CallSiteCache {
        /**
         * Cell 0 holds the concat call site and cell 1 the bootstrap handle; an atomic array lets
         * every thread see the first stored result.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first result stored for a cell wins.
        static CallSiteCache keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet replaces only null, so a thread that loses the race drops its own
            // result and returns the winner's.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // The same stored error instance is thrown every time, so later calls fail the way the
            // first one did.
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name, site type and any extra arguments. It then
         * applies the checks the JVM makes for an invokedynamic site: the result must be a
         * CallSite whose target type equals the requested type in args[2]. Errors pass through as
         * they are, and any other throwable is wrapped in BootstrapMethodError.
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

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
         * is that exception. If the cause is already a LinkageError, that cause is returned. Any
         * other exception type becomes an IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException error) {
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
            // The RuntimeException return type lets callers write throw pass(e), so the compiler
            // sees the branch end. The method never returns normally, and T is inferred as
            // RuntimeException, so callers need no throws clause.
            throw (T) error;
        }
    }

}
