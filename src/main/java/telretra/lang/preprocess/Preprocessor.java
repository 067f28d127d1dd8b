/*
 * Drives preprocessing as a chain of pulls. preprocess pulls tokens from the MacroExpander, which
 * pulls raw tokens from the inner Source. Source reads the innermost Frame, runs the directives
 * found at line starts and drops tokens in skipped groups. Directives change state the expander
 * also sees: the MacroTable, the frame stack that #include pushes, and the pending deque that
 * #embed and the expander's unread fill. Once the main file's end-of-file token arrives, it is
 * saved in end and answered for every later read. The macros and the recorded lists stay available
 * after preprocess returns.
 */
package telretra.lang.preprocess;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.IntegerLiteral;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

/**
 * Runs translation phases 1 to 4 over one translation unit: the source file is lexed into
 * preprocessing tokens, its directives are executed, its headers included, its resources embedded
 * and its macros expanded, leaving the preprocessing tokens the parser reads.
 *
 * <p>Besides the tokens, a run leaves what the editor, the blocks projection and the feature gate
 * read: the {@linkplain #macroTable() macros}, the {@linkplain #invocations() macro invocations},
 * the {@linkplain #includes() includes} and the {@linkplain #directives() other directives}.
 *
 * <p>The directives are {@code #include}, {@code #embed}, {@code #define}, {@code #undef},
 * {@code #if}, {@code #ifdef}, {@code #ifndef}, {@code #elif}, {@code #else}, {@code #endif},
 * {@code #line}, {@code #error}, {@code #warning} and {@code #pragma}, whose only effect is
 * {@code #pragma once}; the {@code _Pragma} operator stands for {@code #pragma}. The builtin
 * macros are {@code __FILE__}, {@code __LINE__}, {@code __DATE__} and {@code __TIME__}.
 */
public final class Preprocessor {
    /** The builtin macros, each expanded on demand. */
    private static final List<String> BUILTINS = RuntimeCompat.listOf("__FILE__", "__LINE__", "__DATE__", "__TIME__");

    /**
     * In the shown code, sources is used only by __FILE__, to name a file whose frame is no longer
     * open.
     */
    private final SourceManager sources;
    private final IncludeResolver resolver;
    private final PreprocessorOptions options;
    private final DiagnosticSink sink;
    private final MacroTable macros = new MacroTable();
    private final MacroExpander expander;
    /**
     * include fills this list with one record per directive that got past operand parsing and the
     * limits, whether the file was found or not.
     */
    private final List<IncludeDirective> includes = new ArrayList<>();
    private final List<DirectiveUse> directives = new ArrayList<>();

    /** The files being read, innermost first. */
    private final Deque<Frame> frames = new ArrayDeque<>();

    /** Tokens to be read before the files: tokens put back by the expander, and embedded resources. */
    private final Deque<Token> pending = new ArrayDeque<>();

    /** The ids of the files that asked, by {@code #pragma once}, to be included only once. */
    private final Set<Integer> onceOnly = new HashSet<>();

    /** The number of {@code #include} directives executed, checked against the include budget. */
    private int includeCount;

    /** The end-of-file token of the main file, once it has been reached. */
    private @Nullable Token end;

    /**
     * Creates a preprocessor with the builtin macros and the options' predefined macros defined.
     *
     * @param sources  the source space, which holds every file this preprocessor reads.
     * @param resolver finds headers and resources.
     * @param options  the limits, predefined macros, date and time.
     * @param sink     the diagnostic sink.
     */
    public Preprocessor(SourceManager sources, IncludeResolver resolver, PreprocessorOptions options,
            DiagnosticSink sink) {
        this.sources = sources;
        this.resolver = resolver;
        this.options = options;
        this.sink = sink;
        // Source and the builtin callback are inner objects that share this instance's frames and
        // pending deque. A directive that Source executes therefore takes effect for the very next
        // token the expander asks for.
        this.expander = new MacroExpander(macros, new Source(), this::builtin, options, sink);
        // Builtins are defined first, with empty replacement lists and the builtin flag, so
        // builtin() computes them at each use. A predefined macro of the same name, defined
        // afterwards, replaces the builtin in the active map.
        for (var name : BUILTINS)
            macros.define(new MacroDefinition(name, false, List.of(), false, List.of(), Span.NONE, true));
        // Predefined text is lexed now, with no positions. A later #define of the same name is
        // compared against these tokens by sameDefinition.
        for (Map.Entry<String, String> seed : options.predefinedMacros().entrySet())
            macros.define(new MacroDefinition(seed.getKey(), false, List.of(), false, predefined(seed.getValue()),
                    Span.NONE, false));
    }

    /**
     * Preprocesses a file as a translation unit.
     *
     * @param file the main file.
     * @return the preprocessing tokens of the unit, macros expanded and directives deleted,
     * ending with the end-of-file token.
     */
    public List<Token> preprocess(SourceFile file) {
        // Pushing the main frame is what gives Source something to read; nothing is read before
        // the loop.
        frames.push(new Frame(file));
        var tokens = new ArrayList<Token>();
        @Nullable Token carried = null;
        while (true) {
            var token = carried != null ? carried : expander.next();
            carried = null;
            // Source answers this token once the main frame has been popped, and it closes the
            // returned list.
            if (token.isEndOfFile()) {
                tokens.add(token);
                return tokens;
            }
            // _Pragma is recognised after macro expansion, so a _Pragma produced by a macro is
            // executed too. Neither it nor its operand appears in the result.
            if (token.isIdentifier("_Pragma"))
                carried = pragmaOperator(token);
            else
                tokens.add(token);
        }
    }

    /** The macros: those defined now, and every definition made so far. */
    public MacroTable macroTable() {
        // This is the live table, so it keeps changing while preprocessing continues.
        return macros;
    }

    /** The macro invocations expanded so far, in scan order. */
    public List<MacroInvocation> invocations() {
        // The view wraps the expander's own list, so it also shows invocations expanded after this
        // call.
        return Collections.unmodifiableList(expander.invocations);
    }

    /** The {@code #include} directives executed so far, in order. */
    public List<IncludeDirective> includes() {
        return Collections.unmodifiableList(includes);
    }

    /**
     * The other directives executed so far, in order, each named as written after its {@code #};
     * a {@code _Pragma} operator is named {@code pragma}. Directives in skipped groups are left
     * out.
     */
    public List<DirectiveUse> directives() {
        return Collections.unmodifiableList(directives);
    }

    // --- reading ----------------------------------------------------------------------

    /**
     * One file being read, with its conditional groups and its {@code #line} state.
     */
    private final class Frame {
        final SourceFile file;
        final PreprocessingLexer lexer;
        /**
         * Conditionals opened in this file. A header cannot close a group its includer opened, and
         * leave reports any that are still open at the file's end.
         */
        final List<Conditional> conditionals = new ArrayList<>();
        /** Whether the next token read starts a line. */
        boolean lineStart = true;
        /** The end-of-file token, once a directive line has run into it. */
        @Nullable Token held;
        /** What {@code #line} adds to a physical line number. */
        int lineDelta;
        /** The file name {@code #line} gave, or {@code null}. */
        @Nullable String presumedName;

        Frame(SourceFile file) {
            this.file = file;
            // Each file gets its own lexer, created when the file is entered, and every lexer
            // reports into the shared sink.
            this.lexer = new PreprocessingLexer(file, sink);
        }

        /** The next token, newlines skipped; a token that starts a line carries {@link Token#START_OF_LINE}. */
        Token read() {
            while (true) {
                // readOnLine sets held once a directive line reaches the end of file. From then on
                // read returns that end-of-file token on every call, and Source treats it as the
                // file's end.
                var token = held != null ? held : lexer.next();
                if (token.kind() == TokenKind.NEWLINE) {
                    lineStart = true;
                    continue;
                }
                // The start-of-line flag is recomputed here rather than taken from the lexer, so
                // Source treats a '#' as a directive only when nothing precedes it on its line.
                token = lineStart ? token.with(Token.START_OF_LINE) : token.without(Token.START_OF_LINE);
                lineStart = false;
                return token;
            }
        }

        /** The next token on the current line, or {@code null} at its end. */
        @Nullable Token readOnLine() {
            // Once the end of file is held, the line counts as ended on every later call.
            if (held != null)
                return null;
            var token = lexer.next();
            // Consuming the newline sets lineStart, so the first token after a directive starts a
            // line.
            if (token.kind() == TokenKind.NEWLINE) {
                lineStart = true;
                return null;
            }
            if (token.isEndOfFile()) {
                // The end-of-file token is kept for read rather than lost, because a directive on
                // the last line reads up to it.
                held = token;
                return null;
            }
            return token;
        }

        /** The rest of the current line. */
        List<Token> restOfLine() {
            var tokens = new ArrayList<Token>();
            for (var token = readOnLine(); token != null; token = readOnLine())
                tokens.add(token);
            return tokens;
        }

        /** Whether the tokens read now lie in a skipped group. */
        boolean skipping() {
            // Only the innermost conditional decides. The constructor, elif and orElse keep active
            // false whenever an enclosing group is skipped.
            return !conditionals.isEmpty() && !conditionals.get(conditionals.size() - 1).active;
        }
    }

    /**
     * One open conditional: an {@code #if}, {@code #ifdef} or {@code #ifndef} with its groups so far.
     */
    private static final class Conditional {
        /** The opening directive. */
        final Span span;
        /** Whether the conditional itself lies in a group being read. */
        final boolean enclosingActive;
        /** Whether one of its groups has been taken. */
        boolean taken;
        /** Whether the current group is being read. */
        boolean active;
        /** Whether its {@code #else} has been seen. */
        boolean sawElse;

        Conditional(Span span, boolean enclosingActive, boolean active) {
            this.span = span;
            this.enclosingActive = enclosingActive;
            this.active = active;
            // taken starts equal to active, so an #if whose condition held leaves every later
            // #elif and #else inactive.
            this.taken = active;
        }
    }

    /**
     * The expander's source: the files being read, with directives executed and skipped groups
     * dropped.
     */
    private final class Source implements MacroExpander.TokenSource {
        @Override
        public Token next(MacroExpander.ReadMode mode) {
            while (true) {
                Token token;
                // Sources are tried in order: pending tokens first, then the innermost frame, and
                // once every frame is gone, the saved end token.
                if (!pending.isEmpty()) {
                    // pending is used as a stack, so the token unread most recently comes back
                    // first.
                    token = pending.pop();
                } else if (frames.isEmpty()) {
                    // The main file has ended; its end-of-file token is answered from now on.
                    return Objects.requireNonNull(end);
                } else {
                    var frame = Objects.requireNonNull(frames.peek());
                    token = frame.read();
                    // An included file's end-of-file token is dropped and reading resumes in the
                    // includer; only the main file's token leaves Source.
                    if (token.isEndOfFile()) {
                        leave(frame);
                        if (frames.isEmpty()) {
                            end = token;
                            return token;
                        }
                        continue;
                    }
                }
                // A token from pending also qualifies while it still carries START_OF_LINE, which
                // is how a '#' put back during peeking is executed later.
                if (token.is(Punctuator.HASH) && token.has(Token.START_OF_LINE)) {
                    // While the expander looks for a '(' after a function-like macro name, a
                    // directive ends the search: the '#' is answered, put back, and executed when
                    // read again.
                    if (mode == MacroExpander.ReadMode.PEEKING)
                        return token;
                    // Directives are dispatched even inside skipped groups, where directive passes
                    // them to skippedDirective so the nesting is tracked.
                    directive(token, Objects.requireNonNull(frames.peek()));
                    continue;
                }
                // Skipping is tested after the end-of-file and directive checks. That way #else
                // and #endif are still seen in a skipped group, and an open group cannot hide the
                // file's end.
                var frame = frames.peek();
                if (frame != null && frame.skipping())
                    continue;
                return token;
            }
        }

        @Override
        public void unread(Token token) {
            pending.push(token);
        }
    }

    /** Ends a file: its open conditionals are reported and the includer resumes. */
    private void leave(Frame frame) {
        // Conditionals still open at the end of file are reported at their opening directive and
        // discarded with the frame, so the includer's own groups are unaffected.
        for (var open : frame.conditionals)
            sink.report(DiagnosticCode.UNTERMINATED_CONDITIONAL_DIRECTIVE, open.span);
        frames.pop();
    }

    // --- directives -------------------------------------------------------------------

    /** Executes the directive that {@code hash} opens, reading the rest of its line. */
    private void directive(Token hash, Frame frame) {
        // Reading with readOnLine keeps the directive within its line; a '#' directly followed by
        // a newline yields null.
        var nameToken = frame.readOnLine();
        // A '#' alone on its line is the null directive.
        if (nameToken == null)
            return;
        // A name that is not an identifier becomes the empty string. It matches no case, so it is
        // reported as unknown, or dropped while skipping.
        var name = nameToken.kind() == TokenKind.IDENTIFIER ? nameToken.text() : "";
        // The skipping test comes before the header-name request, so a skipped #include line is
        // lexed as ordinary tokens.
        if (frame.skipping()) {
            skippedDirective(name, hash, nameToken, frame);
            return;
        }
        // The lexer has to be told before the rest of the line is read, so that a <...> operand
        // can be lexed as a header name.
        if (name.equals("include") || name.equals("embed"))
            frame.lexer.expectHeaderName();
        var rest = frame.restOfLine();
        // The span ends at the last operand, or at the name when there are no operands: a bare
        // #endif spans from '#' through endif.
        var span = hash.span().union(rest.isEmpty() ? nameToken.span() : rest.get(rest.size() - 1).span());
        switch (name) {
            case "include" -> include(rest, span, frame);
            case "embed" -> embed(rest, span, frame);
            case "define" -> define(rest, span);
            case "undef" -> undef(rest, span);
            case "if" -> {
                directives.add(new DirectiveUse(name, span, null));
                var value = condition(rest, span);
                // Passing true for enclosingActive holds because an #if inside a skipped group
                // never reaches this switch.
                frame.conditionals.add(new Conditional(span, true, value));
            }
            case "ifdef", "ifndef" -> {
                var definition = macroName(rest, span, name);
                directives.add(new DirectiveUse(name, span, definition));
                var defined = definition != null;
                // For #ifndef the comparison flips: an undefined macro gives defined == false,
                // which matches name.equals("ifdef") being false, so the group is active.
                frame.conditionals.add(new Conditional(span, true, defined == name.equals("ifdef")));
            }
            case "elif" -> elif(rest, span, frame);
            case "else" -> orElse(rest, span, frame);
            case "endif" -> endif(rest, span, frame);
            case "line" -> line(rest, span, frame);
            case "error" -> {
                directives.add(new DirectiveUse(name, span, null));
                sink.report(DiagnosticCode.ERROR_DIRECTIVE, span, "message", Spelling.spell(rest));
            }
            case "warning" -> {
                directives.add(new DirectiveUse(name, span, null));
                sink.report(DiagnosticCode.WARNING_DIRECTIVE, span, "message", Spelling.spell(rest));
            }
            case "pragma" -> {
                directives.add(new DirectiveUse(name, span, null));
                pragma(rest, frame.file);
            }
            // Unknown directives are reported and otherwise ignored; they are not added to
            // directives.
            default -> sink.report(DiagnosticCode.UNKNOWN_DIRECTIVE, nameToken.span(), "name", nameToken.text());
        }
    }

    /**
     * Follows the conditional directives of a skipped group, so that its nesting is kept; the
     * other directives there are not executed.
     */
    private void skippedDirective(String name, Token hash, Token nameToken, Frame frame) {
        var rest = frame.restOfLine();
        var span = hash.span().union(rest.isEmpty() ? nameToken.span() : rest.get(rest.size() - 1).span());
        switch (name) {
            // A nested conditional in a skipped group opens inactive with enclosingActive false.
            // None of its groups can then become active, and its conditions are never evaluated.
            case "if", "ifdef", "ifndef" -> frame.conditionals.add(new Conditional(span, false, false));
            // The #elif, #else or #endif met here may belong to the skipped conditional itself,
            // which is how a skipped group comes to an end.
            case "elif" -> elif(rest, span, frame);
            case "else" -> orElse(rest, span, frame);
            case "endif" -> endif(rest, span, frame);
            default -> {
                // Any other line in a skipped group is dropped unread.
            }
        }
    }

    private void elif(List<Token> rest, Span span, Frame frame) {
        var open = innermost(frame, span, "elif");
        if (open == null)
            return;
        // Only directives of a conditional that lies in a read group are recorded, so those of a
        // skipped nested conditional are left out.
        if (open.enclosingActive)
            directives.add(new DirectiveUse("elif", span, null));
        // An #elif after #else is reported, and its group is forced inactive.
        if (open.sawElse) {
            sink.report(DiagnosticCode.MISPLACED_CONDITIONAL_DIRECTIVE, span, "directive", "elif");
            open.active = false;
            return;
        }
        // Once a group has been taken, the later conditions are not evaluated.
        open.active = open.enclosingActive && !open.taken && condition(rest, span);
        // For #if 0, #elif 1, #elif 1, only the first #elif is taken. taken becomes true there,
        // and the second condition is short-circuited without being evaluated.
        open.taken |= open.active;
    }

    private void orElse(List<Token> rest, Span span, Frame frame) {
        var open = innermost(frame, span, "else");
        if (open == null)
            return;
        if (open.enclosingActive) {
            directives.add(new DirectiveUse("else", span, null));
            // Tokens left after #else are reported only when the conditional lies in a read group.
            extraTokens(rest, "else");
        }
        if (open.sawElse) {
            sink.report(DiagnosticCode.MISPLACED_CONDITIONAL_DIRECTIVE, span, "directive", "else");
            open.active = false;
            return;
        }
        open.sawElse = true;
        // #else is active only when the conditional is read and no earlier group was taken;
        // sawElse then makes any later #elif or #else an error.
        open.active = open.enclosingActive && !open.taken;
        open.taken = true;
    }

    private void endif(List<Token> rest, Span span, Frame frame) {
        var open = innermost(frame, span, "endif");
        if (open == null)
            return;
        if (open.enclosingActive) {
            directives.add(new DirectiveUse("endif", span, null));
            extraTokens(rest, "endif");
        }
        // Removing the innermost conditional restores the skipping state of the enclosing group.
        frame.conditionals.remove(frame.conditionals.size() - 1);
    }

    /** The innermost open conditional of the file, or {@code null} when there is none, which is reported. */
    private @Nullable Conditional innermost(Frame frame, Span span, String directive) {
        if (frame.conditionals.isEmpty()) {
            sink.report(DiagnosticCode.MISPLACED_CONDITIONAL_DIRECTIVE, span, "directive", directive);
            return null;
        }
        return frame.conditionals.get(frame.conditionals.size() - 1);
    }

    /** Evaluates the controlling expression of an {@code #if} or {@code #elif}. */
    private boolean condition(List<Token> rest, Span span) {
        // Macros are expanded first, and only then are the defined operators in the result
        // replaced, before the evaluator sees the tokens.
        var expanded = expander.expandControllingExpression(rest);
        var resolved = new ArrayList<Token>();
        for (int i = 0; i < expanded.size(); i++) {
            var token = expanded.get(i);
            if (!token.isIdentifier("defined")) {
                resolved.add(token);
                continue;
            }
            // defined X and defined ( X ) become 1 or 0.
            var parenthesized = i + 1 < expanded.size() && expanded.get(i + 1).is(Punctuator.LEFT_PAREN);
            // operand is the index of the macro name: i + 1 for defined X, and i + 2 for defined (
            // X ).
            var operand = i + (parenthesized ? 2 : 1);
            // A single malformed defined makes the whole condition false after one report.
            if (operand >= expanded.size() || expanded.get(operand).kind() != TokenKind.IDENTIFIER
                    || parenthesized && (operand + 1 >= expanded.size()
                    || !expanded.get(operand + 1).is(Punctuator.RIGHT_PAREN))) {
                sink.report(DiagnosticCode.INVALID_PREPROCESSOR_EXPRESSION, token.span(), "reason", "defined");
                return false;
            }
            var defined = macros.lookup(expanded.get(operand).text()).isPresent();
            // The 1 or 0 keeps the span and flags of the defined token, so the evaluator's
            // diagnostics still point into the source.
            resolved.add(new Token(TokenKind.PP_NUMBER, defined ? "1" : "0", token.span(), token.flags()));
            // For defined ( X ) starting at index 4, operand is 6 and i becomes 7, the ')'; the
            // loop's i++ then moves past it.
            i = operand + (parenthesized ? 1 : 0);
        }
        return ExpressionEvaluator.evaluate(resolved, span, sink);
    }

    /** The macro an {@code #ifdef} or {@code #ifndef} names, or {@code null} when it names none defined. */
    private @Nullable MacroDefinition macroName(List<Token> rest, Span span, String directive) {
        if (rest.isEmpty() || rest.get(0).kind() != TokenKind.IDENTIFIER) {
            sink.report(DiagnosticCode.MISSING_MACRO_NAME, rest.isEmpty() ? span : rest.get(0).span());
            return null;
        }
        // The lookup result serves twice: as the definition recorded with the directive, and as
        // the defined test in the caller.
        extraTokens(rest.subList(1, rest.size()), directive);
        return macros.lookup(rest.get(0).text()).orElse(null);
    }

    private void define(List<Token> rest, Span span) {
        var definition = MacroDefinitionParser.parse(rest, span, sink);
        // The directive is recorded even when it is malformed, with a null definition.
        directives.add(new DirectiveUse("define", span, definition));
        if (definition == null)
            return;
        var previous = macros.lookup(definition.name()).orElse(null);
        // Only a redefinition that differs is reported; the new definition replaces the old one in
        // either case.
        if (previous != null && !sameDefinition(previous, definition))
            sink.report(DiagnosticCode.MACRO_REDEFINED, rest.get(0).span(), "name", definition.name());
        macros.define(definition);
    }

    /**
     * Whether a redefinition is the same as the definition it replaces: the same kind, parameters
     * and replacement list, with whitespace between the same tokens.
     */
    private static boolean sameDefinition(MacroDefinition previous, MacroDefinition next) {
        // Spans are not compared, so identical text at another place counts as the same
        // definition.
        if (previous.functionLike() != next.functionLike() || previous.variadic() != next.variadic()
                || !previous.parameters().equals(next.parameters())
                || previous.replacement().size() != next.replacement().size())
            return false;
        for (int i = 0; i < next.replacement().size(); i++) {
            var a = previous.replacement().get(i);
            var b = next.replacement().get(i);
            // Whitespace before the first replacement token is ignored, since it only separates
            // the list from the name or the ')'.
            if (!a.text().equals(b.text())
                    || i > 0 && a.has(Token.LEADING_WHITESPACE) != b.has(Token.LEADING_WHITESPACE))
                return false;
        }
        return true;
    }

    private void undef(List<Token> rest, Span span) {
        if (rest.isEmpty() || rest.get(0).kind() != TokenKind.IDENTIFIER) {
            // A directive with no name is still recorded, with no definition.
            directives.add(new DirectiveUse("undef", span, null));
            sink.report(DiagnosticCode.MISSING_MACRO_NAME, rest.isEmpty() ? span : rest.get(0).span());
            return;
        }
        extraTokens(rest.subList(1, rest.size()), "undef");
        // The record holds the definition that was removed, or null when the name was not defined;
        // the latter is not reported.
        directives.add(new DirectiveUse("undef", span, macros.undefine(rest.get(0).text())));
    }

    private void include(List<Token> rest, Span span, Frame frame) {
        // HeaderOperand is given the expander's expandList for operands that need macro expansion.
        var operand = HeaderOperand.parse(rest, expander::expandList, span, DiagnosticCode.INVALID_INCLUDE_DIRECTIVE,
                sink);
        if (operand == null)
            return;
        extraTokens(operand.remaining(), "include");
        // frames.size() counts the files already open, including the main file. With a depth limit
        // of 1, the main file may include one header, but that header may include nothing further.
        if (frames.size() > options.includeDepthLimit()) {
            sink.report(DiagnosticCode.INCLUDE_LIMIT_EXCEEDED, operand.span(), "reason", "depth",
                    "limit", options.includeDepthLimit());
            return;
        }
        if (++includeCount > options.includeBudget()) {
            sink.report(DiagnosticCode.INCLUDE_LIMIT_EXCEEDED, operand.span(), "reason", "budget",
                    "limit", options.includeBudget());
            return;
        }
        var resolved = resolver.resolve(new IncludeRequest(operand.name(), operand.angled(), frame.file)).orElse(null);
        includes.add(new IncludeDirective(operand.name(), operand.angled(), operand.span(), resolved));
        if (resolved == null) {
            sink.report(DiagnosticCode.INCLUDE_NOT_FOUND, operand.span(), "name", operand.name());
            return;
        }
        if (onceOnly.contains(resolved.id()))
            return;
        if (resolved.length() > PreprocessorOptions.INCLUDED_TEXT_BUDGET) {
            sink.report(DiagnosticCode.INCLUDE_LIMIT_EXCEEDED, operand.span(), "reason", "size",
                    "limit", PreprocessorOptions.INCLUDED_TEXT_BUDGET);
            return;
        }
        // Source reads the new frame next, while the rest of the includer waits beneath it.
        frames.push(new Frame(resolved));
    }

    /**
     * Replaces an {@code #embed} with the bytes of its resource as a comma-separated list of
     * integer constants, between its prefix and suffix, or with its {@code if_empty} tokens when
     * there are no bytes.
     */
    private void embed(List<Token> rest, Span span, Frame frame) {
        // Unlike #include, #embed is recorded before its operand is validated.
        directives.add(new DirectiveUse("embed", span, null));
        var operand = HeaderOperand.parse(rest, expander::expandList, span, DiagnosticCode.INVALID_EMBED_DIRECTIVE,
                sink);
        if (operand == null)
            return;
        var parameters = EmbedParameters.parse(operand.remaining(), expander::expandList, span, true, sink);
        if (parameters == null)
            return;
        var bytes = resolver.resolveResource(new IncludeRequest(operand.name(), operand.angled(), frame.file))
                .orElse(null);
        if (bytes == null) {
            sink.report(DiagnosticCode.EMBED_NOT_FOUND, operand.span(), "name", operand.name());
            return;
        }
        // A negative limit means no limit; a limit of 2 on a 5-byte resource gives a count of 2.
        var count = parameters.limit() < 0 ? bytes.length : (int) Math.min(bytes.length, parameters.limit());
        var tokens = new ArrayList<Token>();
        if (count == 0) {
            // A count of 0, from an empty resource or a limit of 0, replaces the directive with
            // the if_empty tokens only, without prefix or suffix.
            tokens.addAll(parameters.ifEmpty());
        } else {
            tokens.addAll(parameters.prefix());
            for (int i = 0; i < count; i++) {
                if (i > 0)
                    tokens.add(new Token(TokenKind.PUNCTUATOR, Punctuator.COMMA.spelling(), span));
                // Java bytes are signed, so & 0xFF turns a byte of -1 into 255. Every constant
                // after the first carries LEADING_WHITESPACE, so the list spells as 1, 2, 255.
                tokens.add(new Token(TokenKind.PP_NUMBER, Integer.toString(bytes[i] & 0xFF), span,
                        i > 0 ? Token.LEADING_WHITESPACE : 0));
            }
            tokens.addAll(parameters.suffix());
        }
        // The expander reads these before the line after the directive.
        for (int i = tokens.size() - 1; i >= 0; i--)
            pending.push(tokens.get(i));
    }

    /** Executes {@code #line}: a line number for the next line, and optionally a file name. */
    private void line(List<Token> rest, Span span, Frame frame) {
        directives.add(new DirectiveUse("line", span, null));
        // The operands are macro-expanded first, so the number and the name of a #line may come
        // from macros.
        var expanded = expander.expandList(rest);
        var digits = expanded.isEmpty() ? null : expanded.get(0);
        // Only a digits-only pp-number, optionally followed by exactly one string literal, is
        // accepted.
        if (digits == null || digits.kind() != TokenKind.PP_NUMBER || !digits.text().chars().allMatch(Character::isDigit)
                || expanded.size() > 2
                || expanded.size() == 2 && expanded.get(1).kind() != TokenKind.STRING_LITERAL) {
            sink.report(DiagnosticCode.INVALID_LINE_DIRECTIVE, span);
            return;
        }
        var number = IntegerLiteral.parse(digits, sink).longBits();
        // next is the number of the line after the directive, found from the directive span's end
        // clamped to the file length. With number 100 and next 8, lineDelta becomes 92, which
        // __LINE__ adds to each later physical line number.
        var next = frame.file.lineMap().lineOf(Math.min(span.end(), frame.file.length())) + 1;
        frame.lineDelta = (int) (number - next);
        if (expanded.size() == 2)
            frame.presumedName = Spelling.destringize(expanded.get(1).text());
    }

    /** Executes a pragma; only {@code once} has an effect. */
    private void pragma(List<Token> tokens, SourceFile file) {
        if (tokens.size() == 1 && tokens.get(0).isIdentifier("once"))
            onceOnly.add(file.id());
    }

    /**
     * Executes a {@code _Pragma ( string-literal )} operator met in the expanded tokens, as the
     * {@code #pragma} its destringized literal spells.
     *
     * @return a token read past a malformed operator, to be read again; otherwise {@code null}.
     */
    private @Nullable Token pragmaOperator(Token name) {
        // Each token is read only if the one before it fit the form, so on a break the last token
        // read is the offending one, and it is handed back.
        var open = expander.next();
        var literal = open.is(Punctuator.LEFT_PAREN) ? expander.next() : open;
        var close = literal.kind() == TokenKind.STRING_LITERAL ? expander.next() : literal;
        var span = name.span();
        // The span grows to the ')' only when the ')' has a position in the same source as the
        // _Pragma name.
        if (close.is(Punctuator.RIGHT_PAREN) && !close.span().isNone()
                && close.span().sourceId() == span.sourceId())
            span = span.union(close.span());
        directives.add(new DirectiveUse("pragma", span, null));
        if (!open.is(Punctuator.LEFT_PAREN) || literal.kind() != TokenKind.STRING_LITERAL
                || !close.is(Punctuator.RIGHT_PAREN)) {
            sink.report(DiagnosticCode.INVALID_PRAGMA_OPERATOR, span);
            // The token that broke the operator is read again.
            return !open.is(Punctuator.LEFT_PAREN) ? open : literal.kind() != TokenKind.STRING_LITERAL ? literal : close;
        }
        var text = Spelling.destringize(literal.text());
        // The destringized text is lexed as a separate source of its own, and the resulting tokens
        // are applied to the file on top of the stack.
        var lexer = new PreprocessingLexer(new SourceFile(0, "<pragma>", text), sink);
        var tokens = new ArrayList<Token>();
        for (var token = lexer.next(); !token.isEndOfFile(); token = lexer.next()) {
            if (token.kind() != TokenKind.NEWLINE)
                tokens.add(token);
        }
        var frame = frames.peek();
        // With no open frame, as after the main file has ended, there is no file for once to mark.
        if (frame != null)
            pragma(tokens, frame.file);
        return null;
    }

    /** Reports tokens left after a directive's operands. */
    private void extraTokens(List<Token> extra, String directive) {
        if (!extra.isEmpty())
            sink.report(DiagnosticCode.EXTRA_TOKENS_AFTER_DIRECTIVE, extra.get(0).span(), "directive", directive);
    }

    // --- macros -----------------------------------------------------------------------

    /** Lexes a predefined macro's replacement; its tokens have no source position. */
    private List<Token> predefined(String text) {
        // Spans are dropped to Span.NONE so these tokens point at no file, matching the
        // definition's own Span.NONE.
        var lexer = new PreprocessingLexer(new SourceFile(0, "<predefined>", text), sink);
        var tokens = new ArrayList<Token>();
        for (var token = lexer.next(); !token.isEndOfFile(); token = lexer.next()) {
            if (token.kind() != TokenKind.NEWLINE)
                tokens.add(new Token(token.kind(), token.text(), Span.NONE, token.flags()));
        }
        return tokens;
    }

    /** Expands a builtin macro at the place its name was read. */
    private @Nullable List<Token> builtin(MacroDefinition definition, Token name) {
        var at = name.span();
        // The frame is found by the name's source id, so __LINE__ in an included file uses that
        // file's line map and #line state.
        var frame = frameOf(at);
        return switch (definition.name()) {
            case "__LINE__" -> {
                var line = at.isNone() || frame == null ? 0
                        : frame.file.lineMap().lineOf(Math.min(at.start(), frame.file.length())) + frame.lineDelta;
                yield List.of(new Token(TokenKind.PP_NUMBER, Integer.toString(line), at));
            }
            case "__FILE__" -> {
                // A name set by #line wins over the file's path. With no open frame the path comes
                // from the SourceManager, and a name without a span gives an empty string.
                var file = frame != null ? frame.presumedName != null ? frame.presumedName : frame.file.path()
                        : at.isNone() ? "" : sources.get(at.sourceId()).path();
                yield List.of(new Token(TokenKind.STRING_LITERAL, quoted(file), at));
            }
            // Date and time come from the options rather than the clock, so the same options
            // always give the same text.
            case "__DATE__" -> List.of(new Token(TokenKind.STRING_LITERAL, quoted(options.date()), at));
            case "__TIME__" -> List.of(new Token(TokenKind.STRING_LITERAL, quoted(options.time()), at));
            // Any other name gives null; the constructor defines only these four as builtins.
            default -> null;
        };
    }

    /** Spells a text as a string literal, escaping each quote and backslash. */
    private static String quoted(String text) {
        var literal = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            var c = text.charAt(i);
            // Only quotes and backslashes are escaped, so a path C:\x becomes the literal "C:\\x".
            if (c == '"' || c == '\\')
                literal.append('\\');
            literal.append(c);
        }
        return literal.append('"').toString();
    }

    /** The file being read that a span lies in, innermost first, or {@code null}. */
    private @Nullable Frame frameOf(Span span) {
        // frames iterates innermost first, so for a file that includes itself, the most recent
        // copy's frame is used.
        for (var frame : frames) {
            if (frame.file.id() == span.sourceId())
                return frame;
        }
        return null;
    }
}
