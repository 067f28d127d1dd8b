/*
 * Carries one diagnostic placed in an editor file: path, range, code, severity, arguments, related
 * notes and the underlying Diagnostic. isError reports whether the severity stops compilation.
 * toString, hashCode and equals each call a private static site method. On first use, that method
 * links a CallSite through RuntimeCompat.recordBootstrap, naming the seven components in
 * declaration order, and then invokes the site's target. The nested Linkage class keeps the
 * bootstrap handle and the three sites in a four-slot array shared by all instances, where the
 * first result, or first LinkageError, stays for the life of the class.
 */
package telretra.lang.edit;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Severity;

/** A diagnostic positioned for an editor. */
@RecordInfo({"path", "range", "code", "severity", "arguments", "related", "diagnostic"})
public final class EditorDiagnostic {

    private final String path;
    private final Range range;
    private final DiagnosticCode code;
    private final Severity severity;
    private final Map<String, Object> arguments;
    private final List<RelatedInformation> related;
    private final Diagnostic diagnostic;

    public EditorDiagnostic(String path, Range range, DiagnosticCode code, Severity severity, Map<String, Object> arguments, List<RelatedInformation> related, Diagnostic diagnostic) {
        // Only related passes through RuntimeCompat.listCopyOf; arguments, diagnostic and the rest
        // are stored exactly as given, with no null checks.
        related = RuntimeCompat.listCopyOf(related);
        this.path = path;
        this.range = range;
        this.code = code;
        this.severity = severity;
        this.arguments = arguments;
        this.related = related;
        this.diagnostic = diagnostic;
    }

    public boolean isError() {
        // Whether a diagnostic counts as an error is decided entirely by its severity's
        // stopsCompilation.
        return severity.stopsCompilation();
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

    public String path() {
        return path;
    }

    public Range range() {
        return range;
    }

    public DiagnosticCode code() {
        return code;
    }

    public Severity severity() {
        return severity;
    }

    public Map<String, Object> arguments() {
        return arguments;
    }

    public List<RelatedInformation> related() {
        return related;
    }

    public Diagnostic diagnostic() {
        return diagnostic;
    }

    // Slot 0 keeps the toString site. It is linked once from the bootstrap handle, a lookup on
    // this class, the name and type, the class and the semicolon-joined component names, which
    // must follow field order. Any LinkageError, including one rethrown by bootstrapHandle, is
    // cached in the slot and thrown again on later calls.
    private static String toStringSite(EditorDiagnostic self) {
        Linkage bound = Linkage.cells.get(0);
        if (bound == null) {
            try {
                bound = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "toString", toStringType(),
                        EditorDiagnostic.class, "path;range;code;severity;arguments;related;diagnostic"
                ), null);
            } catch (LinkageError failure) {
                bound = Linkage.keep(0, null, failure);
            }
        }
        try {
            // The cast and argument must keep the exact (EditorDiagnostic)String shape of
            // toStringType or invokeExact throws WrongMethodTypeException.
            return (String) ((CallSite) bound.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // Errors and checked exceptions from the target propagate as they are, without
            // wrapping.
            throw Linkage.pass(thrown);
        }
    }
    // Slot 1 stores the recordBootstrap handle used by every site; reflective lookup failures are
    // converted by Linkage.failure and cached like other linkage errors.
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
                EditorDiagnostic.class
        });
    }
    private static int hashCodeSite(EditorDiagnostic self) {
        Linkage bound = Linkage.cells.get(2);
        if (bound == null) {
            try {
                bound = Linkage.keep(2, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "hashCode", hashCodeType(),
                        EditorDiagnostic.class, "path;range;code;severity;arguments;related;diagnostic"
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
                EditorDiagnostic.class
        });
    }
    private static boolean equalsSite(EditorDiagnostic self, Object other) {
        Linkage bound = Linkage.cells.get(3);
        if (bound == null) {
            try {
                bound = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "equals", equalsType(), EditorDiagnostic.class,
                        "path;range;code;severity;arguments;related;diagnostic"
                ), null);
            } catch (LinkageError failure) {
                bound = Linkage.keep(3, null, failure);
            }
        }
        try {
            // The compared object is passed through untouched, so equals with null or an unrelated
            // type is decided by the target.
            return (boolean) ((CallSite) bound.get()).getTarget().invokeExact(self, other);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static MethodType equalsType() {
        return MethodType.methodType(boolean.class, new Class<?>[] {
                EditorDiagnostic.class, Object.class
        });
    }

    // Slot layout: 0 toString, 1 bootstrap handle, 2 hashCode, 3 equals. A slot, once set, is
    // never replaced, and its entry carries either the linked object or the error.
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
            // compareAndSet keeps the first entry; a thread that loses a race discards its own
            // work and returns what is stored, so all threads agree.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            // A cached failure is rethrown as the same error object each time.
            if (error != null) throw error;
            return value;
        }
        /**
         * Because the arguments are lookup, name, type and extras, arguments[2] is the type the
         * site must have. A non-CallSite result or a mismatched target type is refused; Errors
         * propagate and other throwables are wrapped in BootstrapMethodError so callers can cache
         * them as LinkageErrors.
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
         * Returns a LinkageError cause directly; otherwise maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to the like-named Error and anything else
         * to IncompatibleClassChangeError. For example, an IllegalAccessException without a cause
         * becomes an IllegalAccessError carrying its message and caused by it.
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
