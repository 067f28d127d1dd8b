package telretra.lang.profile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

import telretra.compat.RuntimeCompat;
import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;
import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.lex.Token;
import telretra.lang.libc.Libc;
import telretra.lang.preprocess.DirectiveUse;
import telretra.lang.preprocess.IncludeDirective;
import telretra.lang.preprocess.MacroDefinition;
import telretra.lang.preprocess.MacroInvocation;
import telretra.lang.sema.SemanticModel;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;
import telretra.lang.vm.SyscallDescriptor;

/**
 * The diagnostic pass that enforces a {@link LanguageProfile}: a locked
 * construct in the player's source is an error that names the act and chapter
 * that unlocks it.
 *
 * <p>Two checks run over the syntax tree. {@link #check} finds construct locks
 * through {@link FeatureDetector}. {@link #checkCalls} reports calls to a named
 * function the profile does not allow, unless the function is the player's
 * own. Calls to the {@code __telretra_} runtime layer are runtime-reserved and
 * are never a lock.
 */
public final class FeatureGate
{
    private FeatureGate() {}

    /**
     * Report every construct the profile locks, with no macro-expansion
     * attribution and every source counted as the player's own.
     *
     * @param unit    the parsed unit
     * @param profile the player's current profile
     * @param sink    the diagnostic sink
     */
    public static void check(
        final TranslationUnit unit,
        final LanguageProfile profile,
        final DiagnosticSink sink)
    {
        // Every source id counts as the player's, so nothing is filtered out by origin.
        check(unit, id -> true, profile, sink);
    }

    /**
     * Report every locked construct spelled in a source the player owns, with
     * no macro-expansion exemption.
     *
     * @param unit          the parsed unit
     * @param playerSources judges a source id to be the player's own
     * @param profile       the player's current profile
     * @param sink          the diagnostic sink
     */
    public static void check(
        final TranslationUnit unit,
        final IntPredicate playerSources,
        final LanguageProfile profile,
        final DiagnosticSink sink)
    {
        check(unit, List.of(), playerSources, profile, sink);
    }

    /**
     * Report every locked construct attributable to the player's own code,
     * exempting the shipped macros' expansions on the unit.
     *
     * <p>A construct whose span is the invocation site of a macro not defined
     * in a player source is exempt.
     *
     * @param unit             the parsed unit
     * @param shippedExpansion the unit's macro invocations
     * @param playerSources    judges a source id to be the player's own
     * @param profile          the player's current profile
     * @param sink             the diagnostic sink
     */
    public static void check(
        final TranslationUnit unit,
        final List<MacroInvocation> shippedExpansion,
        final IntPredicate playerSources,
        final LanguageProfile profile,
        final DiagnosticSink sink)
    {
        for (final FeatureUsage usage : playerUsages(unit, shippedExpansion, playerSources))
        {
            if (!profile.allows(usage.feature()))
            {
                // Unlike the directive gate, usages here are not deduplicated; each one reports.
                sink.report(lockedFeature(usage.span(), usage.feature(), profile));
            }
        }
    }

    /**
     * The {@link FeatureDetector} usages a unit actually stands for: those
     * attributable to the player's own code under the same exemptions as
     * {@link #check(TranslationUnit, List, IntPredicate, LanguageProfile,
     * DiagnosticSink)}.
     *
     * @param unit             the parsed unit
     * @param shippedExpansion the unit's macro invocations
     * @param playerSources    judges a source id to be the player's own
     * @return the player's usages, in detection order
     */
    public static List<FeatureUsage> playerUsages(
        final TranslationUnit unit,
        final List<MacroInvocation> shippedExpansion,
        final IntPredicate playerSources)
    {
        final Set<Span> shipped = shippedExpansions(shippedExpansion, playerSources);
        final List<FeatureUsage> out = new ArrayList<>();
        for (final FeatureUsage usage : FeatureDetector.detect(unit))
        {
            // Exemption needs an exact span match with an invocation site; a usage merely inside
            // one still reports.
            if (playerSources.test(usage.span().sourceId())
                && !shipped.contains(usage.span()))
            {
                out.add(usage);
            }
        }
        return out;
    }

    /**
     * The invocation sites a shipped macro contributed to the unit, as the
     * exemption set usages are checked against. A macro whose definition site
     * lies in a player source never contributes.
     */
    private static Set<Span> shippedExpansions(
        final List<MacroInvocation> shippedExpansion,
        final IntPredicate playerSources)
    {
        final Set<Span> spans = new HashSet<>();
        for (final MacroInvocation invocation : shippedExpansion)
        {
            final Span definition = invocation.definition();
            // A macro with no definition site counts as shipped, so its expansions are exempt.
            if (definition.isNone() || !playerSources.test(definition.sourceId()))
            {
                spans.add(invocation.invocation());
            }
        }
        return spans;
    }

    /**
     * Report every call to a function the profile does not allow, with every
     * source counted as the player's own.
     *
     * @param unit    the parsed unit
     * @param profile the player's current profile
     * @param sink    the diagnostic sink
     */
    public static void checkCalls(
        final TranslationUnit unit,
        final LanguageProfile profile,
        final DiagnosticSink sink)
    {
        // Every source id counts as the player's, so any call anywhere can lock.
        checkCalls(unit, id -> true, profile, sink);
    }

    /**
     * Report every call to a function the profile does not allow that lies in
     * a player source and does not name the player's own function.
     *
     * @param unit          the parsed unit
     * @param playerSources judges a source id to be the player's own
     * @param profile       the player's current profile
     * @param sink          the diagnostic sink
     */
    public static void checkCalls(
        final TranslationUnit unit,
        final IntPredicate playerSources,
        final LanguageProfile profile,
        final DiagnosticSink sink)
    {
        // With every library function allowed and none excluded, no call can lock, so the tree
        // walk is skipped.
        if (profile.hasUnrestrictedLibrary() && profile.excludedFunctions().isEmpty())
        {
            return;
        }

        final Set<String> declared = new LinkedHashSet<>();
        final Set<String> defined = new LinkedHashSet<>();
        final List<CallExpression> calls = new ArrayList<>();
        // Only player-source nodes feed these sets, so a declaration inside a shipped header does
        // not make a name the player's own.
        collect(unit, playerSources, declared, defined, calls);

        for (final CallExpression call : calls)
        {
            // Stripping parentheses lets (f)(x) and ((f))(x) gate like f(x).
            final Expression callee = unwrap(call.callee());
            // A callee that is not a plain name, such as a call through a pointer expression, is
            // never checked here.
            if (callee instanceof IdentifierExpression name)
            {
                // __telretra_ is the runtime layer and never a player lock.
                if (name.name().startsWith(RUNTIME_PREFIX))
                {
                    continue;
                }
                // A library function is the player's own only when the player
                // defines it; any other name once the player declares it. An
                // excluded library function reports like an unshipped one.
                if (!playersOwn(name.name(), declared, defined)
                    && !profile.allowsFunction(name.name()))
                {
                    sink.report(locked(callee.span(), "function", name.name(),
                        profile.unlockOfFunction(name.name()).orElse(NO_UNLOCK)));
                }
            }
        }
    }

    /** The word diagnostics carry when the game gives no such unlock. */
    public static final String NO_UNLOCK = "none";

    /**
     * The runtime layer's reserved prefix: {@code __telretra_} names are never a
     * player lock, under every profile.
     */
    public static final String RUNTIME_PREFIX = "__telretra_";

    /** The spelled unlock, read as {@code act:N} or {@code chapter:actN.chM}. */
    private static final Pattern UNLOCK_REFERENCE =
        Pattern.compile("chapter:act(\\d+)\\.ch(\\d+)|act:(\\d+)");

    /** The libc and API function names, read once. */
    private static final Set<String> LIBRARY_FUNCTIONS = libraryFunctions();

    /**
     * A {@code FEATURE_LOCKED} diagnostic carrying the unlock word and its
     * act/chapter pair: read from a {@code chapter:actN.chM} or {@code act:N}
     * reference, and {@code none} for whatever the unlock does not name.
     */
    private static Diagnostic locked(final Span span, final String kind, final String feature, final String unlock)
    {
        String act = "none";
        String chapter = "none";
        // matches() needs the whole string to fit, so "act:3" gives act 3 and chapter "none",
        // "chapter:act2.ch4" gives act 2 and chapter 4, and "none" or any other spelling leaves
        // both "none".
        final java.util.regex.Matcher reference = UNLOCK_REFERENCE.matcher(unlock);
        if (reference.matches())
        {
            // Group 1 comes from the chapter form and group 3 from the act form; exactly one of
            // them is set after a match.
            act = reference.group(1) != null ? reference.group(1) : reference.group(3);
            chapter = reference.group(2) != null ? reference.group(2) : "none";
        }
        return Diagnostic.of(DiagnosticCode.FEATURE_LOCKED, span,
            "kind", kind, "feature", feature, "unlock", unlock, "act", act, "chapter", chapter);
    }

    /**
     * Report every address-of a body-less library function in a player
     * source: a function the profile does not allow locks as a function, and
     * an allowed one locks as {@link LanguageFeature#FUNCTION_POINTER_TYPE}
     * when the profile lacks that feature. A function name in a callee
     * position is a call, not an address-of.
     *
     * @param unit          the parsed unit
     * @param model         the semantic model resolving each name to its entity
     * @param playerSources judges a source id to be the player's own
     * @param profile       the player's current profile
     * @param sink          the diagnostic sink
     */
    public static void checkAddresses(
        final TranslationUnit unit,
        final SemanticModel model,
        final IntPredicate playerSources,
        final LanguageProfile profile,
        final DiagnosticSink sink)
    {
        // All three must hold, since an allowed function can still lock through the
        // function-pointer feature.
        if (profile.hasUnrestrictedLibrary()
            && profile.excludedFunctions().isEmpty()
            && profile.allows(LanguageFeature.FUNCTION_POINTER_TYPE))
        {
            return;
        }
        // Callee positions are exempted by identity, so only a function name
        // used outside a callee position counts as an address-of.
        checkAddresses(unit, java.util.Collections.newSetFromMap(
            new java.util.IdentityHashMap<>()), model, playerSources, profile, sink);
    }

    /**
     * The walk is pre-order: a call registers its unwrapped callee before recursing into its
     * children, so that callee name is already exempt when reached. Reordering the recursion ahead
     * of this check would report every call as an address-of.
     */
    private static void checkAddresses(
        final AstNode node,
        final Set<Expression> callees,
        final SemanticModel model,
        final IntPredicate playerSources,
        final LanguageProfile profile,
        final DiagnosticSink sink)
    {
        if (node instanceof CallExpression call)
        {
            // The unwrapped callee is the call gate's; a name nested deeper in
            // a callee expression is still checked here.
            callees.add(unwrap(call.callee()));
        }
        else if (node instanceof IdentifierExpression name
            && !callees.contains(name)
            && playerSources.test(name.span().sourceId())
            && model.symbolOf(name).orElse(null) instanceof final telretra.lang.sema.FunctionSymbol fn
            && !fn.isDefined()
            && isLibraryFunction(fn.name())
            && !fn.name().startsWith(RUNTIME_PREFIX))
        {
            final String callee = fn.name();
            // The function lock takes precedence; a site reports at most one diagnostic, never
            // both.
            if (!profile.allowsFunction(callee))
            {
                sink.report(locked(name.span(), "function", callee,
                    profile.unlockOfFunction(callee).orElse(NO_UNLOCK)));
            }
            else if (!profile.allows(LanguageFeature.FUNCTION_POINTER_TYPE))
            {
                sink.report(lockedFeature(name.span(),
                    LanguageFeature.FUNCTION_POINTER_TYPE, profile));
            }
        }
        for (final AstNode child : node.children())
        {
            checkAddresses(child, callees, model, playerSources, profile, sink);
        }
    }

    /**
     * Report every {@code #include} that names a header the profile does not
     * allow, with every source counted as the player's and no header as the
     * player's own. The lock carries {@code kind="header"}.
     */
    public static void checkIncludes(
        final List<IncludeDirective> includes, final LanguageProfile profile, final DiagnosticSink sink)
    {
        // No header is the player's own here, so only the profile decides.
        checkIncludes(includes, id -> true, id -> false, profile, sink);
    }

    /**
     * The same, but only directives in player sources lock, and an include
     * that resolves to a player source never does.
     */
    public static void checkIncludes(
        final List<IncludeDirective> includes,
        final IntPredicate playerSources,
        final LanguageProfile profile,
        final DiagnosticSink sink)
    {
        // The player's own sources double as the headers that are theirs.
        checkIncludes(includes, playerSources, playerSources, profile, sink);
    }

    private static void checkIncludes(
        final List<IncludeDirective> includes,
        final IntPredicate playerSources,
        final IntPredicate ownHeaders,
        final LanguageProfile profile,
        final DiagnosticSink sink)
    {
        for (final IncludeDirective include : includes)
        {
            final Span span = include.span();
            final telretra.lang.source.SourceFile resolved = include.resolved();
            // An include that did not resolve to a file is never the player's own header.
            final boolean playersOwn = resolved != null && ownHeaders.test(resolved.id());
            // A header the profile allows never reports, wherever it is included from.
            if (!profile.allowsHeader(include.name())
                && !playersOwn
                && playerSources.test(span.sourceId()))
            {
                sink.report(locked(span, "header", include.name(),
                    profile.unlockOfHeader(include.name()).orElse(NO_UNLOCK)));
            }
        }
    }

    /**
     * Report every locked directive in a player source, with no
     * macro-expansion exemption.
     */
    public static void checkDirectives(
        final List<DirectiveUse> directives,
        final IntPredicate playerSources,
        final LanguageProfile profile,
        final DiagnosticSink sink)
    {
        checkDirectives(directives, List.of(), playerSources, profile, sink);
    }

    /**
     * The directive gate with its shipped-expansion exemption: a directive
     * whose span is an invocation site of a shipped macro reports nothing.
     */
    public static void checkDirectives(
        final List<DirectiveUse> directives,
        final List<MacroInvocation> shippedExpansion,
        final IntPredicate playerSources,
        final LanguageProfile profile,
        final DiagnosticSink sink)
    {
        // Identical diagnostics are reported once.
        final Set<Diagnostic> reported = new HashSet<>();
        for (final FeatureUsage usage : playerUsages(directives, shippedExpansion, playerSources))
        {
            if (!profile.allows(usage.feature()))
            {
                final Diagnostic locked = lockedFeature(usage.span(), usage.feature(), profile);
                if (reported.add(locked))
                {
                    sink.report(locked);
                }
            }
        }
    }

    /**
     * The feature usages a directive list stands for: every feature of each
     * directive that has a span in a player source and is not the invocation
     * site of a shipped macro.
     *
     * @param directives       the directive list
     * @param shippedExpansion the unit's macro invocations
     * @param playerSources    judges a source id to be the player's own
     * @return the player's usages, in directive order
     */
    public static List<FeatureUsage> playerUsages(
        final List<DirectiveUse> directives,
        final List<MacroInvocation> shippedExpansion,
        final IntPredicate playerSources)
    {
        final Set<Span> shipped = shippedExpansions(shippedExpansion, playerSources);
        final List<FeatureUsage> out = new ArrayList<>();
        for (final DirectiveUse use : directives)
        {
            final Span span = use.span();
            // A use with no span cannot be placed in a source, so it is dropped rather than
            // tested.
            if (span.isNone() || !playerSources.test(span.sourceId())
                || shipped.contains(span))
            {
                continue;
            }
            for (final LanguageFeature feature : featuresOf(use))
            {
                out.add(new FeatureUsage(feature, span));
            }
        }
        return out;
    }

    /**
     * The entry unit of a playthrough build: the translation unit defining a
     * {@code main} without {@code static} linkage when one does, otherwise the
     * first {@code static main}, and unit 0 when the set has no main at all.
     */
    public static int mainUnit(final List<TranslationUnit> units)
    {
        // -1 marks no static main seen yet. For a static main in unit 0 and a plain main in unit 1
        // the result is 1; with only static mains the first wins; with no main, or no units, the
        // result is 0.
        int staticMain = -1;
        for (int index = 0; index < units.size(); index++)
        {
            for (final ExternalDeclaration decl : units.get(index).declarations())
            {
                // nameOf looks through pointer, array and parenthesized declarators, so a main
                // returning a pointer is still found.
                if (decl instanceof final FunctionDefinition fn
                    && nameOf(fn.declarator()).name().equals("main"))
                {
                    if (!isStatic(fn))
                    {
                        return index;
                    }
                    if (staticMain < 0)
                    {
                        staticMain = index;
                    }
                }
            }
        }
        return Math.max(staticMain, 0);
    }

    private static boolean isStatic(final FunctionDefinition fn)
    {
        // Only a STATIC storage-class specifier counts; other specifiers leave main external.
        return fn.specifiers().specifiers().stream().anyMatch(spec ->
            spec instanceof final StorageClassSpecifier cls
                && cls.storageClass() == StorageClass.STATIC);
    }

    /**
     * Report the separate-compilation lock at a unit's first token when the
     * profile does not allow it and that token lies in a player source.
     */
    public static void checkUnit(
        final SourceFile unit,
        final IntPredicate playerSources,
        final LanguageProfile profile,
        final DiagnosticSink sink)
    {
        final FeatureUsage usage = separateCompilation(unit);
        // Unlike the other gates, there is no shipped-macro exemption here.
        if (!profile.allows(usage.feature()) && playerSources.test(usage.span().sourceId()))
        {
            sink.report(lockedFeature(usage.span(), usage.feature(), profile));
        }
    }

    /**
     * The separate-compilation usage of a unit: the split is not declared by a
     * directive, so the usage rides its first token past any newlines. Lexer
     * diagnostics are discarded.
     */
    public static FeatureUsage separateCompilation(final SourceFile unit)
    {
        // The discarding sink keeps this probe from adding lexer diagnostics to any report.
        final PreprocessingLexer lexer =
            new PreprocessingLexer(unit, diagnostic -> {});
        Token first = lexer.next();
        // Leading blank lines are skipped so the lock lands on the first real token.
        while (first.kind() == telretra.lang.lex.TokenKind.NEWLINE)
        {
            first = lexer.next();
        }
        return new FeatureUsage(LanguageFeature.SEPARATE_COMPILATION, first.span());
    }

    /**
     * The features a directive use stands for: {@code #define} maps onto the
     * macro tier it introduces and {@code #undef} onto object-like macros;
     * {@code #if}/{@code #ifdef}/{@code #ifndef} onto the
     * conditional-compilation feature; {@code #embed} and {@code #pragma} onto
     * their own features. Other directive names report nothing.
     */
    public static List<LanguageFeature> featuresOf(final DirectiveUse use)
    {
        return switch (use.name())
        {
            case "define" ->
            {
                final MacroDefinition def = use.definition();
                // A define with no parsed definition is treated as object-like.
                if (def == null || !def.isFunctionLike())
                {
                    yield List.of(LanguageFeature.OBJECT_LIKE_MACRO);
                }
                // A variadic macro carries both features, so either one locked reports.
                yield def.variadic()
                    ? List.of(LanguageFeature.FUNCTION_LIKE_MACRO, LanguageFeature.VARIADIC_MACRO)
                    : List.of(LanguageFeature.FUNCTION_LIKE_MACRO);
            }
            // Undef maps to object-like macros even when the name was function-like.
            case "undef" -> List.of(LanguageFeature.OBJECT_LIKE_MACRO);
            case "if", "ifdef", "ifndef" ->
                List.of(LanguageFeature.CONDITIONAL_COMPILATION);
            case "embed" -> List.of(LanguageFeature.EMBED_DIRECTIVE);
            case "pragma" -> List.of(LanguageFeature.PRAGMA_DIRECTIVE);
            // #include gets nothing here; it is gated by checkIncludes instead.
            default -> List.of();
        };
    }

    /** A feature lock, noting the profile's alternative feature when it has one. */
    private static Diagnostic lockedFeature(
        final Span span,
        final LanguageFeature feature,
        final LanguageProfile profile)
    {
        final Diagnostic diagnostic = locked(span, "feature", feature.id(),
            profile.unlockOf(feature).orElse(NO_UNLOCK));
        final Optional<LanguageFeature> alternative = profile.alternativeOf(feature);
        if (alternative.isPresent())
        {
            // The note has no span of its own; it rides on the lock's span.
            return diagnostic.withNote(new DiagnosticNote("alternative", Span.NONE,
                Map.of("alternative", alternative.get().id())));
        }
        return diagnostic;
    }

    /**
     * Whether a called name is the player's own: a library function only when
     * the player defines it, any other name once the player declares it.
     */
    private static boolean playersOwn(
        final String name,
        final Set<String> declared,
        final Set<String> defined)
    {
        // Declaring a library prototype such as printf does not make it the player's own; only a
        // definition does. Any other name counts once declared.
        return isLibraryFunction(name) ? defined.contains(name) : declared.contains(name);
    }

    private static boolean isLibraryFunction(final String name)
    {
        return LIBRARY_FUNCTIONS.contains(name);
    }

    private static Set<String> libraryFunctions()
    {
        final Set<String> names = new LinkedHashSet<>();
        for (final SyscallDescriptor descriptor : Libc.descriptors())
        {
            names.add(descriptor.name());
        }
        for (final ApiFunctionInfo function : ApiFunctions.ALL)
        {
            names.add(function.name());
        }
        // Libc and API names merge into one set, so a name in both is stored once; it is built
        // once, when the class loads.
        return RuntimeCompat.setCopyOf(names);
    }

    private static void collect(
        final AstNode node,
        final IntPredicate playerSources,
        final Set<String> declared,
        final Set<String> defined,
        final List<CallExpression> calls)
    {
        // Each node is judged by its own source, and recursion continues past non-player nodes,
        // since a child may lie in a player source.
        final boolean player = playerSources.test(node.span().sourceId());
        switch (node)
        {
            // Every identifier declarator counts, including locals and parameters, so a variable
            // sharing a non-library function's name makes calls to that name the player's own.
            case final IdentifierDeclarator decl when player -> declared.add(decl.name().name());
            case final FunctionDefinition fn when player -> defined.add(nameOf(fn.declarator()).name());
            case final CallExpression call when player -> calls.add(call);
            default ->
            {
            }
        }
        for (final AstNode child : node.children())
        {
            collect(child, playerSources, declared, defined, calls);
        }
    }

    private static Identifier nameOf(final Declarator declarator)
    {
        return switch (declarator)
        {
            case final IdentifierDeclarator id -> id.name();
            case final PointerDeclarator ptr -> nameOf(ptr.inner());
            case final ParenthesizedDeclarator paren -> nameOf(paren.inner());
            case final ArrayDeclarator arr -> nameOf(arr.element());
            case final FunctionDeclarator fn -> nameOf(fn.inner());
        };
    }

    private static Expression unwrap(final Expression expression)
    {
        Expression current = expression;
        // Any depth of parentheses is stripped.
        while (current instanceof final ParenthesizedExpression paren)
        {
            current = paren.expression();
        }
        return current;
    }
}
