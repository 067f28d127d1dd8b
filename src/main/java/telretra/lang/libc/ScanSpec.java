/*
 * Parses scanf-style conversion specifications from a raw byte format string into immutable
 * ScanSpec values. Each value holds the conversion character, the maximum field width, a count of
 * length modifiers, a supported flag and the byte range it came from. parseAll walks the format
 * and judges each conversion with isSupported, and spelling cuts the original text back out of the
 * same array. equals, hashCode and toString are bound on first use from a bootstrap handle into
 * call sites kept in the shared Linkage cells, so later calls reuse one linked target.
 */
package telretra.lang.libc;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

@RecordInfo({"kind", "width", "longs", "supported", "start", "end"})
public final class ScanSpec {
    private final char kind;
    // An explicit width is capped at Integer.MAX_VALUE; with no width it is 1 for %c and
    // Integer.MAX_VALUE for every other conversion.
    private final int width;
    private final int longs;
    private final boolean supported;
    // start indexes the introducing '%' and end is one past the last byte consumed, both within
    // the format this spec was parsed from.
    private final int start;
    private final int end;

    public ScanSpec(char kind, int width, int longs, boolean supported, int start, int end) {
        this.kind = kind;
        this.width = width;
        this.longs = longs;
        this.supported = supported;
        this.start = start;
        this.end = end;
    }

    // Bytes outside specifications are skipped, and %% yields no spec. Example: "x=%5ld %%%c"
    // gives kind 'd', width 5, longs 1, supported, range [2,6), then kind 'c', width 1, longs 0,
    // range [9,11).
    public static List<ScanSpec> parseAll(byte[] format) {
        List<ScanSpec> specs = new ArrayList<ScanSpec>();
        int index = 0;
        while (index < format.length) {
            if (format[index] != '%') {
                index += 1;
                continue;
            }
            int start = index;
            index += 1;
            // A second '%' directly after the first is an escaped percent sign, so both bytes are
            // skipped.
            if (index < format.length && format[index] == '%') {
                index += 1;
                continue;
            }
            long parsedWidth = 0;
            while (index < format.length && Ctype.isDigit(format[index] & 0xFF)) {
                // The width grows in a long and is capped at every step, so a run like 99999999999
                // stops at Integer.MAX_VALUE instead of wrapping.
                parsedWidth = Math.min(Integer.MAX_VALUE, parsedWidth * 10 + (format[index] - '0'));
                index += 1;
            }
            int longs = 0;
            boolean supported = true;
            while (index < format.length && "hljztL*".indexOf(format[index]) >= 0) {
                // Every modifier in the set is counted, but only l keeps supported true, so %hd,
                // %zu and %*d are still recorded, marked unsupported. Bytes above 0x7F widen to
                // negative values and never match.
                supported &= format[index] == 'l';
                longs += 1;
                index += 1;
            }
            // A format that ends right after '%', the digits or the modifiers yields kind 0, which
            // isSupported rejects, and end stays at the format length.
            char kind = index < format.length ? (char) (format[index] & 0xFF) : 0;
            if (index < format.length) {
                index += 1;
            }
            // More than two modifiers fails for any conversion: %lld passes and %llld does not.
            supported &= longs <= 2 && isSupported(kind, longs);
            // An explicit zero width counts as absent, so %0s reads like %s.
            int effectiveWidth = parsedWidth == 0 ? kind == 'c' ? 1 : Integer.MAX_VALUE : (int) parsedWidth;
            specs.add(new ScanSpec(kind, effectiveWidth, longs, supported, start, index));
        }
        return RuntimeCompat.listCopyOf(specs);
    }

    // Integer conversions take the up to two l modifiers the caller allows, s and c take none, and
    // f takes at most one (%lf passes, %llf fails). Any other character, including 0, is
    // unsupported.
    private static boolean isSupported(char conversion, int longs) {
        return switch (conversion) {
            case 'd', 'i', 'o', 'u', 'x', 'X' -> true;
            case 's', 'c' -> longs == 0;
            case 'f' -> longs <= 1;
            default -> false;
        };
    }

    // ISO-8859-1 maps each byte to exactly one char, so the result is the spec's bytes unchanged.
    // It must be given the array this spec was parsed from, or the range may not fit.
    public String spelling(byte[] format) {
        return new String(format, start, end - start, StandardCharsets.ISO_8859_1);
    }

    @Override
    public String toString() { return invokeToString(this); }

    @Override
    public int hashCode() { return invokeHashCode(this); }

    @Override
    public boolean equals(Object o) { return invokeEquals(this, o); }

    public char kind() { return kind; }
    public int width() { return width; }
    public int longs() { return longs; }
    public boolean supported() { return supported; }
    public int start() { return start; }
    public int end() { return end; }

    // Record-style members are linked lazily through RuntimeCompat.recordBootstrap.
    private static String invokeToString(ScanSpec receiver) {
        // The call site is built once from the bootstrap handle, the method name, its type, this
        // class and the component list. A LinkageError is stored in its place, so every later call
        // rethrows that same error instead of linking again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringMethodType(), ScanSpec.class, "kind;width;longs;supported;start;end"), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Cell 1 caches the RuntimeCompat.recordBootstrap handle that all three members share. A
    // reflective failure is converted to a LinkageError, stored, and thrown by get.
    private static MethodHandle recordBootstrap() {
        final Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                return (MethodHandle) Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapMethodType()), null).get();
            } catch (ReflectiveOperationException failure) {
                return (MethodHandle) Linkage.keep(1, null, Linkage.failure(failure)).get();
            } catch (LinkageError failure) {
                return (MethodHandle) Linkage.keep(1, null, failure).get();
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapMethodType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
    }

    private static MethodType toStringMethodType() {
        return MethodType.methodType(String.class, ScanSpec.class);
    }

    private static int invokeHashCode(ScanSpec receiver) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeMethodType(), ScanSpec.class, "kind;width;longs;supported;start;end"), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(2, null, failure);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType hashCodeMethodType() {
        return MethodType.methodType(int.class, ScanSpec.class);
    }

    private static boolean invokeEquals(ScanSpec receiver, Object other) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsMethodType(), ScanSpec.class, "kind;width;longs;supported;start;end"), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(3, null, failure);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, other);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType equalsMethodType() {
        return MethodType.methodType(boolean.class, ScanSpec.class, Object.class);
    }

    // Each Linkage is one fixed outcome, either a value or the LinkageError that replaced it. The
    // four cells are 0 toString, 1 the bootstrap handle, 2 hashCode and 3 equals.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first outcome stored for a cell. A thread that loses the
         * race gets the winner's outcome back, so concurrent first calls share one call site.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType. A result that is not a CallSite, or whose
         * target type differs, is rejected. Errors pass through as thrown, and any other throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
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
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the type is chosen by exception
         * type: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for anything else. Its cause is the original cause when one
         * is present, else the exception itself.
         */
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable without wrapping it, because the cast to T is erased and checked
         * exceptions escape undeclared. The return type lets callers write throw pass(...).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
