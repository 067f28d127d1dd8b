/*
 * Holds an immutable pairing of a language feature with a source span, and implements toString,
 * hashCode and equals through call sites linked on first use from the static recordBootstrap
 * method of RuntimeCompat, given the component names "feature;span". Each of the three site
 * methods reads its own slot in a shared four-cell array, and slot 1 caches the bootstrap handle
 * itself. The first outcome stored in a slot, success or linkage error, is kept, so a failed link
 * is rethrown on every later call and never retried.
 */
package telretra.lang.profile;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/**
 * The component names listed here match, in order, the "feature;span" string passed to the
 * bootstrap by each site method.
 */
@RecordInfo({"feature", "span"})
public final class FeatureUsage {
    private final LanguageFeature feature;
    private final Span span;

    public FeatureUsage(LanguageFeature feature, Span span) {
        this.feature = feature;
        this.span = span;
    }

    public final String toString() {
        return toStringSite(this);
    }

    public final int hashCode() {
        return hashCodeSite(this);
    }

    public final boolean equals(Object object) {
        return equalsSite(this, object);
    }

    public LanguageFeature feature() {
        return this.feature;
    }

    public Span span() {
        return this.span;
    }

    private static final class Linkage {
        /**
         * Slot 0 holds the toString site, 1 the bootstrap handle, 2 the hashCode site and 3 the
         * equals site. A null cell means nothing has been linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores the outcome only while the cell is still null, then returns whatever the cell
         * holds. If two threads both link toString, the second compareAndSet fails and both
         * threads use the first thread's Linkage.
         */
        static Linkage keep(int cell, Object result, LinkageError failure) {
            cells.compareAndSet(cell, null, new Linkage(result, failure));
            return cells.get(cell);
        }

        /**
         * Throwing the stored error on every call makes a failed link fail the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The args are lookup, name, expected MethodType, then extras. The target must match
         * args[2] exactly, or the callers' invokeExact would fail. Errors pass through unchanged,
         * and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object makeCallSite(MethodHandle method, Object... args) {
            try {
                Object object = method.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object makeConstant(MethodHandle method, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. The result
                // is then run through an identity handle for the class in args[2], which converts
                // it to that type or throws.
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(method.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise each reflective exception maps to
            // its Error counterpart, with IncompatibleClassChangeError as the fallback.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            // Attaches the underlying cause, or the exception itself when it has none.
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        // Rethrows any throwable without the caller having to declare it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The RuntimeException return type is never produced; it only lets callers write throw
            // pass(...) so that branch ends.
            throw (T) thrown;
        }
    }

    private static String toStringSite(FeatureUsage feature) {
        Linkage value = Linkage.cells.get(0);
        if (value == null) {
            try {
                // A LinkageError from this link, including one thrown by bootstrapHandle, is
                // cached in slot 0 as well.
                value = Linkage.keep(0, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), FeatureUsage.class, "feature;span"), null);
            } catch (LinkageError error) {
                value = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types (FeatureUsage)String here to match the type that
            // makeCallSite checked.
            return (String) ((CallSite) value.get()).getTarget().invokeExact(feature);
        } catch (Throwable thrown) {
            // Anything the target throws, checked or not, is rethrown without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Object handle;
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                // A missing or inaccessible recordBootstrap is turned into a LinkageError by
                // failure and cached, so every later site link sees that same error.
                cached = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cached = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                cached = Linkage.keep(1, null, error);
            }
        }
        Linkage linkage = cached;
        if (linkage.error != null) {
            throw linkage.error;
        }
        handle = linkage.value;
        return (MethodHandle) handle;
    }

    private static MethodType bootstrapType() {
        // Lookup, name and type, followed by an Object[] that carries the extra bootstrap
        // arguments.
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
    }

    private static MethodType toStringType() {
        return MethodType.methodType(String.class, new Class<?>[]{FeatureUsage.class});
    }

    private static int hashCodeSite(FeatureUsage feature) {
        Linkage value = Linkage.cells.get(2);
        if (value == null) {
            try {
                value = Linkage.keep(2, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), FeatureUsage.class, "feature;span"), null);
            } catch (LinkageError error) {
                value = Linkage.keep(2, null, error);
            }
        }
        try {
            // The int cast unboxes nothing; it fixes the static return type so invokeExact matches
            // (FeatureUsage)int.
            return (int) ((CallSite) value.get()).getTarget().invokeExact(feature);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType hashCodeType() {
        return MethodType.methodType(Integer.TYPE, new Class<?>[]{FeatureUsage.class});
    }

    private static boolean equalsSite(FeatureUsage feature, Object object) {
        // Same lazy link as toStringSite, using slot 3 and the two-argument equals type.
        Linkage value = Linkage.cells.get(3);
        if (value == null) {
            try {
                value = Linkage.keep(3, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), FeatureUsage.class, "feature;span"), null);
            } catch (LinkageError error) {
                value = Linkage.keep(3, null, error);
            }
        }
        try {
            // The argument object may be of any type or null, because the site type takes Object
            // for it.
            return (boolean) ((CallSite) value.get()).getTarget().invokeExact(feature, object);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType equalsType() {
        return MethodType.methodType(Boolean.TYPE, new Class<?>[]{FeatureUsage.class, Object.class});
    }
}
