/*
 * Holds a named, typed block parameter with its default text and choice list, and gets equals,
 * hashCode and toString from call sites linked on first use through RuntimeCompat's
 * recordBootstrap. The nested Linkage class caches those sites and the bootstrap handle in four
 * slots of its own. A failure to link is cached as well, so each later call throws the same error
 * instead of trying again.
 */
package telretra.lang.blocks;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * A typed block parameter with a default text and a {@link #choices() choice list}.
 */
@RecordInfo({ "name", "type", "defaultText", "choices" })
public final class Parameter {

    // Semicolon-separated component names handed to the bootstrap; they must stay in step with the
    // field order and the RecordInfo list.
    private static final String COMPONENTS = "name;type;defaultText;choices";

    private final String name;
    private final String type;
    private final String defaultText;
    private final List<String> choices;

    public Parameter(String name, String type, String defaultText, List<String> choices) {
        this.name = name;
        this.type = type;
        this.defaultText = defaultText;
        this.choices = RuntimeCompat.listCopyOf(choices);
    }

    @Override
    public final String toString() {
        return toStringImpl(this);
    }

    @Override
    public final int hashCode() {
        return hashCodeImpl(this);
    }

    @Override
    public final boolean equals(Object o) {
        return equalsImpl(this, o);
    }

    public String name() {
        return name;
    }

    public String type() {
        return type;
    }

    public String defaultText() {
        return defaultText;
    }

    public List<String> choices() {
        return choices;
    }

    private static String toStringImpl(Parameter r) {
        // The first call from any instance links the shared toString site in slot 0; later calls
        // skip straight to invoking it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString",
                        MethodType.methodType(String.class, Parameter.class), Parameter.class, COMPONENTS), null);
            } catch (LinkageError error) {
                // This also catches a bootstrap-handle failure cached in slot 1, so a broken
                // bootstrap makes this slot fail the same way.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The target type was checked in site() to equal (Parameter)String, so invokeExact
            // with this cast and argument matches it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(r);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged instead of wrapping it, so callers see the
            // exception the target raised.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle recordBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap",
                        MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                                MethodType.class, Object[].class)), null);
            } catch (ReflectiveOperationException error) {
                // failure() picks the LinkageError subtype matching the reflective exception, or
                // returns its cause when that is already a LinkageError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static int hashCodeImpl(Parameter r) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode",
                        MethodType.methodType(int.class, Parameter.class), Parameter.class, COMPONENTS), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(r);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean equalsImpl(Parameter r, Object o) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals",
                        MethodType.methodType(boolean.class, Parameter.class, Object.class), Parameter.class,
                        COMPONENTS), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(r, o);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /** Lazily linked call sites and handles, one cell each; a linkage failure is cached and
     * rethrown on every later use. */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored; a losing thread gets the winner's entry,
            // never its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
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
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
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
            // Keeps the original failure in the chain: the exception's own cause if it has one,
            // otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to T is unchecked and erased, so any throwable, checked ones included, leaves
         * undeclared and unwrapped. The RuntimeException return type lets callers write throw
         * pass(...) so their method visibly ends there.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
