/*
 * A static entry point that builds fresh tables, runs one analysis over them and wraps them in the
 * model.
 */
package telretra.lang.sema;

import telretra.lang.ast.TranslationUnit;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.types.DataLayout;

/// Entry point of semantic analysis: runs the declaration, statement, expression and
/// initializer analyzers over one translation unit and freezes what they found into a
/// [SemanticModel]. Diagnostics go to the sink; the model is produced even when some were errors.
public final class SemanticAnalyzer {
    private SemanticAnalyzer() {
    }

    /// Analyzes `unit` against `layout`, reporting into `sink`.
    public static SemanticModel analyze(final TranslationUnit unit, final DataLayout layout, final DiagnosticSink sink) {
        final ModelTables tables = new ModelTables(unit, layout);
        final Analysis analysis = new Analysis(sink, tables);
        // Analysis starts at the declaration analyzer, which reaches the rest of the unit from
        // there. The tables fill as a side effect.
        analysis.declarations.analyzeUnit(unit);
        // The model is built only after analysis returns, so it sees the filled tables.
        return new SemanticModel(tables);
    }
}
