/*
 * Builds one completion list. complete() reads the cursor context and sends it to the include,
 * member or name branch. Each branch feeds candidates through add() into the found map, or through
 * lock() into the locked set. Both collections are instance state shared by every branch and never
 * cleared between calls. Candidates are sorted by label, and a trailing summary counts locked
 * names that no listed item already covers.
 */
package telretra.lang.edit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionStatement;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Token;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.MacroDefinition;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.sema.EnumConstantSymbol;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.LabelSymbol;
import telretra.lang.sema.Scope;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.TypedefSymbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.types.CType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.TypePrinter;

/**
 * Completion at one offset of an analysed file: header names inside an {@code #include}, members
 * after {@code .} or {@code ->}, and otherwise the names in scope, the documented library
 * functions, the macros, the keywords and, at a statement start, the skeleton snippets.
 *
 * <p>Candidates are those that start with the word typed so far. What the profile locks is not
 * listed; the locked matches are counted in one summary item at the end. When the file does not
 * parse, names are also taken from its last clean analysis.
 */
final class CompletionEngine {

    /** The function a member-access operand is parsed inside, to type it. */
    private static final String PROBE = "__telretra_probe";

    private final EditingService service;
    private final FileAnalysis analysis;
    private final @Nullable FileAnalysis lastClean;
    private final LanguageProfile profile;

    /** The candidates found so far, by label; the first one found for a label wins. */
    private final Map<String, CompletionItem> found = new LinkedHashMap<>();
    /** The names of the locked matches. */
    private final Set<String> lockedNames = new HashSet<>();

    CompletionEngine(EditingService service, FileAnalysis analysis, @Nullable FileAnalysis lastClean) {
        this.service = service;
        this.analysis = analysis;
        this.lastClean = lastClean;
        this.profile = service.profile();
    }

    /** The completions at an offset of the analysed file. */
    CompletionList complete(int offset) {
        // The range runs from where the typed word starts to the caret, so a chosen item replaces
        // the partial word.
        CursorContext context = CursorContext.at(analysis, offset);
        Range range = Positions.toRange(analysis.main.lineMap(), context.prefixStart, offset);
        // Inside a comment or literal nothing is offered, but the range is still returned.
        if (context.inCommentOrLiteral) {
            return new CompletionList(range, List.of());
        }
        String prefix = context.prefix;
        // The three branches exclude each other: an include line offers only headers, and after .
        // or -> only members are offered, never keywords.
        if (context.include != null) {
            headers(prefix, context.include.angled());
        } else if (context.memberAccess != null) {
            members(context.memberAccess, prefix);
        } else {
            names(offset, prefix);
            if (context.atStatementStart()) {
                snippets(prefix);
            }
            keywords(prefix);
        }
        List<CompletionItem> items = new ArrayList<>(found.values());
        // The sort is stable, so when a snippet and a keyword share a label the snippet stays
        // first, because snippets are collected before keywords.
        items.sort(Comparator.comparing(CompletionItem::label));
        // A name listed once may be locked elsewhere, as a header's function declared twice.
        lockedNames.removeAll(found.keySet());
        if (!lockedNames.isEmpty()) {
            items.add(CompletionItem.lockedSummary(lockedNames.size()));
        }
        return new CompletionList(range, items);
    }

    /** The replacement list of a macro, its tokens spaced as written. */
    static String expansion(MacroDefinition macro) {
        StringBuilder out = new StringBuilder();
        for (Token token : macro.replacement()) {
            // A space goes only before a token that had whitespace before it and is not the first,
            // so a replacement written a + b gives a + b while (x)*(x) stays unspaced.
            if (!out.isEmpty() && token.has(Token.LEADING_WHITESPACE)) {
                out.append(' ');
            }
            out.append(token.text());
        }
        return out.toString();
    }

    /** A symbol's declaration as C spells it, such as {@code int add(int a, int b)}. */
    static String declaration(Symbol symbol) {
        // A label has no type to print, so it is shown as its name followed by a colon.
        return symbol instanceof LabelSymbol
                ? symbol.name() + ":"
                : TypePrinter.spellDeclaration(symbol.type(), symbol.name());
    }

    // --- include lines ---------------------------------------------------------------

    private void headers(String prefix, boolean angled) {
        // The TreeSet sorts the names and merges a header that is both standard and named by a
        // library function.
        Set<String> names = new TreeSet<>(StandardHeaders.NAMES);
        for (LibraryFunction function : service.library().functions()) {
            names.add(function.header());
        }
        // Workspace files are offered only for a quoted include, and the file being edited never
        // is.
        if (!angled) {
            for (String path : service.workspace().paths()) {
                if (!path.equals(analysis.path)) {
                    names.add(path);
                }
            }
        }
        for (String name : names) {
            if (!name.startsWith(prefix)) {
                continue;
            }
            // The player's own workspace files are never locked; any other header must be allowed
            // by the profile.
            boolean own = service.workspace().contains(name);
            if (!own && !profile.allowsHeader(name)) {
                lock(name);
                continue;
            }
            add(CompletionItem.of(name, CompletionKind.HEADER, "", null));
        }
    }

    // --- member access ---------------------------------------------------------------

    private void members(CursorContext.MemberAccess access, String prefix) {
        CType object = objectType(access);
        // Without a known operand type, or a record that the operator reaches, no members are
        // offered.
        TagDeclaration record = object == null ? null : FragmentTypes.recordOf(object, access.operator());
        if (record == null) {
            return;
        }
        for (TagDeclaration.Member member : FragmentTypes.visibleMembers(record)) {
            String name = member.name();
            // Members with a null name are skipped, as are names not matching the prefix.
            if (name != null && name.startsWith(prefix)) {
                add(CompletionItem.of(name, CompletionKind.MEMBER, TypePrinter.spell(member.type()), null));
            }
        }
    }

    /**
     * The type of the operand before the access: the operand's text is parsed as an expression
     * statement and typed against the scope at the operand, in this analysis and then in the last
     * clean one.
     */
    private @Nullable CType objectType(CursorContext.MemberAccess access) {
        String text = analysis.main.text().substring(access.objectStart(), access.objectEnd());
        Expression expression = parseExpression(text);
        if (expression == null) {
            return null;
        }
        CType type = FragmentTypes.typeOf(expression, Trees.scopeAt(analysis, access.objectStart()));
        FileAnalysis clean = lastClean;
        if (type == null && clean != null && clean != analysis) {
            // The offset is clamped because the last clean text may be shorter than the current
            // one.
            type = FragmentTypes.typeOf(expression, Trees.scopeAt(clean, Math.min(access.objectStart(),
                    clean.main.length())));
        }
        return type;
    }

    /** The expression of {@code text}, parsed alone, or null when it is not one expression. */
    private static @Nullable Expression parseExpression(String text) {
        SourceManager sources = new SourceManager();
        // The operand becomes a statement of a probe function, with the semicolon on its own line
        // so the text need not end in one; p->next becomes the body p->next followed by a line
        // holding ;.
        SourceFile file = sources.add(PROBE + ".c", "void " + PROBE + "(void) {\n" + text + "\n;}\n");
        DiagnosticSink sink = DiagnosticSink.discarding();
        // No include resolver and a discarding sink: nothing the fragment includes is found, and
        // its diagnostics are dropped.
        Preprocessor preprocessor = new Preprocessor(sources, IncludeResolverFactory.none().create(sources),
                PreprocessorOptions.defaults(), sink);
        TranslationUnit unit;
        try {
            unit = Parsers.parse(file, preprocessor, sink);
        } catch (RuntimeException unparsable) {
            // A parse that throws means the text cannot be typed here, so the caller gets no type.
            return null;
        }
        for (AstNode declaration : unit.declarations()) {
            if (declaration instanceof FunctionDefinition function) {
                for (AstNode item : function.body().items()) {
                    // The first expression statement that has an expression is taken; a bare ; has
                    // none.
                    if (item instanceof ExpressionStatement statement && statement.expression() != null) {
                        return statement.expression();
                    }
                }
            }
        }
        return null;
    }

    // --- names -----------------------------------------------------------------------

    private void names(int offset, String prefix) {
        // The current analysis is read first, so its symbols take a label before same-named ones
        // from the last clean analysis.
        symbols(Trees.scopeAt(analysis, offset), analysis, prefix);
        FileAnalysis clean = lastClean;
        if (clean != null && clean != analysis) {
            // A file that does not parse still completes the names it had when it last did.
            symbols(Trees.scopeAt(clean, Math.min(offset, clean.main.length())), clean, prefix);
        }
        // Documented library functions are offered by prefix even when no header declaring them is
        // included.
        for (LibraryFunction function : service.library().functions()) {
            if (function.name().startsWith(prefix)) {
                library(function);
            }
        }
        for (MacroDefinition macro : analysis.macros.definitions()) {
            // Builtin macros and names starting with __ are left out; macros are not checked
            // against the profile.
            if (!macro.builtin() && !macro.name().startsWith("__") && macro.name().startsWith(prefix)) {
                add(CompletionItem.of(macro.name(), CompletionKind.MACRO, macroDetail(macro), null));
            }
        }
    }

    /** The symbols of a scope and its parents, the innermost first. */
    private void symbols(Scope innermost, FileAnalysis from, String prefix) {
        // Walking outward from the innermost scope lets an inner declaration claim a label before
        // an outer one that it shadows.
        for (Scope scope = innermost; scope != null; scope = scope.parent().orElse(null)) {
            for (Symbol symbol : scope.symbols()) {
                String name = symbol.name();
                if (!name.startsWith(prefix) || name.startsWith("__") || symbol instanceof LabelSymbol) {
                    continue;
                }
                switch (symbol) {
                    case FunctionSymbol function -> function(function, from);
                    case VariableSymbol variable -> add(CompletionItem.of(name,
                            variable.isParameter() ? CompletionKind.PARAMETER : CompletionKind.VARIABLE,
                            TypePrinter.spell(variable.type()), null));
                    case TypedefSymbol typedef -> add(CompletionItem.of(name, CompletionKind.TYPEDEF,
                            TypePrinter.spell(typedef.type()), null));
                    case EnumConstantSymbol constant -> add(CompletionItem.of(name,
                            CompletionKind.ENUM_CONSTANT, Long.toString(constant.value()), null));
                    // Any other symbol kind adds nothing.
                    default -> {
                    }
                }
            }
        }
    }

    /** A function in scope: the player's own, or a library function its headers declare. */
    private void function(FunctionSymbol function, FileAnalysis from) {
        // A function from the player's sources is listed as written. A documented one goes through
        // library(). An undocumented one from elsewhere is listed or locked by its name.
        boolean player = service.isPlayerSource(from, function.span().sourceId());
        LibraryFunction documented = service.library().find(function.name()).orElse(null);
        if (player) {
            add(CompletionItem.of(function.name(), CompletionKind.FUNCTION, declaration(function), null));
        } else if (documented != null) {
            library(documented);
        } else if (profile.allowsFunction(function.name())) {
            add(CompletionItem.of(function.name(), CompletionKind.LIBRARY_FUNCTION, declaration(function), null));
        } else {
            lock(function.name());
        }
    }

    /** A documented library function, unless the profile locks it or its header. */
    private void library(LibraryFunction function) {
        // Either a locked function or a locked header hides the function and counts it as locked.
        if (!profile.allowsFunction(function.name()) || !profile.allowsHeader(function.header())) {
            lock(function.name());
            return;
        }
        add(CompletionItem.of(function.name(), CompletionKind.LIBRARY_FUNCTION, function.signature(),
                function.docKey()));
    }

    private static String macroDetail(MacroDefinition macro) {
        String expansion = expansion(macro);
        if (!macro.isFunctionLike()) {
            return expansion;
        }
        // Function-like macros show their parameters first: MAX with parameters a and b and
        // expansion ((a)>(b)?(a):(b)) shows (a, b) ((a)>(b)?(a):(b)), and a variadic macro ends
        // its list with ....
        List<String> parameters = new ArrayList<>(macro.parameters());
        if (macro.variadic()) {
            parameters.add("...");
        }
        String head = "(" + String.join(", ", parameters) + ")";
        return expansion.isEmpty() ? head : head + " " + expansion;
    }

    // --- keywords and snippets -------------------------------------------------------

    private void keywords(String prefix) {
        for (Keyword keyword : KeywordFeatures.offerable()) {
            String spelling = keyword.spelling();
            if (!spelling.startsWith(prefix)) {
                continue;
            }
            // A keyword tied to no feature is always allowed.
            if (KeywordFeatures.featureOf(keyword).map(profile::allows).orElse(true)) {
                add(CompletionItem.of(spelling, CompletionKind.KEYWORD, "", null));
            } else {
                lock(spelling);
            }
        }
    }

    private void snippets(String prefix) {
        for (Snippets.Snippet snippet : Snippets.ALL) {
            // Snippets are offered only once at least one character is typed.
            if (!snippet.label().startsWith(prefix) || prefix.isEmpty()) {
                continue;
            }
            // A snippet that the profile disallows is dropped without being counted as locked.
            if (profile.allows(snippet.feature())) {
                // A snippet shares its label with a keyword, so it is kept under its own key.
                found.putIfAbsent(snippet.label() + " snippet", new CompletionItem(snippet.label(),
                        CompletionKind.SNIPPET, snippet.detail(), snippet.body(), InsertTextFormat.SNIPPET,
                        null, 0));
            }
        }
    }

    // --- the list --------------------------------------------------------------------

    private void add(CompletionItem item) {
        // Because of putIfAbsent, the first branch or scope to offer a label decides that item's
        // kind and detail.
        found.putIfAbsent(item.label(), item);
    }

    /** Notes a match the profile locks; each name counts once. */
    private void lock(String label) {
        // A set, so a name locked twice counts once in the summary.
        lockedNames.add(label);
    }
}
