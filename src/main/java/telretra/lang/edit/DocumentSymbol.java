/*
 * Holds one outline entry (name, kind, detail, two ranges and child entries) as an immutable value
 * with accessors. Its toString, hashCode and equals each forward to a private static method. On
 * first use, that method asks RuntimeCompat.recordBootstrap for a CallSite over the named
 * components and then invokes the site's target. The nested Linkage class keeps the bootstrap
 * handle and the three sites in a shared four-slot array. The first stored result, or the first
 * LinkageError, stays there for good.
 */
package telretra.lang.edit;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/** A node of the document outline. */
@RecordInfo({"name", "kind", "detail", "range", "selectionRange", "children"})
public final class DocumentSymbol {

    private final String name;
    private final SymbolKind kind;
    private final String detail;
    private final Range range;
    private final Range selectionRange;
    private final List<DocumentSymbol> children;

    // Only children passes through RuntimeCompat.listCopyOf before being stored; the other five
    // arguments are kept as given and are not checked for null.
    public DocumentSymbol(String name, SymbolKind kind, String detail, Range range, Range selectionRange, List<DocumentSymbol> children) {
        children = RuntimeCompat.listCopyOf(children);
        this.name = name;
        this.kind = kind;
        this.detail = detail;
        this.range = range;
        this.selectionRange = selectionRange;
        this.children = children;
    }

    @Override
    public final String toString() {
        return toStringSite(this);
    }
    @Override
    public final int hashCode() {
        return hashCodeSite(this);
    }
    @Override
    public final boolean equals(Object other) {
        return equalsSite(this, other);
    }

    public String name() {
        return name;
    }

    public SymbolKind kind() {
        return kind;
    }

    public String detail() {
        return detail;
    }

    public Range range() {
        return range;
    }

    public Range selectionRange() {
        return selectionRange;
    }

    public List<DocumentSymbol> children() {
        return children;
    }

    // Slot 0 holds the toString site. The bootstrap receives a lookup, the method name and type,
    // the class and the component names joined by semicolons; that string must stay in field
    // order. A LinkageError from linking, including one rethrown by bootstrapHandle, is stored in
    // the slot, so later calls fail the same way without retrying.
    private static String toStringSite(DocumentSymbol self) {
        Linkage bound = Linkage.cells.get(0);
        if (bound == null) {
            try {
                bound = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "toString", toStringType(),
                        DocumentSymbol.class, "name;kind;detail;range;selectionRange;children"
                ), null);
            } catch (LinkageError failure) {
                bound = Linkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the static call type to be exactly (DocumentSymbol)String as in
            // toStringType, so the cast and argument type must not change.
            return (String) ((CallSite) bound.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // Whatever the target throws, checked or not, is rethrown unchanged rather than
            // wrapped.
            throw Linkage.pass(thrown);
        }
    }
    // Slot 1 caches the handle to RuntimeCompat.recordBootstrap for all three sites; a failed
    // lookup is turned into a LinkageError by Linkage.failure, cached, and rethrown by get on
    // every call.
    private static MethodHandle bootstrapHandle() {
        Linkage bound = Linkage.cells.get(1);
        if (bound == null) {
            try {
                bound = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                bound = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                bound = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) bound.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class
        });
    }
    private static MethodType toStringType() {
        return MethodType.methodType(String.class, new Class<?>[] {
                DocumentSymbol.class
        });
    }
    private static int hashCodeSite(DocumentSymbol self) {
        Linkage bound = Linkage.cells.get(2);
        if (bound == null) {
            try {
                bound = Linkage.keep(2, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "hashCode", hashCodeType(),
                        DocumentSymbol.class, "name;kind;detail;range;selectionRange;children"
                ), null);
            } catch (LinkageError failure) {
                bound = Linkage.keep(2, null, failure);
            }
        }
        try {
            return (int) ((CallSite) bound.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static MethodType hashCodeType() {
        return MethodType.methodType(int.class, new Class<?>[] {
                DocumentSymbol.class
        });
    }
    // Slot 3; the site type takes the receiver and an Object, so any argument, null included,
    // reaches the target as passed.
    private static boolean equalsSite(DocumentSymbol self, Object other) {
        Linkage bound = Linkage.cells.get(3);
        if (bound == null) {
            try {
                bound = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "equals", equalsType(), DocumentSymbol.class,
                        "name;kind;detail;range;selectionRange;children"
                ), null);
            } catch (LinkageError failure) {
                bound = Linkage.keep(3, null, failure);
            }
        }
        try {
            return (boolean) ((CallSite) bound.get()).getTarget().invokeExact(self, other);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static MethodType equalsType() {
        return MethodType.methodType(boolean.class, new Class<?>[] {
                DocumentSymbol.class, Object.class
        });
    }

    // Slots are filled once and never cleared: 0 toString, 1 bootstrap handle, 2 hashCode, 3
    // equals; each entry holds either a linked value or the error linking raised.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<Linkage>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer fills a slot; a thread that loses the race drops its own
            // result and returns the stored one, so every caller sees the same site or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * arguments[2] is the expected MethodType, since the arguments run lookup, name, type,
         * extras. A non-CallSite result or a target of another type is rejected; Errors pass
         * through and any other Throwable becomes a BootstrapMethodError, a LinkageError the
         * callers cache.
         */
        static Object site(MethodHandle factory, Object... arguments) {
            try {
                Object made = factory.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                        throw new WrongMethodTypeException();
                return made;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }
        static Object constant(MethodHandle condy, Object... arguments) {
            try {
                if (condy.type().parameterCount() < 2 || condy.type().parameterType(0)
                        != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(condy.invokeWithArguments(arguments));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }
        /**
         * A LinkageError cause is returned as is; IllegalAccessException, NoSuchMethodException
         * and NoSuchFieldException become the like-named Error, anything else
         * IncompatibleClassChangeError. A NoSuchMethodException without a cause yields a
         * NoSuchMethodError with its message and itself as cause.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError linkage) return linkage;
            LinkageError found = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                    found = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                    found = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                    found = new NoSuchFieldError(cause.getMessage());
            found.initCause(cause.getCause() == null ? cause : cause.getCause());
            return found;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
