/*
 * Accumulates diagnostics in an ArrayList as report() is called, and hands out lists either in
 * report order or sorted by span. Nothing here is synchronised.
 */
package telretra.lang.diag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import telretra.compat.RuntimeCompat;

/**
 * A {@link DiagnosticSink} that keeps every diagnostic reported to it, in report order.
 */
public final class DiagnosticCollector implements DiagnosticSink {

    /** Orders by file, then start, then end; a diagnostic without a span comes first. */
    private static final Comparator<Diagnostic> BY_SPAN = Comparator
            .comparingInt((Diagnostic diagnostic) -> diagnostic.span().sourceId())
            .thenComparingInt(diagnostic -> diagnostic.span().start())
            .thenComparingInt(diagnostic -> diagnostic.span().end());

    private final List<Diagnostic> diagnostics = new ArrayList<>();

    @Override
    public void report(Diagnostic diagnostic) {
        diagnostics.add(diagnostic);
    }

    /** The diagnostics reported so far, in report order. */
    public List<Diagnostic> diagnostics() {
        return RuntimeCompat.listCopyOf(diagnostics);
    }

    /** Whether any diagnostic reported so far stops compilation. */
    public boolean hasErrors() {
        // Scans from the start and stops at the first error; an empty collector has none and
        // returns false.
        for (Diagnostic diagnostic : diagnostics) {
            if (diagnostic.isError()) {
                return true;
            }
        }
        return false;
    }

    /** The diagnostics reported so far, ordered by span; equal spans keep their report order. */
    public List<Diagnostic> sortedBySpan() {
        // Sorting a new list leaves the stored report order untouched. List.sort is stable, which
        // keeps equal spans in report order.
        List<Diagnostic> sorted = new ArrayList<>(diagnostics);
        sorted.sort(BY_SPAN);
        return RuntimeCompat.listCopyOf(sorted);
    }
}
