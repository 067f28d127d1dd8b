/*
 * Compiles a set of in-memory source files reached from a main file and turns each compiler
 * diagnostic into a flat Entry with a zero-based position, a clipped length, a code and rendered
 * text, collected into a Report. compile builds the workspace, passes it to ProgramLoader, renders
 * at most MAX_ENTRIES diagnostics and, on success, adds the total source line count and the
 * construct ids used. Entry and Report get toString, hashCode and equals from call sites built on
 * first use through the recordBootstrap method looked up on RuntimeCompat. Linkage keeps each call
 * site, or the error from building it, in one of eight shared cells, so later calls reuse that
 * outcome instead of linking again.
 */
package telretra.content.compile;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Pattern;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.exec.ProgramLoader;
import telretra.lang.compile.CompilationResult;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.diag.MessageResolver;
import telretra.lang.profile.ConstructIds;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;

/** Compiles in-memory sources and normalizes their diagnostics into reports. */
public abstract class ProgramCompilation {

    /**
     * Upper bound on the entries in one report; diagnostics past the fiftieth are dropped, not
     * counted or summarized.
     */
    public static final int MAX_ENTRIES = 50;

    /**
     * The component names listed here match, in the same order, the semicolon-separated name
     * string passed to the bootstrap for toString, hashCode and equals below.
     */
    @RecordInfo({ "path", "line", "column", "length", "code", "error", "rendered" })
    public static final class Entry {

        // Empty when the diagnostic has no source span; line, column and length are then all zero.
        private final String path;
        private final int line;
        private final int column;
        private final int length;
        private final String code;
        private final boolean error;
        private final String rendered;

        public Entry(String path, int line, int column, int length, String code, boolean error, String rendered) {
            this.path = path;
            this.line = line;
            this.column = column;
            this.length = length;
            this.code = code;
            this.error = error;
            this.rendered = rendered;
        }

        public String path() {
            return this.path;
        }

        public int line() {
            return this.line;
        }

        public int column() {
            return this.column;
        }

        public int length() {
            return this.length;
        }

        public String code() {
            return this.code;
        }

        public boolean error() {
            return this.error;
        }

        public String rendered() {
            return this.rendered;
        }

        @Override
        public String toString() {
            return toStringCall(this);
        }

        @Override
        public int hashCode() {
            return hashCodeCall(this);
        }

        @Override
        public boolean equals(Object other) {
            return equalsCall(this, other);
        }

        // Uses cell 0 for the linked call site; Entry owns cells 0 to 3 and Report owns cells 4 to
        // 7 of the same array.
        private static String toStringCall(Entry entry) {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(),
                                    Entry.class, "path;line;column;length;code;error;rendered"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(0, null, error);
                }
            }
            try {
                // invokeExact needs the static argument type and the cast to match the call site
                // type (Entry)String exactly; changing either makes the call throw
                // WrongMethodTypeException.
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(entry);
            } catch (Throwable thrown) {
                // Any failure, including a linking error replayed from the cache, is rethrown
                // unchanged rather than wrapped.
                throw Linkage.pass(thrown);
            }
        }

        // Each record class has its own copy of this lookup in its own cell (1 here, 5 in Report),
        // though both resolve the same RuntimeCompat method.
        private static MethodHandle recordBootstrap() {
            Linkage linked = Linkage.cells.get(1);
            if (linked == null) {
                try {
                    linked = Linkage.keep(1,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap",
                                    bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(1, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(1, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            // The bootstrap must take a lookup, a name, a method type and trailing arguments, here
            // the record class and the component name string.
            Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = { Entry.class };
            return MethodType.methodType(String.class, parameters);
        }

        private static int hashCodeCall(Entry entry) {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                                    Entry.class, "path;line;column;length;code;error;rendered"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(2, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(entry);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = { Entry.class };
            return MethodType.methodType(int.class, parameters);
        }

        private static boolean equalsCall(Entry entry, Object other) {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                                    Entry.class, "path;line;column;length;code;error;rendered"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(3, null, error);
                }
            }
            try {
                // The other object is typed Object to match the (Entry, Object)boolean call site,
                // so comparing with any type or with null goes through the same handle.
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(entry, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = { Entry.class, Object.class };
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    @RecordInfo({ "success", "entries", "sourceLines", "usedFeatures" })
    public static final class Report {

        private final boolean success;
        private final List<Entry> entries;
        private final int sourceLines;
        private final Set<String> usedFeatures;

        public Report(boolean success, List<Entry> entries, int sourceLines, Set<String> usedFeatures) {
            // The usedFeatures copy goes into a TreeSet, so later changes to the caller's set
            // never show here; the features are stored sorted, and a null element would make the
            // TreeSet throw.
            entries = RuntimeCompat.listCopyOf(entries);
            usedFeatures = Collections.unmodifiableSet(new TreeSet<>(usedFeatures));
            this.success = success;
            this.entries = entries;
            this.sourceLines = sourceLines;
            this.usedFeatures = usedFeatures;
        }

        public Report(boolean success, List<Entry> entries) {
            // Used for failed compilations, which report zero source lines and no features.
            this(success, entries, 0, RuntimeCompat.setOf());
        }

        // Codes and rendered texts keep the order of the entries, which is the order the compiler
        // reported the diagnostics.
        public List<String> codes() {
            return RuntimeCompat.streamToList(this.entries.stream().map(Entry::code));
        }

        public List<String> rendered() {
            return RuntimeCompat.streamToList(this.entries.stream().map(Entry::rendered));
        }

        public boolean success() {
            return this.success;
        }

        public List<Entry> entries() {
            return this.entries;
        }

        public int sourceLines() {
            return this.sourceLines;
        }

        public Set<String> usedFeatures() {
            return this.usedFeatures;
        }

        @Override
        public String toString() {
            return toStringCall(this);
        }

        @Override
        public int hashCode() {
            return hashCodeCall(this);
        }

        @Override
        public boolean equals(Object other) {
            return equalsCall(this, other);
        }

        private static String toStringCall(Report report) {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.keep(4,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(),
                                    Report.class, "success;entries;sourceLines;usedFeatures"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(4, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(report);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodHandle recordBootstrap() {
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage.keep(5,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap",
                                    bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(5, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(5, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = { Report.class };
            return MethodType.methodType(String.class, parameters);
        }

        private static int hashCodeCall(Report report) {
            Linkage linked = Linkage.cells.get(6);
            if (linked == null) {
                try {
                    linked = Linkage.keep(6,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                                    Report.class, "success;entries;sourceLines;usedFeatures"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(6, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(report);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = { Report.class };
            return MethodType.methodType(int.class, parameters);
        }

        private static boolean equalsCall(Report report, Object other) {
            Linkage linked = Linkage.cells.get(7);
            if (linked == null) {
                try {
                    linked = Linkage.keep(7,
                            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                                    Report.class, "success;entries;sourceLines;usedFeatures"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(7, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(report, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = { Report.class, Object.class };
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    /**
     * Accepts a bare file name ending in .c or .h whose first character is a letter, digit or
     * underscore; for example main.c and util-2.h match, while .c, a/b.c and main.cpp do not.
     */
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]*\\.[ch]");

    protected ProgramCompilation() {
    }

    public static boolean isValidPath(String path) {
        // matches requires the whole path to fit the pattern, so any directory separator rejects
        // it.
        return FILE_NAME.matcher(path).matches();
    }

    /** Compile an in-memory main and import closure and normalize its diagnostics. */
    public static Report compile(Map<String, String> files, String main, MessageResolver resolver,
            LanguageProfile profile) {
        // The main file is always part of the workspace, empty when not given.
        Map<String, String> workspace = new LinkedHashMap<>(files);
        // Copying first leaves the caller's map untouched, and LinkedHashMap keeps the caller's
        // iteration order with the main file appended last when it was missing.
        workspace.putIfAbsent(main, "");
        ProgramLoader.Compiled compiled = ProgramLoader.compile(workspace, main, profile);
        SourceManager sources = compiled.sources();
        CompilationResult result = compiled.result();
        DiagnosticRenderer renderer = new DiagnosticRenderer(sources, resolver);
        List<Entry> entries = new ArrayList<>();
        for (Diagnostic diagnostic : result.diagnostics()) {
            // The check runs before each add, so the list stops at exactly MAX_ENTRIES and the
            // rest of the diagnostics are skipped.
            if (entries.size() == MAX_ENTRIES) {
                break;
            }
            String path = "";
            int line = 0;
            int column = 0;
            int length = 0;
            // Diagnostics without a span keep the empty path and zero position set above.
            if (!diagnostic.span().isNone()) {
                SourceFile file = sources.fileOf(diagnostic.span());
                path = file.path();
                int start = diagnostic.span().start();
                int startLine = file.lineMap().lineOf(start);
                // Line and column are stored one less than the values from the line map, giving
                // zero-based positions.
                line = startLine - 1;
                column = file.lineMap().columnOf(start) - 1;
                // Length is clipped to the end of the starting line, so a multi-line span marks
                // only its first line; with start 10, end 30 and a line ending at 18 the length is
                // 8, and an end before start gives 0.
                length = Math.max(0, Math.min(diagnostic.span().end(),
                        file.lineMap().lineEnd(startLine)) - start);
            }
            entries.add(new Entry(path, line, column, length, diagnostic.code().id(), diagnostic.isError(),
                    renderer.render(diagnostic)));
        }
        if (result instanceof CompilationResult.Success success) {
            // Sums the line counts of every file recorded in the success result into one total.
            int lines = success.sourceLines().values().stream().mapToInt(Integer::intValue).sum();
            Set<String> features = ConstructIds.of(success);
            return new Report(true, entries, lines, features);
        }
        // Diagnostics are still returned on failure, so a caller can show errors even without a
        // success result.
        return new Report(false, entries);
    }

    /** Links and caches the call sites behind the record methods of {@link Entry} and {@link Report}. */
    private static final class Linkage {

        /**
         * Eight cells, one for each call site or bootstrap handle the two record classes need; a
         * cell holds null until its first link attempt finishes.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /** Caches a result together with the failure it carries, so a retry replays the cause. */
        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored outcome wins: when threads race, every caller gets the value
            // read back from the cell, so a losing thread's own result, success or failure, is
            // dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // The same cached error instance is thrown on every call, so a link that failed once
            // fails the same way for the life of the class.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /** Runs the bootstrap and checks that it made a call site of the expected type. */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Index 2 is the method type passed after the lookup and the name, so the produced
                // target must have exactly the type the caller will invoke.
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

        /** Runs a constant bootstrap after checking that it takes a lookup first. */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A linkage error already carried as the cause is returned as it is, without a new
            // wrapper.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Falls back to IncompatibleClassChangeError and narrows it by exception type; for
            // example a NoSuchMethodException becomes a NoSuchMethodError with the same message.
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
            // The original exception is kept as the cause unless it has one of its own, which is
            // used instead.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets a checked Throwable leave a method that declares none; the
            // declared RuntimeException return type lets callers write throw pass(...) so the
            // compiler sees the branch end.
            throw (T) thrown;
        }
    }
}
