package telretra.lang.diag;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RuntimeCompat;
import telretra.lang.source.LineColumn;
import telretra.lang.source.LineMap;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

/**
 * Renders {@linkplain Diagnostic diagnostics} to plain text: a headline with the diagnostic code and
 * title, the source line with a gutter and a caret under the offending range, then any notes and
 * labelled explanation/hint/codex sections.
 *
 * <p>Display strings are produced by a {@link MessageResolver} from localized-message keys - the
 * title, the {@linkplain DiagnosticNote#messageKey(DiagnosticCode) notes}, and the {@code diag.label.*}
 * section labels. This renderer only resolves keys through the resolver it is given.</p>
 */
public final class DiagnosticRenderer {

    private static final String LABEL_EXPLANATION = "diag.label.explanation";
    private static final String LABEL_HINT = "diag.label.hint";
    private static final String LABEL_CODEX = "diag.label.codex";
    private static final String LABEL_NOTE = "diag.label.note";

    private static final int LABEL_GAP = 2;
    private final SourceManager sources;
    private final MessageResolver messages;
    private final int width;

    /**
     * Creates a renderer with the default {@linkplain #width 80-column} width.
     *
     * @param sources the {@link SourceManager} owning the files the diagnostics point into
     * @param messages the resolver for localized-message keys
     */
    public DiagnosticRenderer(SourceManager sources, MessageResolver messages) {
        this(sources, messages, 80);
    }

    /**
     * Creates a renderer with the given line width.
     *
     * @param sources the {@link SourceManager} owning the files the diagnostics point into
     * @param messages the resolver for localized-message keys
     * @param width the column to which the headline location is right-aligned; at least 40
     */
    public DiagnosticRenderer(SourceManager sources, MessageResolver messages, int width) {
        if (width < 40)
            throw new IllegalArgumentException(widthMessage(width));

        this.sources = sources;
        this.messages = messages;
        this.width = width;
    }

    /**
     * Renders a single diagnostic.
     *
     * @param diagnostic the diagnostic to render
     * @return the rendered diagnostic, ending with a newline
     */
    public String render(Diagnostic diagnostic) {
        StringBuilder out = new StringBuilder();
        String prefix = diagnostic.code().messageKeyPrefix();

        String title = resolve(titleKey(prefix), diagnostic.arguments()).orElse(fallbackTitle(prefix));

        // The headline: diagnostic code and localized title
        String head = headLine(diagnostic.code().id(), title);
        out.append(head);

        // Right-align the location
        if (!diagnostic.span().isNone()) {
            String location = locationOf(diagnostic.span());

            int gap = Math.max(1, this.width - head.length() - location.length());
            out.append(RuntimeCompat.stringRepeat(" ", gap)).append(location);
        }

        out.append('\n');

        int gutter = gutterWidth(diagnostic);
        appendSnippet(out, diagnostic.span(), '^', gutter);

        // Notes - each a '= note: message' line, then its own snippet should it carry a span
        for (DiagnosticNote note : diagnostic.notes()) {
            String noteLabel = resolve(LABEL_NOTE, Map.of()).orElse("note");
            String noteMessage = resolve(note.messageKey(diagnostic.code()), note.arguments()).orElse(note.messageKey(diagnostic.code()));

            out.append(RuntimeCompat.stringRepeat(" ", gutter + 1)).append("= ").append(noteLabel).append(": ").append(noteMessage);

            // A note may not carry a location - it then renders as bare text, on the `= <label>:` line
            if (!note.span().isNone())
                out.append(" (").append(locationOf(note.span())).append(')');

            out.append('\n');
            appendSnippet(out, note.span(), '~', gutter);
        }

        // The labelled sections - explanation, hint, codex - aligned beneath one another
        List<String[]> labelled = new ArrayList<>();

        resolve(explanationKey(prefix), diagnostic.arguments()).ifPresent(text -> labelled.add(new String[]{label(LABEL_EXPLANATION, "Explanation"), text}));
        resolve(hintKey(prefix), diagnostic.arguments()).ifPresent(text -> labelled.add(new String[]{label(LABEL_HINT, "Hint"), text}));
        resolve(codexKey(prefix), diagnostic.arguments()).ifPresent(text -> labelled.add(new String[]{label(LABEL_CODEX, "Codex"), text}));

        // The bodies line up in a single column: the label, topped up to the widest, then the gap
        int labelWidth = labelled.stream().mapToInt(pair -> pair[0].length()).max().orElse(0) + LABEL_GAP;

        for (String[] pair : labelled) {
            out.append(pair[0]).append(RuntimeCompat.stringRepeat(" ", labelWidth - pair[0].length())).append(pair[1]).append('\n');
        }

        return out.toString();
    }

    /**
     * Renders all given diagnostics, in order, separated by a blank line.
     *
     * @param diagnostics the diagnostics to render
     * @return the rendered list, each ending with a newline
     */
    public String renderAll(List<Diagnostic> diagnostics) {
        StringBuilder out = new StringBuilder();

        for (Diagnostic diagnostic : diagnostics) {
            if (!out.isEmpty())
                out.append('\n');

            out.append(render(diagnostic));
        }

        return out.toString();
    }

    /**
     * Resolves a key to its patterned text, with the arguments substituted.
     *
     * @param key the localized-message key
     * @param arguments the named arguments
     * @return the rendered message, or empty where the key is absent
     */
    private Optional<String> resolve(String key, Map<String, Object> arguments) {
        return this.messages.resolve(key, arguments);
    }

    /**
     * Resolves a section label ({@code diag.label.*}), falling back to the English label.
     *
     * @param key the label key
     * @param fallback the English label
     * @return the label, never empty
     */
    private String label(String key, String fallback) {
        return resolve(key, Map.of()).orElse(fallback);
    }

    /**
     * Renders a span's file and start position.
     *
     * @param span the span
     * @return the location text
     */
    private String locationOf(Span span) {
        SourceFile file = this.sources.fileOf(span);
        LineColumn position = file.lineMap().positionOf(span.start());

        return locationText(file.path(), String.valueOf(position));
    }

    /**
     * Finds how many columns the line-number gutter needs across the diagnostic and all its notes.
     *
     * @param diagnostic the diagnostic
     * @return the gutter width, at least two
     */
    private int gutterWidth(Diagnostic diagnostic) {
        int maxLine = lineOf(diagnostic.span());

        for (DiagnosticNote note : diagnostic.notes())
            maxLine = Math.max(maxLine, lineOf(note.span()));

        return Math.max(2, Long.toString(maxLine).length());
    }

    /**
     * The line of a span's start.
     *
     * @param span the span
     * @return the line number, or zero for a none-span
     */
    private int lineOf(Span span) {
        return span.isNone() ? 0 : this.sources.fileOf(span).lineMap().lineOf(span.start());
    }

    /**
     * Appends the source line a span starts on, with the span underlined beneath it.
     *
     * @param out the output buffer
     * @param span the highlighted span; an empty (zero-length) span still gets one marker
     * @param marker the underline character, caret for a diagnostic, tilde for a note
     * @param gutter the gutter width, shared with the line number
     */
    private void appendSnippet(StringBuilder out, Span span, char marker, int gutter) {
        // A none-span has no extent, so there is no source line to show
        if (span.isNone())
            return;

        SourceFile file = this.sources.fileOf(span);
        LineMap map = file.lineMap();

        int line = map.lineOf(span.start());
        int lineStart = map.lineStart(line);
        int lineEnd = map.lineEnd(line);

        // Tabs would skew the caret, replace them up-front
        String text = file.text().substring(lineStart, lineEnd).replace('\t', ' ');

        // A span may run past the end of its first line, then underline only to the end of it
        int startCol = span.start() - lineStart;
        int endCol = Math.min(span.end(), lineEnd) - lineStart;

        // At least one marker, even for an empty span
        endCol = Math.max(endCol, startCol + 1);

        String number = Integer.toString(line);
        out.append(RuntimeCompat.stringRepeat(" ", gutter - number.length() + 1)).append(number).append(" | ").append(text).append('\n');
        out.append(RuntimeCompat.stringRepeat(" ", gutter + 1)).append(" | ").append(RuntimeCompat.stringRepeat(" ", startCol)).append(RuntimeCompat.stringRepeat(String.valueOf(marker), endCol - startCol)).append('\n');
    }

    // String concatenations, linked lazily through RuntimeCompat's bootstrap; each call site is cached in its own cell
    private static String widthMessage(int width) {
        try {
            return (String) concatSite(0, MethodType.methodType(String.class, int.class), "Width must be at least 40, got \u0001").getTarget().invokeExact(width);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fallbackTitle(String prefix) {
        try {
            return (String) concatSite(2, MethodType.methodType(String.class, String.class), "\u0001.title").getTarget().invokeExact(prefix);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String titleKey(String prefix) {
        try {
            return (String) concatSite(3, MethodType.methodType(String.class, String.class), "\u0001.title").getTarget().invokeExact(prefix);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String headLine(String id, String title) {
        try {
            return (String) concatSite(4, MethodType.methodType(String.class, String.class, String.class), "[\u0001] \u0001")
                    .getTarget().invokeExact(id, title);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String explanationKey(String prefix) {
        try {
            return (String) concatSite(5, MethodType.methodType(String.class, String.class), "\u0001.explanation").getTarget().invokeExact(prefix);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String hintKey(String prefix) {
        try {
            return (String) concatSite(6, MethodType.methodType(String.class, String.class), "\u0001.hint").getTarget().invokeExact(prefix);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String codexKey(String prefix) {
        try {
            return (String) concatSite(7, MethodType.methodType(String.class, String.class), "\u0001.codex").getTarget().invokeExact(prefix);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String locationText(String path, String position) {
        try {
            return (String) concatSite(8, MethodType.methodType(String.class, String.class, String.class), "\u0001:\u0001")
                    .getTarget().invokeExact(path, position);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static CallSite concatSite(int cell, MethodType type, String recipe) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", type,
                        recipe), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (CallSite) linked.get();
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants",
                        MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                                MethodType.class, String.class, Object[].class)),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /** A linked value or the linkage error it failed with, cached per cell. */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
