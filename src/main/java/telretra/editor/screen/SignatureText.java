/*
 * Splits a signature label into inactive and active runs so the active parameter can be drawn
 * apart from the rest. Span behaves as a value whose toString, hashCode and equals are each served
 * by a call site built by RuntimeCompat.recordBootstrap, with "text;active" as its component
 * names. The bootstrap handle and each call site are resolved lazily on first use and cached in
 * one four-slot array shared across threads. A resolution failure is cached as well, so every
 * later call rethrows the same LinkageError instead of retrying.
 */
package telretra.editor.screen;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.edit.SignatureHelp;

/** Splits a signature label into runs around its active parameter, so the screen can emphasise
 *  that parameter against the rest. */
public final class SignatureText {

    /** One run of a label, with whether it is the parameter being filled in.
     *
     *  <p>Record-style value: {@code toString}, {@code hashCode} and {@code equals} are linked
     *  through {@link RuntimeCompat}'s record bootstrap. */
    @RecordInfo({"text", "active"})
    public static final class Span {
        private final String text;
        private final boolean active;

        // Stores both values as given, without checks, so a null text is kept.
        public Span(String text, boolean active) {
            this.text = text;
            this.active = active;
        }

        @Override
        public final String toString() {
            return describe(this);
        }

        @Override
        public final int hashCode() {
            return hash(this);
        }

        @Override
        public final boolean equals(Object o) {
            return same(this, o);
        }

        public String text() {
            return text;
        }

        public boolean active() {
            return active;
        }

        private static String describe(Span span) {
            // Slot 0 holds the toString call site. Slot 1 holds the bootstrap handle that all
            // three sites share.
            Linkage linkage = Linkage.cells.get(0);
            if (linkage == null) {
                try {
                    // Linkage.site checks that the returned site's target type equals
                    // describeType(), so the invokeExact below matches its (Span)String shape.
                    linkage = Linkage.keep(0,
                            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", describeType(),
                            Span.class, "text;active"), null);
                } catch (LinkageError e) {
                    // Caching the error makes every later toString rethrow it from linkage.get().
                    linkage = Linkage.keep(0, null, e);
                }
            }
            try {
                // invokeExact needs the exact (String) cast and a Span argument; any other shape
                // throws WrongMethodTypeException.
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(span);
            } catch (Throwable throwable) {
                // pass rethrows the throwable unchanged, including checked exceptions, and the
                // throw keyword lets this compile without a return.
                throw Linkage.pass(throwable);
            }
        }

        private static MethodHandle bootstrapHandle() {
            Linkage linkage = Linkage.cells.get(1);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(1,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()),
                            null);
                } catch (ReflectiveOperationException e) {
                    // Turns a reflective lookup failure into the matching LinkageError so it can
                    // be cached like the others.
                    linkage = Linkage.keep(1, null, Linkage.failure(e));
                } catch (LinkageError e) {
                    linkage = Linkage.keep(1, null, e);
                }
            }
            return (MethodHandle) linkage.get();
        }

        private static MethodType bootstrapType() {
            // The bootstrap takes the lookup, the method name, the expected type and then the
            // static arguments, which here are Span.class and "text;active".
            Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameterTypes);
        }

        private static MethodType describeType() {
            Class<?>[] parameterTypes = new Class<?>[]{Span.class};
            return MethodType.methodType(String.class, parameterTypes);
        }

        private static int hash(Span span) {
            // Slot 2 holds the hashCode site.
            Linkage linkage = Linkage.cells.get(2);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(2,
                            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashType(),
                            Span.class, "text;active"), null);
                } catch (LinkageError e) {
                    linkage = Linkage.keep(2, null, e);
                }
            }
            try {
                // The (int) cast keeps the exact (Span)int type that invokeExact requires.
                return (int) ((CallSite) linkage.get()).getTarget().invokeExact(span);
            } catch (Throwable throwable) {
                throw Linkage.pass(throwable);
            }
        }

        private static MethodType hashType() {
            Class<?>[] parameterTypes = new Class<?>[]{Span.class};
            return MethodType.methodType(int.class, parameterTypes);
        }

        private static boolean same(Span span, Object other) {
            // Slot 3 holds the equals site, whose second parameter is Object so any value can be
            // compared.
            Linkage linkage = Linkage.cells.get(3);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(3,
                            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", sameType(),
                            Span.class, "text;active"), null);
                } catch (LinkageError e) {
                    linkage = Linkage.keep(3, null, e);
                }
            }
            try {
                return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(span, other);
            } catch (Throwable throwable) {
                throw Linkage.pass(throwable);
            }
        }

        private static MethodType sameType() {
            Class<?>[] parameterTypes = new Class<?>[]{Span.class, Object.class};
            return MethodType.methodType(boolean.class, parameterTypes);
        }
    }

    private SignatureText() {}

    /**
     * Returns three runs (before, active, after) when the active parameter's label is found after
     * the opening parenthesis. Otherwise it returns the whole label as one inactive run.
     */
    public static List<Span> spans(SignatureHelp help) {
        SignatureHelp.SignatureInformation sig = help.signature();
        String label = sig.label();
        int active = help.activeParameter();
        // A negative index or one past the parameter list means no parameter is active, for
        // example a call with more arguments than parameters.
        if (active < 0 || active >= sig.parameters().size()) return RuntimeCompat.listOf(new Span(label, false));

        // Find the parameter by walking the label past each earlier parameter in turn.
        int from = label.indexOf('(') + 1;
        // Skipping each earlier parameter keeps a repeated label from matching too early. In
        // "f(int, int)" with active 1, the search resumes after the first "int". If the label has
        // no '(' then indexOf gives -1 and the search starts at 0.
        for (int i = 0; i < active; i++) {
            from = label.indexOf(sig.parameters().get(i).label(), from);
            // If an earlier parameter label is not in the text, it falls back to a single plain
            // run.
            if (from < 0) return RuntimeCompat.listOf(new Span(label, false));
            from += sig.parameters().get(i).label().length();
        }
        int start = label.indexOf(sig.parameters().get(active).label(), from);
        if (start < 0) return RuntimeCompat.listOf(new Span(label, false));
        int end = start + sig.parameters().get(active).label().length();
        // Example: for "max(int a, int b)" with parameters "int a" and "int b" and active 1, from
        // goes from 4 to 9, start is 11 and end is 16. That gives "max(int a, ", then "int b" as
        // active, then ")".
        return RuntimeCompat.listOf(new Span(label.substring(0, start), false),
                new Span(label.substring(start, end), true),
                new Span(label.substring(end), false));
    }

    private static final class Linkage {
        /**
         * One slot per cached linkage: 0 for toString, 1 for the bootstrap handle, 2 for hashCode
         * and 3 for equals.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first store win when threads race. Every caller then
            // gets back whichever Linkage ended up in the slot.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object candidate = bootstrap.invokeWithArguments(arguments);
                if (!(candidate instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite)candidate;
                // arguments[2] is the expected MethodType, so a site with any other target type is
                // rejected.
                if (!site.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return candidate;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // Errors pass through unchanged, and every other throwable is wrapped as a
                // BootstrapMethodError.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle value = MethodHandles.identity((Class<?>) arguments[2]);
                return value.invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the exception type
         * picks the error, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError error;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
