/*
 * A single-method callback that compiler stages send diagnostics to. The default overload builds
 * the Diagnostic from a code, a span and name-value pairs, then passes it to the abstract report.
 */
package telretra.lang.diag;

import telretra.lang.source.Span;

/**
 * Receives the {@link Diagnostic}s a compiler stage reports.
 */
@FunctionalInterface
public interface DiagnosticSink {

    /**
     * Reports one diagnostic.
     *
     * @param diagnostic the diagnostic
     */
    void report(Diagnostic diagnostic);

    /**
     * Reports a diagnostic with the code's default severity, built as by
     * {@link Diagnostic#of(DiagnosticCode, Span, Object...)}.
     *
     * @param code the diagnostic code
     * @param span the primary source span
     * @param nameValues flat list of argument name and value pairs
     */
    default void report(DiagnosticCode code, Span span, Object... nameValues) {
        report(Diagnostic.of(code, span, nameValues));
    }

    /** A sink that drops everything reported to it. */
    static DiagnosticSink discarding() {
        // A lambda that ignores its argument, for a stage that needs a sink when its reports are
        // not wanted.
        return diagnostic -> {};
    }
}
