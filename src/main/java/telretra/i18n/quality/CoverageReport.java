package telretra.i18n.quality;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collections;
import java.util.Locale;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.i18n.CatalogueFormatException;
import telretra.i18n.IcuArguments;
import telretra.i18n.MessageCatalogue;
import telretra.i18n.MessageKey;
import telretra.i18n.PercentArguments;
import telretra.i18n.TelretraLocale;

/**
 * Compares the keys of a {@linkplain MessageCatalogue catalogue} against a
 * reference catalogue.
 *
 * <p>The <em>coverage</em> is the fraction of reference keys translated. Beyond the
 * count, the report lists the {@linkplain #missing() missing} keys, the
 * {@linkplain #extra() extra} keys (unknown to the reference) and the
 * {@linkplain #argumentMismatches() placeholder-argument mismatches} (a bad
 * pattern leaves an {@code <invalid: …>} marker).
 */
@RecordInfo({"reference", "locale", "referenceSize", "missing", "extra", "argumentMismatches"})
public final class CoverageReport {

    /**
     * A key whose placeholder arguments differ from the reference: the set of
     * arguments expected ({@code referenceArguments} — what the reference
     * pattern uses) against those the translation actually uses
     * ({@code arguments}).
     */
    @RecordInfo({"referenceArguments", "arguments"})
    public static final class ArgumentMismatch {

        private final SortedSet<String> referenceArguments;
        private final SortedSet<String> arguments;

        public ArgumentMismatch(SortedSet<String> referenceArguments, SortedSet<String> arguments) {
            this.referenceArguments = Collections.unmodifiableSortedSet(new TreeSet<>(referenceArguments));
            this.arguments = Collections.unmodifiableSortedSet(new TreeSet<>(arguments));
        }

        /** Returns {@link #referenceArguments}. */
        public SortedSet<String> referenceArguments() { return referenceArguments; }

        /** Returns {@link #arguments}. */
        public SortedSet<String> arguments() { return arguments; }

        @Override
        public String toString() { return recordToString(this); }

        @Override
        public int hashCode() { return recordHashCode(this); }

        @Override
        public boolean equals(Object other) { return recordEquals(this, other); }

        private static String recordToString(final ArgumentMismatch self) {
            Linkage linked = Linkage.cells.get(6);
            if (linked == null) {
                try {
                    linked = Linkage.keep(6, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", MethodType.methodType(String.class, ArgumentMismatch.class), ArgumentMismatch.class, "referenceArguments;arguments"), null);
                }
                catch (final LinkageError error) { linked = Linkage.keep(6, null, error); }
            }
            try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(self); } catch (final Throwable thrown) { throw Linkage.pass(thrown); }
        }

        private static MethodHandle recordBootstrap() {
            Linkage linked = Linkage.cells.get(7);
            if (linked == null) {
                try {
                    linked = Linkage.keep(7, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class)), null);
                }
                catch (final ReflectiveOperationException error) { linked = Linkage.keep(7, null, Linkage.failure(error)); }
                catch (final LinkageError error) { linked = Linkage.keep(7, null, error); }
            }
            return (MethodHandle) linked.get();
        }

        private static int recordHashCode(final ArgumentMismatch self) {
            Linkage linked = Linkage.cells.get(8);
            if (linked == null) {
                try {
                    linked = Linkage.keep(8, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", MethodType.methodType(int.class, ArgumentMismatch.class), ArgumentMismatch.class, "referenceArguments;arguments"), null);
                }
                catch (final LinkageError error) { linked = Linkage.keep(8, null, error); }
            }
            try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(self); } catch (final Throwable thrown) { throw Linkage.pass(thrown); }
        }

        private static boolean recordEquals(final ArgumentMismatch self, final Object other) {
            Linkage linked = Linkage.cells.get(9);
            if (linked == null) {
                try {
                    linked = Linkage.keep(9, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", MethodType.methodType(boolean.class, ArgumentMismatch.class, Object.class), ArgumentMismatch.class, "referenceArguments;arguments"), null);
                }
                catch (final LinkageError error) { linked = Linkage.keep(9, null, error); }
            }
            try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other); } catch (final Throwable thrown) { throw Linkage.pass(thrown); }
        }
    }

    private static final String INVALID = "<invalid: ";

    private final TelretraLocale reference;
    private final TelretraLocale locale;
    private final int referenceSize;
    private final SortedSet<MessageKey> missing;
    private final SortedSet<MessageKey> extra;
    private final SortedMap<MessageKey, ArgumentMismatch> argumentMismatches;

    public CoverageReport(final TelretraLocale reference, final TelretraLocale locale, final int referenceSize, final SortedSet<MessageKey> missing, final SortedSet<MessageKey> extra, final SortedMap<MessageKey, ArgumentMismatch> argumentMismatches) {
        this.reference = reference;
        this.locale = locale;
        this.referenceSize = referenceSize;
        this.missing = Collections.unmodifiableSortedSet(new TreeSet<>(missing));
        this.extra = Collections.unmodifiableSortedSet(new TreeSet<>(extra));
        this.argumentMismatches = Collections.unmodifiableSortedMap(new TreeMap<>(argumentMismatches));
    }

    /** Compares <code>candidate</code> against <code>reference</code>. */
    public static CoverageReport compare(final MessageCatalogue reference, final MessageCatalogue candidate) {
        final SortedSet<MessageKey> missing = new TreeSet<>(reference.keys());
        missing.removeAll(candidate.keys());

        final SortedSet<MessageKey> extra = new TreeSet<>(candidate.keys());
        extra.removeAll(reference.keys());

        final SortedMap<MessageKey, ArgumentMismatch> mismatches = new TreeMap<>();
        for (final MessageKey key : reference.keys()) {
            candidate.pattern(key).ifPresent(pattern -> {
                final SortedSet<String> expected = arguments(key, RuntimeCompat.optionalOrElseThrow(reference.pattern(key)));
                final SortedSet<String> actual = arguments(key, pattern);
                if (!expected.equals(actual) || expected.stream().anyMatch(CoverageReport::isInvalid)) {
                    mismatches.put(key, new ArgumentMismatch(expected, actual));
                }
            });
        }

        return new CoverageReport(reference.locale(), candidate.locale(), reference.size(), missing, extra, mismatches);
    }

    private static SortedSet<String> arguments(final MessageKey key, final String pattern) {
        final SortedSet<String> names = new TreeSet<>(IcuArguments.of(pattern));
        if (key.isVanilla()) {
            try {
                names.addAll(PercentArguments.of(pattern));
            } catch (final CatalogueFormatException malformed) {
                names.add(invalidMarker(malformed.getMessage()));
            }
        }
        return names;
    }

    private static boolean isInvalid(final String argument) {
        return argument.startsWith(INVALID);
    }

    /** The number of reference keys the catalogue translates (without using a bad pattern). */
    public int covered() { return referenceSize - missing.size() - argumentMismatches.size(); }

    /** The coverage as a percentage of the reference keys, in the range 0..100. */
    public double percentage() { return referenceSize == 0 ? 100.0 : 100.0 * covered() / referenceSize; }

    /** <code>true</code> when the catalogue is a full drop-in: no missing, no extra, no argument mismatch. */
    public boolean isComplete() { return missing.isEmpty() && extra.isEmpty() && argumentMismatches.isEmpty(); }

    /** A human-readable summary, listing every missing, extra and mismatching key. */
    public String render() {
        final StringBuilder out = new StringBuilder();
        out.append("i18n coverage of ").append(locale).append(" against ").append(reference).append(": ")
                .append(covered()).append('/').append(referenceSize).append(" keys (")
                .append(String.format(Locale.ROOT, "%.1f", percentage())).append(" %)\n");
        appendKeys(out, "missing", missing);
        appendKeys(out, "extra", extra);
        out.append("  argument mismatches (").append(argumentMismatches.size()).append(")\n");
        argumentMismatches.forEach((key, mismatch) -> out.append("    ").append(key).append(": ").append(reference).append(' ').append(mismatch.referenceArguments()).append(", ").append(locale).append(' ').append(mismatch.arguments()).append('\n'));
        return out.toString();
    }

    private static void appendKeys(final StringBuilder out, final String label, final SortedSet<MessageKey> keys) {
        out.append("  ").append(label).append(" (").append(keys.size()).append(")\n");
        for (final MessageKey key : keys) out.append("    ").append(key).append('\n');
    }

    /** Returns {@link #reference}. */
    public TelretraLocale reference() { return reference; }

    /** Returns {@link #locale}. */
    public TelretraLocale locale() { return locale; }

    /** Returns {@link #referenceSize}. */
    public int referenceSize() { return referenceSize; }

    /** Returns {@link #missing}. */
    public SortedSet<MessageKey> missing() { return missing; }

    /** Returns {@link #extra}. */
    public SortedSet<MessageKey> extra() { return extra; }

    /** Returns {@link #argumentMismatches}. */
    public SortedMap<MessageKey, ArgumentMismatch> argumentMismatches() { return argumentMismatches; }

    @Override
    public String toString() { return recordToString(this); }

    @Override
    public int hashCode() { return recordHashCode(this); }

    @Override
    public boolean equals(Object other) { return recordEquals(this, other); }

    private static String invalidMarker(final String message) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", MethodType.methodType(String.class, String.class), "<invalid: \u0001>"), null);
            }
            catch (final LinkageError error) { linked = Linkage.keep(0, null, error); }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(message); } catch (final Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class)), null);
            }
            catch (final ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); }
            catch (final LinkageError error) { linked = Linkage.keep(1, null, error); }
        }
        return (MethodHandle) linked.get();
    }

    private static String recordToString(final CoverageReport self) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", MethodType.methodType(String.class, CoverageReport.class), CoverageReport.class, "reference;locale;referenceSize;missing;extra;argumentMismatches"), null);
            }
            catch (final LinkageError error) { linked = Linkage.keep(2, null, error); }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(self); } catch (final Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static MethodHandle recordBootstrap() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class)), null);
            }
            catch (final ReflectiveOperationException error) { linked = Linkage.keep(3, null, Linkage.failure(error)); }
            catch (final LinkageError error) { linked = Linkage.keep(3, null, error); }
        }
        return (MethodHandle) linked.get();
    }

    private static int recordHashCode(final CoverageReport self) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", MethodType.methodType(int.class, CoverageReport.class), CoverageReport.class, "reference;locale;referenceSize;missing;extra;argumentMismatches"), null);
            }
            catch (final LinkageError error) { linked = Linkage.keep(4, null, error); }
        }
        try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(self); } catch (final Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static boolean recordEquals(final CoverageReport self, final Object other) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", MethodType.methodType(boolean.class, CoverageReport.class, Object.class), CoverageReport.class, "reference;locale;referenceSize;missing;extra;argumentMismatches"), null);
            }
            catch (final LinkageError error) { linked = Linkage.keep(5, null, error); }
        }
        try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other); } catch (final Throwable thrown) { throw Linkage.pass(thrown); }
    }

    /** Lazily linked call sites, cached once per cell (a failed link is cached as its error). */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;
        Linkage(final Object value, final LinkageError error) { this.value = value; this.error = error; }
        static Linkage keep(final int cell, final Object value, final LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }
        Object get() { if (error != null) throw error; return value; }
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (final Error error) { throw error; } catch (final Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) { throw error; } catch (final Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T { throw (T) thrown; }
    }
}
