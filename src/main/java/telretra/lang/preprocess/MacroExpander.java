package telretra.lang.preprocess;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/**
 * Expands the macros that are currently defined, at the token level. It has three jobs. One is to work through the raw
 * expansion rules: parameters and object-like macros are substituted, the {@code #} and {@code ##} operators are
 * applied, and the result is rescanned for further macros. Another is to keep expansion from running away: a macro may
 * not invoke itself again, directly or through another macro, and the limits on depth and on the number of tokens it
 * produces are enforced. The third is to record the macro invocations it expands.
 *
 * <p>
 * Expansion is demand-driven: it overlaps with lexing rather than running on a fully lexed file.
 *
 * <p>
 * Tokens from the underlying {@link TokenSource} are wrapped in read contexts as the expander reads ahead: a single
 * macro invocation may consume several tokens before it can be resolved. Expanding a macro body can push more contexts,
 * and the flags a token carries travel on the token itself. Undoing a lookahead therefore comes down to either pushing
 * the token back onto the source, or, when the token came from a context, pushing it as a new context.
 *
 * @see MacroTable
 * @see MacroDefinitionParser
 */
final class MacroExpander
{
    /**
     * The way the source is being read: normally, peeking for the argument list of a function-like macro, or
     * collecting its arguments.
     */
    enum ReadMode
    {
        NORMAL, PEEKING, COLLECTING
    }

    /**
     * Defines the engine's lexical source.
     */
    interface TokenSource
    {
        /**
         * Answers the next token.
         *
         * @param mode the read mode for this token (See {@link ReadMode}).
         * @return the next token in the source.
         */
        Token next(ReadMode mode);

        /**
         * Puts a token back so that it is re-read by the next call to {@link #next}.
         *
         * @param token the token to push back.
         */
        void unread(Token token);
    }

    /**
     * Defines the lexical builtins: macros whose replacement is produced on demand.
     */
    interface Builtins
    {
        /**
         * Produces the replacement for a macro whose definition is {@code builtin} and has an empty replacement list.
         * The name token is supplied so that it can inherit source location information.
         *
         * @param definition the macro being invoked.
         * @param name       the token that named the macro at the invocation site.
         * @return the replacement to expand, or {@code null} to leave the name unexpanded.
         */
        @Nullable
        List<Token> expand(MacroDefinition definition, Token name);
    }

    /**
     * A piece of a substituted replacement list, before pasting.
     */
    private sealed interface Piece
    {
    }

    /**
     * A real token, as produced by lexing or substitution.
     *
     * @param token the underlying token.
     */
    @RecordInfo("token")
    private record TokenPiece(Token token) implements Piece
    {
    }

    /**
     * A placemarker: a stand-in for an empty argument or group, so that pasting it with another operand yields that
     * operand.
     */
    @RecordInfo({})
    private record Placemarker() implements Piece
    {
    }

    /**
     * The {@code ##} operator between two substituted operands.
     *
     * @param operator the {@code ##} token.
     */
    @RecordInfo("operator")
    private record PasteOperator(Token operator) implements Piece
    {
    }

    /**
     * Represents a read context: a token sequence together with a read position. A context is either a macro
     * replacement list (<i>macroName</i> holds the macro's name) or other tokens to be read (<i>macroName</i> is
     * {@code null}).
     */
    private static final class Context
    {
        /**
         * If non-null, state the name of the macro whose replacement list produced this context. In this case, a
         * matching identifier is not eligible for replacement, modelling a macro's disabling during its own expansion.
         */
        final @Nullable String macroName;

        /**
         * The tokens themselves.
         */
        final List<Token> tokens;

        /**
         * State whether reading stops at the end of this context: once exhausted, it answers an end-of-file token
         * instead of being popped.
         */
        final boolean barrier;

        /**
         * The read position.
         */
        int index;

        Context(@Nullable String macroName, List<Token> tokens, boolean barrier)
        {
            this.macroName = macroName;
            this.tokens = tokens;
            this.barrier = barrier;
        }

        boolean isExhausted()
        {
            return index >= tokens.size();
        }
    }

    /**
     * The shared placemarker piece.
     */
    private static final Placemarker PLACEMARKER = new Placemarker();

    /**
     * The end-of-file token answered when a barrier context is exhausted.
     */
    private static final Token BARRIER_END = Token.endOfFile(Span.NONE);

    /**
     * The line flag bits (1 and 2), which a macro name hands on to the first token of its expansion.
     */
    private static final int LINE_FLAGS = 3;

    /**
     * The active macros.
     */
    private final MacroTable macros;

    /**
     * The source of unexpanded tokens.
     */
    private final TokenSource source;

    /**
     * The lexical builtins.
     */
    private final Builtins builtins;

    /**
     * The preprocessor's expansion limits.
     */
    private final PreprocessorOptions options;

    /**
     * The diagnostic sink.
     */
    private final DiagnosticSink sink;

    /**
     * The active read contexts, innermost last.
     */
    private final List<Context> contexts = new ArrayList<>();

    /**
     * The recorded macro invocations expanded so far, in scan order.
     */
    final List<MacroInvocation> invocations = new ArrayList<>();

    /**
     * State whether the last token delivered by {@link #read} came from the source. An unread of that token pushes it
     * back onto the source; any other token is pushed as a new context.
     */
    private boolean lastFromSource;

    /**
     * The number of tokens produced by expanding macros so far, checked against
     * {@link PreprocessorOptions#expansionTokenLimit} (see {@link #push}).
     */
    private long producedTokens;

    /**
     * The nesting depth of {@link #expandList}, checked against {@link PreprocessorOptions#expansionDepthLimit}.
     */
    private int nestingDepth;

    /**
     * State whether an expansion limit has been exceeded. Once it is exceeded, further macros are left unexpanded
     * without any further diagnostics.
     */
    private boolean limitExceeded;

    /**
     * State whether the scan is reading a controlling constant expression, so that the macros {@code defined} may name
     * are kept protected from expansion.
     */
    private boolean controllingExpression;

    MacroExpander(MacroTable macros, TokenSource source, Builtins builtins, PreprocessorOptions options,
                  DiagnosticSink sink)
    {
        this.macros = macros;
        this.source = source;
        this.builtins = builtins;
        this.options = options;
        this.sink = sink;
    }

    /**
     * Answers the next token in the source, with macro invocations recursively expanded.
     *
     * @return the next token; an end-of-file token when the source is exhausted.
     */
    Token next()
    {
        boolean startOfLine = false;
        while (true)
        {
            var token = read(ReadMode.NORMAL);
            // An expanded macro name hands its line flag 2 on to the token read after it.
            if (startOfLine)
                token = token.with(Token.START_OF_LINE);
            if (token.kind() != TokenKind.IDENTIFIER)
                return token;
            var expansion = tryExpand(token);
            if (expansion != null)
                return expansion;
            // An expanded name's line flag 2 is carried over to whatever is read next. This covers
            // an empty replacement, which has no first token to inherit it.
            startOfLine = token.has(Token.START_OF_LINE);
        }
    }

    /**
     * Expands the macros in a token list, such as a macro argument or a controlling constant expression. Reading
     * stops at the end of the list.
     *
     * @param tokens the tokens to expand.
     * @return the expanded tokens; the tokens unchanged if the depth limit is reached.
     */
    List<Token> expandList(List<Token> tokens)
    {
        if (nestingDepth >= options.expansionDepthLimit())
        {
            // When the depth limit is reached, the list comes back unexpanded. The diagnostic is
            // reported at most once per expander.
            var at = tokens.isEmpty() ? Span.NONE : tokens.get(0).span();
            exceedLimit(at, "depth");
            return tokens;
        }
        nestingDepth++;
        final var base = this.contexts.size();
        this.contexts.add(new Context(null, tokens, true));
        var expanded = new ArrayList<Token>();
        try
        {
            while (true)
            {
                var token = next();
                if (token.isEndOfFile())
                    break;
                expanded.add(token);
                // The defined operand is taken by readDefinedOperand through read, not next, so it
                // never goes through tryExpand. The closing ')' needs no such care, because only
                // identifiers are expanded.
                if (controllingExpression && token.isIdentifier("defined"))
                    readDefinedOperand(expanded);
            }
        }
        finally
        {
            // Everything above base is cleared, including the barrier and any contexts left by
            // unreads or unterminated invocations inside the list. This also happens on
            // exceptions, so the outer scan resumes with its own contexts.
            this.contexts.subList(base, this.contexts.size()).clear();
            nestingDepth--;
        }
        return expanded;
    }

    /**
     * Reads a controlling constant expression, expanding its macros while the {@code defined} operand is kept
     * protected from expansion.
     *
     * @param tokens the raw tokens of the controlling expression.
     * @return the expanded tokens.
     */
    List<Token> expandControllingExpression(List<Token> tokens)
    {
        final var enclosing = this.controllingExpression;
        this.controllingExpression = true;
        try
        {
            return expandList(tokens);
        }
        finally
        {
            // The enclosing value is restored, so an exception or a nested call cannot leave the
            // flag set for ordinary text.
            this.controllingExpression = enclosing;
        }
    }

    private void readDefinedOperand(List<Token> out)
    {
        var first = read(ReadMode.NORMAL);
        if (first.isEndOfFile())
        {
            // The end-of-file token is put back so that the loop in expandList sees it and stops.
            this.unread(first);
            return;
        }
        out.add(first);
        if (!first.is(Punctuator.LEFT_PAREN))
            return;
        var name = read(ReadMode.NORMAL);
        if (name.isEndOfFile())
        {
            this.unread(name);
            return;
        }
        out.add(name);
    }

    private Token read(ReadMode mode)
    {
        while (!this.contexts.isEmpty())
        {
            final var top = this.contexts.get(this.contexts.size() - 1);
            if (!top.isExhausted())
            {
                this.lastFromSource = false;
                // The token is painted while its context is still on the stack, because a context
                // is popped only on the read after its last token. So in a replacement such as [f]
                // for macro f, the final f is still painted and cannot re-expand.
                return paint(top.tokens.get(top.index++));
            }
            // A barrier context keeps answering end of input until expandList removes it.
            if (top.barrier)
            {
                // A barrier context is not popped here; its end reads as end of input so that nothing after it is
                // taken into the list being expanded.
                this.lastFromSource = false;
                return BARRIER_END;
            }
            this.contexts.remove(this.contexts.size() - 1);
        }
        this.lastFromSource = true;
        // Source tokens are painted too, because replacement contexts may still be active below a
        // barrier.
        return paint(this.source.next(mode));
    }

    private void unread(Token token)
    {
        // This relies on lastFromSource describing the token just read. Call it immediately after
        // the matching read, with no other read in between.
        if (this.lastFromSource)
            this.source.unread(token);
        else
            this.contexts.add(new Context(null, List.of(token), false));
    }

    /**
     * Paints an identifier with flag 8, making it ineligible for replacement, if the macro it names is currently
     * being expanded.
     */
    private Token paint(Token token)
    {
        if (token.kind() == TokenKind.IDENTIFIER && !token.has(Token.NO_EXPAND) && isDisabled(token.text()))
            return token.with(Token.NO_EXPAND);
        return token;
    }

    /**
     * State whether {@code name} is currently being expanded and thus not eligible for macro replacement, which holds
     * if one of the active contexts is the replacement list of that macro.
     */
    private boolean isDisabled(String name)
    {
        for (var context : this.contexts)
        {
            if (name.equals(context.macroName))
                return true;
        }
        return false;
    }

    /**
     * Attempts to expand the macro named by {@code name}. An expansion is when this method pushes the replacement to
     * the top of the contexts and answers {@code null}, in which case the scan proceeds with it by reading again.
     *
     * @param name the name token (an {@link TokenKind#IDENTIFIER}).
     * @return the name token, if no expansion occurred; otherwise {@code null}.
     */
    private @Nullable Token tryExpand(Token name)
    {
        // Flag 8 is never removed, so a painted name stays unexpanded on every later rescan, even
        // after the macro that disabled it has finished.
        if (name.has(Token.NO_EXPAND) || this.limitExceeded)
            return name;
        var lookup = this.macros.lookup(name.text());
        if (lookup.isEmpty())
            return name;
        var macro = lookup.get();
        // Computed before any lookahead, because isRecorded inspects lastFromSource and the top
        // context, and reading the argument list changes both.
        final var recorded = isRecorded(name);
        // A builtin with a non-empty replacement list is expanded like an ordinary macro.
        if (macro.builtin() && macro.replacement().isEmpty())
        {
            var replacement = this.builtins.expand(macro, name);
            // An identifier the builtins decline is returned unchanged.
            if (replacement == null)
                return name;
            push(macro, name.span(), recorded, inheritLineFlags(replacement, name));
            return null;
        }
        if (!macro.isFunctionLike())
        {
            // Object-like macros also go through substitute, with no arguments, so that ## is
            // pasted and tokens are given the invocation span. indexOf answers -1 for every name
            // here.
            push(macro, name.span(), recorded, this.substitute(macro, List.of(), name, name.span()));
            return null;
        }
        // A function-like name is expanded only when an argument list is found; otherwise it is left as-is.
        var opener = read(ReadMode.PEEKING);
        if (!opener.is(Punctuator.LEFT_PAREN))
        {
            unread(opener);
            return name;
        }
        var consumed = new ArrayList<Token>();
        consumed.add(opener);
        var arguments = new ArrayList<List<Token>>();
        var closer = collectArguments(macro, name, arguments, consumed);
        if (closer == null)
        {
            // Unterminated: the consumed tokens are re-read later and the name is left unexpanded.
            this.contexts.add(new Context(null, consumed, false));
            // Flag 8 keeps this same name from being retried when it is returned. Without it, the
            // replayed '(' would be collected again on every read of the name.
            return name.with(Token.NO_EXPAND);
        }
        var invocation = invocationSpan(name, closer);
        if (!checkArgumentCount(macro, arguments, invocation))
        {
            // The count is wrong to invoke the macro: re-read the tokens as-is, as with an unterminated invocation.
            this.contexts.add(new Context(null, consumed, false));
            return name.with(Token.NO_EXPAND);
        }
        push(macro, invocation, recorded, substitute(macro, arguments, name, invocation));
        return null;

    }

    /**
     * State whether an expansion of {@code name} is to be recorded. A name carrying flag 4 that was read from a
     * context is recorded only when it is the sole token of a macro's replacement list; any other name is recorded.
     */
    private boolean isRecorded(Token name)
    {
        // Flag 4 marks tokens from substitution, stringizing or pasting. When such a name is read
        // from a context, that context is still the top one, since reading does not pop it.
        // Example: F(G) for F(x) x records G's expansion, because the replacement is the one token
        // [G].
        if (name.has(Token.FROM_MACRO_EXPANSION) && !this.lastFromSource)
        {
            final var top = this.contexts.get(this.contexts.size() - 1);
            return top.macroName != null && top.tokens.size() == 1;
        }
        return true;
    }

    /**
     * Answers the span covering a function-like invocation, from the macro name to the closing parenthesis. If the two
     * lie in different sources, only the name's span is used.
     */
    private static Span invocationSpan(Token name, Token closer)
    {
        final var first = name.span();
        final var last = closer.span();
        // The spans are joined when they share a source or either one is NONE. Otherwise the union
        // would span two sources.
        if (first.isNone() || last.isNone() || first.sourceId() == last.sourceId())
            return first.union(last);
        return first;
    }

    /**
     * Pushes a macro's replacement as a new context, recording the invocation if requested and checking the limit on
     * produced tokens.
     */
    private void push(MacroDefinition macro, Span invocation, boolean recorded, List<Token> replacement)
    {
        if (recorded)
            this.invocations.add(new MacroInvocation(invocation, macro.span()));
        // The count includes this replacement, and the context is still pushed when the limit is
        // crossed. Only macros met after this are left unexpanded, through limitExceeded.
        this.producedTokens += replacement.size();
        if (this.producedTokens > this.options.expansionTokenLimit())
        {
            var at = replacement.isEmpty() ? Span.NONE : replacement.get(0).span();
            exceedLimit(at, "tokens");
        }
        this.contexts.add(new Context(macro.name(), replacement, false));
    }

    /**
     * Reports the one {@link DiagnosticCode#MACRO_EXPANSION_LIMIT_EXCEEDED diagnostic} which accompanies these
     * limits. Once exceeded, no further macros are expanded.
     */
    private void exceedLimit(Span at, String reason)
    {
        if (!this.limitExceeded)
            this.sink.report(DiagnosticCode.MACRO_EXPANSION_LIMIT_EXCEEDED, at, "reason", reason);
        this.limitExceeded = true;
    }

    /**
     * Collects the argument list of an invocation into {@code arguments} and appends every consumed token (including
     * the closing parenthesis) to {@code consumed}. The argument tokens are chopped into discrete lists by the {@code
     * ,} operator at the outermost parenthesis level, whilst a {@code ,} that is inside a variadic macro's final
     * parameter is not a separator.
     *
     * @return the closing parenthesis, or {@code null} if the argument list is unterminated, in which case the caller
     * is required to replay the {@code consumed} tokens.
     */
    private @Nullable Token collectArguments(MacroDefinition macro, Token name, List<List<Token>> arguments,
                                             List<Token> consumed)
    {
        var current = new ArrayList<Token>();
        int depth = 0;
        while (true)
        {
            var token = read(ReadMode.COLLECTING);
            if (token.isEndOfFile())
            {
                this.sink.report(DiagnosticCode.UNTERMINATED_MACRO_INVOCATION, name.span(), "name", macro.name(),
                        "reason", "end_of_input");
                // Leave the end-of-file token behind for the caller.
                unread(token);
                return null;
            }
            // Each token is appended before it is classified, so a replay reproduces the
            // invocation exactly, including commas and parentheses.
            consumed.add(token);
            if (token.is(Punctuator.LEFT_PAREN))
                depth++;
            else if (token.is(Punctuator.RIGHT_PAREN))
            {
                if (depth == 0)
                {
                    arguments.add(current);
                    return token;
                }
                depth--;
            }
            else if (token.is(Punctuator.COMMA) && depth == 0 && !inVariadicPart(macro, arguments))
            {
                arguments.add(current);
                current = new ArrayList<>();
                continue;
            }
            // Within an argument, line flag 2 is traded for line flag 1.
            current.add(token.has(Token.START_OF_LINE) ? token.without(Token.START_OF_LINE).with(Token.LEADING_WHITESPACE)
                    : token);
        }
    }

    private static boolean inVariadicPart(MacroDefinition macro, List<List<Token>> arguments)
    {
        // Once the named parameters are filled, the rest of the list forms one variadic argument.
        // For example, with one named parameter, F(1,2,3) gives [1] and [2,3].
        return macro.variadic() && arguments.size() == macro.parameters().size();
    }

    /**
     * Checks an invocation's argument count against the definition, diagnosing any mismatch.
     *
     * @return {@code true} if the invocation is valid; {@code false} if a diagnostic was reported and the macro is not
     * to be expanded.
     */
    private boolean checkArgumentCount(MacroDefinition macro, List<List<Token>> arguments, Span span)
    {
        int expected = macro.parameters().size();
        int actual = arguments.size();
        // F() always collects one empty argument, which counts as zero only for a macro without
        // parameters. A one-parameter macro accepts it as a single empty argument.
        if (actual == 1 && arguments.get(0).isEmpty() && expected == 0)
            actual = 0;
        // A variadic invocation may omit the variadic part. For example, F(1) for F(a, ...) passes
        // with actual 1, and the missing trailing argument then reads as empty through rawOf and
        // expandedOf.
        boolean valid = macro.variadic() ? actual >= expected : actual == expected;
        if (!valid)
            this.sink.report(DiagnosticCode.MACRO_ARGUMENT_COUNT_MISMATCH, span, "name", macro.name(), "expected",
                    expected, "variadic", macro.variadic(), "actual", actual);
        return valid;
    }

    /**
     * The argument list of the current invocation. Arguments are expanded lazily and at most once each: an argument
     * operand of {@code #} or adjacent to {@code ##} is substituted unexpanded, whilst any other argument is
     * macro-expanded the first time it is substituted, caching the result for the invocation.
     */
    private final class Arguments
    {
        final MacroDefinition macro;
        private final List<List<Token>> raw;
        private final List<@Nullable List<Token>> expanded;

        Arguments(MacroDefinition macro, List<List<Token>> raw)
        {
            this.macro = macro;
            this.raw = raw;
            this.expanded = new ArrayList<>();
            for (int i = 0; i < raw.size(); i++)
                this.expanded.add(null);
        }

        /**
         * Answers the argument index bound to {@code name}, or {@code -1} if it is not a parameter of this macro. The
         * synthetic {@code __VA_ARGS__} binds to the trailing variadic argument (index {@code parameters.size()}).
         */
        int indexOf(Token name)
        {
            if (name.kind() != TokenKind.IDENTIFIER || !this.macro.isFunctionLike())
                return -1;
            if (this.macro.variadic() && name.text().equals("__VA_ARGS__"))
                return this.macro.parameters().size();
            return this.macro.parameters().indexOf(name.text());
        }

        List<Token> rawOf(int parameter)
        {
            // An index past the collected arguments, such as an omitted variadic part, reads as
            // empty.
            return parameter < this.raw.size() ? this.raw.get(parameter) : List.of();
        }

        List<Token> expandedOf(int parameter)
        {
            if (parameter >= this.raw.size())
                return List.of();
            var cached = this.expanded.get(parameter);
            if (cached == null)
            {
                // expandList pushes its barrier on top of the active contexts. Macros currently
                // being expanded below it therefore still disable their names inside the argument.
                cached = expandList(this.raw.get(parameter));
                this.expanded.set(parameter, cached);
            }
            return cached;
        }

        /**
         * Whether {@code __VA_ARGS__} produces any tokens when macro-expanded, which is when a {@code __VA_OPT__}
         * group expands.
         */
        boolean hasVariadicTokens()
        {
            // This expands and caches the variadic argument, so later uses of __VA_ARGS__ reuse
            // that result.
            return !expandedOf(this.macro.parameters().size()).isEmpty();
        }
    }

    /**
     * Substitutes an invocation's arguments into {@code macro}'s replacement list.
     */
    private List<Token> substitute(MacroDefinition macro, List<List<Token>> arguments, Token name, Span invocation)
    {
        var function = new Arguments(macro, arguments);
        var pieces = substitutePieces(macro.replacement(), function, invocation);
        var tokens = new ArrayList<Token>();
        for (var piece : paste(pieces, invocation))
        {
            // Placemarkers are dropped here, once pasting has used them.
            if (piece instanceof TokenPiece token)
                tokens.add(token.token());
        }
        return inheritLineFlags(tokens, name);
    }

    /**
     * Gives the first token of an expansion the line flags of the macro name.
     */
    private static List<Token> inheritLineFlags(List<Token> replacement, Token name)
    {
        if (replacement.isEmpty())
            return replacement;
        var first = replacement.get(0);
        var adjusted = new Token(first.kind(), first.text(), first.span(), first.origin(),
                                first.flags() & ~LINE_FLAGS | name.flags() & LINE_FLAGS);
        var result = new ArrayList<>(replacement);
        result.set(0, adjusted);
        return result;
    }

    private List<Piece> substitutePieces(List<Token> replacement, Arguments function, Span invocation)
    {
        var pieces = new ArrayList<Piece>();
        for (int i = 0; i < replacement.size(); i++)
        {
            Token token = replacement.get(i);
            var next = i + 1 < replacement.size() ? replacement.get(i + 1) : null;
            var previous = i > 0 ? replacement.get(i - 1) : null;
            if (token.is(Punctuator.HASH_HASH))
            {
                pieces.add(new PasteOperator(token));
                continue;
            }
            // In an object-like macro, # is an ordinary token. A # not followed by a parameter or
            // a __VA_OPT__ group also falls through as an ordinary token.
            if (token.is(Punctuator.HASH) && next != null && function.macro.isFunctionLike())
            {
                // A stringized __VA_OPT__ stringizes the group's substituted tokens.
                int vaOptEnd = next.isIdentifier("__VA_OPT__") && function.macro.variadic() ?
                        MacroDefinitionParser.vaOptGroupEnd(replacement, i + 1) : -1;
                if (vaOptEnd >= 0)
                {
                    var group = vaOptPieces(replacement, i + 1, vaOptEnd, function, invocation);
                    pieces.add(new TokenPiece(
                            stringized(tokensOf(group), token, invocation)));
                    i = vaOptEnd;
                    continue;
                }
                // Stringize the unexpanded argument and drop both the '#' and the parameter.
                int stringize = function.indexOf(next);
                if (stringize >= 0)
                {
                    var raw = function.rawOf(stringize);
                    pieces.add(new TokenPiece(stringized(raw, token, invocation)));
                    // Skips the parameter token, so that both '#' and the parameter are replaced
                    // by the string.
                    i++;
                    continue;
                }
            }
            int vaOptEnd = token.isIdentifier("__VA_OPT__") && function.macro.isFunctionLike() &&
                    function.macro.variadic() ? MacroDefinitionParser.vaOptGroupEnd(replacement, i) : -1;
            if (vaOptEnd >= 0)
            {
                pieces.addAll(vaOptPieces(replacement, i, vaOptEnd, function, invocation));
                i = vaOptEnd;
                continue;
            }
            int parameter = function.indexOf(token);
            if (parameter < 0)
            {
                pieces.add(new TokenPiece(token.expandedAt(invocation)));
                continue;
            }
            // Operands of ## are looked up among the neighbours in the replacement list. Such an
            // argument is used raw, while any other argument is macro-expanded.
            var rawAdjoin = (previous != null && previous.is(Punctuator.HASH_HASH)) ||
                    (next != null && next.is(Punctuator.HASH_HASH));
            var argument = rawAdjoin ? function.rawOf(parameter) : function.expandedOf(parameter);
            if (argument.isEmpty())
            {
                // An empty argument adjoining a paste operation becomes a placemarker
                if (rawAdjoin)
                    pieces.add(PLACEMARKER);
            }
            else
            {
                for (int j = 0; j < argument.size(); j++)
                {
                    // mark the token as produced by argument substitution (flag 4)
                    var substituted = argument.get(j).with(Token.FROM_MACRO_EXPANSION);
                    // The argument's first token takes line flag 1 of the parameter it replaces.
                    pieces.add(new TokenPiece(j == 0 ? withHorizontalSpaceOf(substituted, token) : substituted));
                }
            }
        }
        return pieces;
    }

    /**
     * Answers the pieces of one substituted {@code __VA_OPT__} group: the group's substituted and pasted content when
     * the variadic argument has tokens, and a placemarker otherwise. The whole group, including its closing
     * parenthesis, is consumed either way.
     */
    private List<Piece> vaOptPieces(List<Token> replacement, int open, int close, Arguments function, Span invocation)
    {
        if (!function.hasVariadicTokens())
            return List.of(PLACEMARKER);
        // Substitute and paste the group's content, which follows '__VA_OPT__' and '('.
        var content = paste(substitutePieces(replacement.subList(open + 2, close), function, invocation),
                invocation);
        // The first token takes line flag 1 of the __VA_OPT__ token.
        for (int i = 0; i < content.size(); i++)
        {
            if (content.get(i) instanceof TokenPiece first)
            {
                content.set(i, new TokenPiece(
                        withHorizontalSpaceOf(first.token(), replacement.get(open))));
                break;
            }
        }
        // An empty group still yields a placemarker, so a ## next to the group has an operand.
        return content.isEmpty() ? List.of(PLACEMARKER) : content;
    }

    /**
     * Clears the token's line flags and gives it line flag 1 of a reference token.
     */
    private static Token withHorizontalSpaceOf(Token token, Token reference)
    {
        return new Token(token.kind(), token.text(), token.span(), token.origin(),
                token.flags() & ~LINE_FLAGS | reference.flags() & Token.LEADING_WHITESPACE);
    }

    private static List<Token> tokensOf(List<Piece> pieces)
    {
        var tokens = new ArrayList<Token>();
        for (var piece : pieces)
        {
            if (piece instanceof TokenPiece token)
                tokens.add(token.token());
        }
        return tokens;
    }

    /**
     * Stringizes an argument's tokens, giving the string line flag 1 of the stringize operator.
     */
    private static Token stringized(List<Token> argument, Token operator, Span invocation)
    {
        return new Token(TokenKind.STRING_LITERAL, Spelling.stringize(argument), invocation, operator.origin(),
                operator.flags() & Token.LEADING_WHITESPACE | Token.FROM_MACRO_EXPANSION);
    }

    private List<Piece> paste(List<Piece> pieces, Span invocation)
    {
        var result = new ArrayList<Piece>();
        int i = 0;
        while (i < pieces.size())
        {
            var piece = pieces.get(i++);
            if (piece instanceof PasteOperator operator)
            {
                // A ## at the start or end of the pieces has only one operand.
                if (result.isEmpty() || i >= pieces.size())
                {
                    // A '##' without an operand on both sides is kept as an ordinary token.
                    result.add(new TokenPiece(operator.operator().expandedAt(invocation)));
                    continue;
                }
                // The left operand is the latest result piece, so a ## b ## c pastes left to
                // right: the result of a##b becomes the left operand of the next paste.
                var left = result.remove(result.size() - 1);
                var right = pieces.get(i++);
                if (right instanceof PasteOperator adjoining)
                {
                    // A '##' directly following another is pasted as an ordinary token.
                    right = new TokenPiece(adjoining.operator().expandedAt(invocation));
                }
                // A placemarker pasted with a placemarker yields the right one. That is still a
                // placemarker, so a following paste keeps working.
                if (left instanceof Placemarker)
                {
                    result.add(right);
                    continue;
                }
                if (right instanceof Placemarker)
                {
                    result.add(left);
                    continue;
                }
                var leftToken = ((TokenPiece) left).token();
                var rightToken = ((TokenPiece) right).token();
                var joined = Relexer.lexOne(leftToken.text() + rightToken.text());
                if (joined.isPresent())
                {
                    result.add(new TokenPiece(new Token(joined.get().kind(), joined.get().text(), invocation,
                            leftToken.origin(), leftToken.flags() & Token.LEADING_WHITESPACE | Token.FROM_MACRO_EXPANSION)));
                    continue;
                }
                this.sink.report(DiagnosticCode.INVALID_TOKEN_PASTING, invocation.isNone() ? operator.operator().span() :
                        invocation, "left", leftToken.text(), "right", rightToken.text());
                // When pasting does not form a single token, both operands are kept as separate
                // tokens after the diagnostic.
                result.add(left);
                result.add(right);
                continue;
            }
            result.add(piece);
        }
        return result;
    }
}
