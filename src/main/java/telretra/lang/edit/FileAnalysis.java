package telretra.lang.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCollector;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.parse.Parser;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.CompositeIncludeResolver;
import telretra.lang.preprocess.IncludeDirective;
import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.preprocess.MacroTable;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.profile.FeatureGate;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.sema.FormatCheck;
import telretra.lang.sema.SemanticAnalyzer;
import telretra.lang.sema.SemanticModel;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.types.DataLayout;

/**
 * Every derived artefact for one source file, built together in one pass.
 *
 * <p>A {@link SourceManager} owns every file an analysis depends on: the edited file itself, the workspace
 * headers it includes and the system headers resolved for it, all in one shared source space.
 *
 * <p>Freshness tracks the document version of the file itself and of each included workspace header, plus
 * the workspace structure generation whenever a directive went unmatched or a workspace header was loaded.
 */
final class FileAnalysis {

    final String path;
    final int version;
    final long structureGeneration;
    /** Workspace headers the analysis loaded, mapped to the document version each was read at. */
    final Map<String, Integer> includedVersions;
    final boolean missedIncludes;
    final SourceManager sources;
    final SourceFile main;
    final TranslationUnit unit;
    final SemanticModel model;
    final MacroTable macros;
    final List<IncludeDirective> includes;
    final List<Diagnostic> diagnostics;
    /** True for source ids whose file path is a player file. */
    final IntPredicate playerSources;
    final List<Token> rawTokens;
    final Comments comments;
    final boolean syntacticallyClean;

    private FileAnalysis(
            String path, int version, long structureGeneration, Map<String, Integer> includedVersions,
            boolean missedIncludes, SourceManager sources, SourceFile main, TranslationUnit unit,
            SemanticModel model, MacroTable macros, List<IncludeDirective> includes,
            List<Diagnostic> diagnostics, IntPredicate playerSources,
            List<Token> rawTokens, Comments comments, boolean syntacticallyClean) {
        this.path = path;
        this.version = version;
        this.structureGeneration = structureGeneration;
        this.includedVersions = includedVersions;
        this.missedIncludes = missedIncludes;
        this.sources = sources;
        this.main = main;
        this.unit = unit;
        this.model = model;
        this.macros = macros;
        this.includes = includes;
        this.diagnostics = diagnostics;
        this.playerSources = playerSources;
        this.rawTokens = rawTokens;
        this.comments = comments;
        this.syntacticallyClean = syntacticallyClean;
    }

    /** Runs the whole pipeline for {@code document}, resolving includes from the workspace and the system headers. */
    static FileAnalysis analyze(
            Workspace workspace,
            Workspace.Document document,
            LanguageProfile profile,
            Predicate<String> playerFiles,
            DataLayout layout,
            IncludeResolverFactory systemHeaders,
            PreprocessorOptions options) {
        // One source space holds the edited file and every header either resolver loads, so source
        // ids from any stage index into it.
        SourceManager sources = new SourceManager();
        SourceFile main = sources.add(document.path(), document.text());
        WorkspaceIncludeResolver workspaceResolver = workspace.includeResolver(sources);
        IncludeResolver resolver = systemHeaders.create(sources);
        CompositeIncludeResolver compositeResolver = new CompositeIncludeResolver(
                RuntimeCompat.listOf(workspaceResolver, resolver));

        DiagnosticCollector sink = new DiagnosticCollector();
        Preprocessor preprocessor = new Preprocessor(sources, compositeResolver, options, sink);
        List<Token> tokens = Parsers.tokenize(main, preprocessor, sink);
        TranslationUnit unit = new Parser(tokens, sink).parseTranslationUnit();
        // Taken before semantic analysis and the feature gates report, so only preprocessing,
        // lexing and parse errors count against it.
        boolean syntacticallyClean = !sink.hasErrors();

        SemanticModel model = SemanticAnalyzer.analyze(unit, layout, sink);
        // Negative ids never reach sources.get and never count as player sources.
        IntPredicate playerSources = id -> id >= 0
                && playerFiles.test(sources.get(id).path());
        FeatureGate.check(unit, preprocessor.invocations(), playerSources, profile, sink);
        FeatureGate.checkCalls(unit, playerSources, profile, sink);
        FeatureGate.checkAddresses(unit, model, playerSources, profile, sink);
        FeatureGate.checkIncludes(preprocessor.includes(), playerSources, profile, sink);
        FeatureGate.checkDirectives(
                preprocessor.directives(), preprocessor.invocations(), playerSources, profile, sink);
        // Runs only if nothing so far, feature-gate findings included, reported an error.
        if (!sink.hasErrors()) {
            FormatCheck.check(model, sources, sink);
        }

        // The edited file is lexed again without preprocessing, so the tokens match its text as
        // written. That lexer's diagnostics are discarded because the preprocessing pass already
        // reported them into the sink.
        List<Token> raw = new ArrayList<>();
        for (Token token : new PreprocessingLexer(main, DiagnosticSink.discarding()).all()) {
            if (token.kind() != TokenKind.NEWLINE && !token.isEndOfFile()) {
                raw.add(token);
            }
        }

        // The structure generation is captured here and compared later by isFresh.
        return new FileAnalysis(
                document.path(), document.version(), workspace.structureGeneration(),
                workspaceResolver.resolvedVersions(), workspaceResolver.missedAnyRequest(), sources, main,
                unit, model, preprocessor.macroTable(), preprocessor.includes(),
                sorted(sink, main), playerSources,
                RuntimeCompat.listCopyOf(raw), Comments.scan(document.text()), syntacticallyClean);
    }

    /** True when nothing this analysis read has since changed. */
    boolean isFresh(Workspace workspace) {
        // A document that has left the workspace makes the analysis stale.
        Workspace.Document current = workspace.document(path).orElse(null);
        if (current == null || current.version() != version) {
            return false;
        }
        // Any loaded header that was removed or has a new version makes the analysis stale.
        for (Map.Entry<String, Integer> included : includedVersions.entrySet()) {
            Workspace.Document header = workspace.document(included.getKey()).orElse(null);
            if (header == null || header.version() != included.getValue()) {
                return false;
            }
        }
        // With unmatched directives or loaded workspace headers, the structure generation is part of the answer.
        boolean dependsOnStructure = missedIncludes || !includedVersions.isEmpty();
        // Without a missed include and without a loaded workspace header, a structure change
        // cannot alter the result, so the generation is ignored.
        return !dependsOnStructure || workspace.structureGeneration() == structureGeneration;
    }

    /** Whether {@code sourceId} is the file this analysis set out to check. */
    boolean isMain(int sourceId) {
        return sourceId == main.id();
    }

    /** Whether {@code sourceId} belongs to a file the client itself manages in the workspace. */
    boolean isWorkspaceFile(Workspace workspace, int sourceId) {
        // A negative id has no file and is never a workspace file.
        return sourceId >= 0 && workspace.contains(sources.get(sourceId).path());
    }

    /** Orders diagnostics by position, with those of the edited file (or without a span) before all others. */
    private static List<Diagnostic> sorted(DiagnosticCollector sink, SourceFile main) {
        // Both buckets keep the span order of sortedBySpan. Example: main at 20, header at 5, main
        // at 10 gives main 10, main 20, header 5.
        List<Diagnostic> mainFile = new ArrayList<>();
        List<Diagnostic> others = new ArrayList<>();
        for (Diagnostic diagnostic : sink.sortedBySpan()) {
            // Diagnostics without a span count as belonging to the edited file.
            if (diagnostic.span().isNone() || diagnostic.span().sourceId() == main.id()) {
                mainFile.add(diagnostic);
            } else {
                others.add(diagnostic);
            }
        }
        mainFile.addAll(others);
        return RuntimeCompat.listCopyOf(mainFile);
    }
}
