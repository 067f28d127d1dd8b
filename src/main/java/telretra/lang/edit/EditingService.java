/*
 * Answers editor requests (diagnostics, completion, hover, signature help, definitions, outline,
 * folding ranges and references) for one workspace. Every request first calls analysis(path),
 * which reuses the cached FileAnalysis while isFresh holds and otherwise re-runs
 * FileAnalysis.analyze with the settings fixed by the Builder. A null analysis makes the request
 * return an empty answer. Requests that take a Position convert it to an offset in the analysis's
 * main file and hand the analysis to a CompletionEngine, SymbolQueries or SignatureHelper built
 * for that one call. The two path-keyed maps and the counter are the only state that changes after
 * construction.
 */
package telretra.lang.edit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;
import telretra.lang.types.DataLayout;

/**
 * Answers editor queries against one {@link Workspace}.
 *
 * <p>Analyses are cached per file and re-derived only when {@link FileAnalysis#isFresh} says the
 * cached one is out of date.
 */
public final class EditingService {

    private final Workspace workspace;
    private final LanguageProfile profile;
    private final Predicate<String> playerFiles;
    private final DataLayout layout;
    private final LibraryIndex library;
    private final IncludeResolverFactory systemHeaders;
    private final PreprocessorOptions preprocessorOptions;
    /** The latest analysis per document path. */
    private final Map<String, FileAnalysis> current = new LinkedHashMap<>();

    /** The last syntactically clean analysis per document path. */
    private final Map<String, FileAnalysis> lastClean = new LinkedHashMap<>();
    private long analysisCount;

    EditingService(Builder builder) {
        this.workspace = builder.workspace;
        this.profile = builder.profile;
        // A null predicate from the builder means player files are exactly the paths the workspace
        // contains.
        this.playerFiles = builder.playerFiles != null
                ? builder.playerFiles : workspace::contains;
        this.layout = builder.layout;
        this.library = builder.library;
        this.systemHeaders = builder.systemHeaders;
        this.preprocessorOptions = builder.preprocessorOptions;
    }

    public static Builder builder(Workspace workspace) {
        return new Builder(workspace);
    }

    public Workspace workspace() {
        return workspace;
    }

    public LanguageProfile profile() {
        return profile;
    }

    public LibraryIndex library() {
        return library;
    }

    public DataLayout layout() {
        return layout;
    }

    PreprocessorOptions preprocessorOptions() {
        return preprocessorOptions;
    }

    /** How many analyses have run. */
    public long analysisCount() {
        return analysisCount;
    }

    /** Diagnostics for {@code path}. */
    public List<EditorDiagnostic> diagnostics(String path) {
        var analysis = analysis(path);
        if (analysis == null) return RuntimeCompat.listOf();
        // Each core diagnostic becomes one EditorDiagnostic and each of its notes one
        // RelatedInformation, with ranges resolved in whichever source file the span's id names,
        // or the main file for spans without a position.
        List<EditorDiagnostic> out = new ArrayList<>(analysis.diagnostics.size());
        for (var diagnostic : analysis.diagnostics) {
            List<RelatedInformation> related = new ArrayList<>(diagnostic.notes().size());
            for (var note : diagnostic.notes()) {
                var noteFile = fileOf(analysis, note.span());
                related.add(new RelatedInformation(noteFile.path(), Positions.toRange(noteFile, note.span()),
                        note.name(), note.arguments()));
            }
            var file = fileOf(analysis, diagnostic.span());
            out.add(new EditorDiagnostic(file.path(), Positions.toRange(file, diagnostic.span()),
                    diagnostic.code(), diagnostic.severity(), diagnostic.arguments(), related, diagnostic));
        }
        // The diagnostic order of the analysis is kept, and a file with no diagnostics yields an
        // empty list rather than null.
        return RuntimeCompat.listCopyOf(out);
    }

    /** Completions at {@code position}; the last clean analysis of the file is handed along too. */
    public CompletionList completion(String path, Position position) {
        var analysis = analysis(path);
        if (analysis == null) return CompletionList.empty(position);
        // lastClean.get returns null if the file has never analysed cleanly, and the same object
        // as analysis when the current analysis is clean; the engine receives either as is.
        var engine = new CompletionEngine(this, analysis, lastClean.get(analysis.path));
        return engine.complete(Positions.toOffset(analysis.main, position));
    }

    public Optional<Hover> hover(String path, Position position) {
        var analysis = analysis(path);
        if (analysis == null) return Optional.empty();
        // Each query builds a fresh SymbolQueries over the current analysis, so nothing from one
        // request carries over to the next except the cached analyses.
        return new SymbolQueries(this, analysis).hover(Positions.toOffset(analysis.main, position));
    }

    public Optional<SignatureHelp> signatureHelp(String path, Position position) {
        var analysis = analysis(path);
        if (analysis == null) return Optional.empty();
        return new SignatureHelper(this, analysis).help(Positions.toOffset(analysis.main, position));
    }

    public Optional<Location> definition(String path, Position position) {
        var analysis = analysis(path);
        if (analysis == null) return Optional.empty();
        return new SymbolQueries(this, analysis).definition(Positions.toOffset(analysis.main, position));
    }

    public List<DocumentSymbol> documentSymbols(String path) {
        var analysis = analysis(path);
        if (analysis == null) return RuntimeCompat.listOf();
        return new SymbolQueries(this, analysis).documentSymbols();
    }

    public List<Range> foldingRanges(String path) {
        var analysis = analysis(path);
        if (analysis == null) return RuntimeCompat.listOf();
        return new SymbolQueries(this, analysis).foldingRanges();
    }

    public List<Location> references(String path, Position position) {
        var analysis = analysis(path);
        if (analysis == null) return RuntimeCompat.listOf();
        return new SymbolQueries(this, analysis).references(Positions.toOffset(analysis.main, position));
    }

    /**
     * The analysis for {@code path}, re-derived only when the cached one is no longer fresh. Null
     * when the workspace has no such document; its cached analyses are dropped then.
     */
    @Nullable FileAnalysis analysis(String path) {
        // A missing document evicts both cache entries under its normalized path, while entries
        // are stored under document.path(); the two keys must agree for eviction to take effect.
        var document = workspace.document(path).orElse(null);
        if (document == null) {
            current.remove(WorkspacePaths.normalize(path));
            lastClean.remove(WorkspacePaths.normalize(path));
            return null;
        }
        var existing = current.get(document.path());
        // Reuse depends on isFresh alone; nothing here compares text or versions itself.
        if (existing != null && existing.isFresh(workspace)) return existing;
        var analysis = FileAnalysis.analyze(workspace, document, profile, playerFiles,
                layout, systemHeaders, preprocessorOptions);
        // The count rises only on re-derivation: three calls on an unchanged document run one
        // analysis and add one.
        analysisCount++;
        current.put(document.path(), analysis);
        // An analysis with syntax errors replaces current but leaves lastClean at the older clean
        // one, so completion still has clean results after an edit breaks the file.
        if (analysis.syntacticallyClean) lastClean.put(document.path(), analysis);
        return analysis;
    }

    /** Analyses of every workspace file but {@code path}. */
    List<FileAnalysis> otherAnalyses(String path) {
        List<FileAnalysis> out = new ArrayList<>();
        // Paths are compared as listed by workspace.paths(); each analysis call here may
        // re-analyze stale files and raise analysisCount.
        for (String other : workspace.paths()) {
            if (other.equals(path)) continue;
            var analysis = analysis(other);
            if (analysis != null) out.add(analysis);
        }
        return out;
    }

    boolean isPlayerSource(FileAnalysis analysis, int sourceId) {
        // Negative source ids answer false without consulting the predicate.
        return sourceId >= 0 && analysis.playerSources.test(sourceId);
    }

    /** Where a span lives in the workspace, if it lives in a workspace file. */
    @Nullable Location locationOf(FileAnalysis analysis, Span span) {
        // Null for spans without a position and for sources the analysis does not count as
        // workspace files.
        if (span.isNone() || !analysis.isWorkspaceFile(workspace, span.sourceId())) return null;
        var file = analysis.sources.get(span.sourceId());
        return new Location(file.path(), Positions.toRange(file, span));
    }

    private static SourceFile fileOf(FileAnalysis analysis, Span span) {
        // Spans without a position fall back to the main file so every diagnostic and note still
        // gets a range.
        return span.isNone() ? analysis.main : analysis.sources.get(span.sourceId());
    }

    /**
     * Only the workspace is required; each setter overwrites one setting and returns the same
     * builder, and build passes the builder's current values to a new service.
     */
    public static final class Builder {

        final Workspace workspace;
        LanguageProfile profile = LanguageProfile.everything();
        /**
         * Left null unless set; the service then falls back to workspace membership.
         */
        @Nullable Predicate<String> playerFiles;
        DataLayout layout = new DataLayout();
        LibraryIndex library = LibraryIndex.empty();
        IncludeResolverFactory systemHeaders = IncludeResolverFactory.none();
        PreprocessorOptions preprocessorOptions = PreprocessorOptions.defaults();

        Builder(Workspace workspace) {
            this.workspace = workspace;
        }

        public Builder profile(LanguageProfile value) {
            this.profile = value;
            return this;
        }

        public Builder playerFiles(Predicate<String> value) {
            this.playerFiles = value;
            return this;
        }

        public Builder layout(DataLayout value) {
            this.layout = value;
            return this;
        }

        public Builder library(LibraryIndex value) {
            this.library = value;
            return this;
        }

        public Builder systemHeaders(IncludeResolverFactory value) {
            this.systemHeaders = value;
            return this;
        }

        public Builder preprocessorOptions(PreprocessorOptions value) {
            this.preprocessorOptions = value;
            return this;
        }

        public EditingService build() {
            return new EditingService(this);
        }
    }
}
