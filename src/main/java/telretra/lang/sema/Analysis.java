/*
 * Holds the state that the semantic analysis passes share, and creates those passes. Each analyzer
 * (types, constants, expressions, initializers, statements, declarations) receives this instance
 * and reaches the others and the shared tables through its fields. The current scope and the
 * current function are mutable cursors: callers push or enter a scope and must pop it again, and
 * they bracket function bodies with enterFunction and leaveFunction. Every symbol and tag is
 * created here, so each one gets a sequential id and is added to the model tables. Expression
 * results are recorded here for later lookup.
 */
package telretra.lang.sema;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.ast.Expression;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.EnumType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.TagDeclaration;

/// State shared by the analysis passes.
final class Analysis {
    final DiagnosticSink sink;
    final DataLayout layout;
    final ModelTables tables;
    final TypeResolver types;
    final ExpressionAnalyzer expressions;
    final ConstantFolder constants;
    final InitializerAnalyzer initializers;
    final StatementAnalyzer statements;
    final DeclarationAnalyzer declarations;
    /**
     * The innermost scope that is active now. It starts at the file scope and only changes through
     * pushScope, enterScope and popScope.
     */
    private Scope scope;
    /**
     * Null at file scope, so code that needs a function must call requireFunction instead of
     * reading this field directly.
     */
    private @Nullable FunctionContext function;
    /**
     * One counter is shared by variables, functions, typedefs, enum constants and labels, so no
     * two symbols of any kind get the same index.
     */
    private int nextSymbolIndex;
    /**
     * Tags are numbered by their own counter, so a tag id can equal a symbol index.
     */
    private int nextTagId;

    /// State for the function currently being analysed.
    static final class FunctionContext {
        final FunctionSymbol function;
        /// The scope in which labels are declared.
        final Scope labelScope;
        /// The body's block scope.
        final Scope bodyScope;
        /**
         * Holds one context for each switch statement that the code pushes while it walks a body.
         */
        final Deque<SwitchContext> switches = new ArrayDeque<>();
        /**
         * Starts at zero for each new context.
         */
        int loopDepth;

        FunctionContext(final FunctionSymbol function, final Scope labelScope, final Scope bodyScope) {
            this.function = function;
            this.labelScope = labelScope;
            this.bodyScope = bodyScope;
        }

        /**
         * Comes from the function symbol's type, so it always matches the declared signature.
         */
        CType returnType() { return function.type().returnType(); }
    }

    /// State for one switch statement.
    static final class SwitchContext {
        final CType controllingType;
        final List<SwitchTable.Case> cases = new ArrayList<>();
        /**
         * BigInteger compares by value, so equal case constants land in one set entry whatever
         * their width or sign.
         */
        final Set<BigInteger> caseValues = new HashSet<>();
        /**
         * Stays null until a default label is stored for this switch.
         */
        @Nullable DefaultLabel defaultLabel;

        SwitchContext(final CType controllingType) { this.controllingType = controllingType; }
    }

    /**
     * The layout is taken from the tables rather than passed in separately, and the scope starts
     * at the tables' file scope. The analyzers are built last, each with this instance, so they
     * can reach the sink, layout and tables through it.
     */
    Analysis(final DiagnosticSink sink, final ModelTables tables) {
        this.sink = sink;
        this.layout = tables.layout;
        this.tables = tables;
        this.scope = tables.fileScope;
        this.types = new TypeResolver(this);
        this.constants = new ConstantFolder(this);
        this.expressions = new ExpressionAnalyzer(this);
        this.initializers = new InitializerAnalyzer(this);
        this.statements = new StatementAnalyzer(this);
        this.declarations = new DeclarationAnalyzer(this);
    }

    /// Reports a diagnostic at `span`.
    void report(final DiagnosticCode code, final Span span, final Object... namesAndValues) {
        sink.report(code, span, namesAndValues);
    }

    /// Reports a diagnostic that points back at a `previous_declaration` note.
    void reportWithPrevious(final DiagnosticCode code, final Span span,
                            final Span previous, final Object... namesAndValues) {
        final Diagnostic base = Diagnostic.of(code, span, namesAndValues);
        // The main diagnostic's "name" argument, if any, is reused in the note. For example,
        // reporting with "name", "x" gives a note with {name=x}. Without a name, the note gets an
        // empty map.
        final Object name = base.arguments().get("name");
        final Map<String, Object> noteArguments =
                name == null ? Map.of() : Map.of("name", name);
        sink.report(base.withNote(new DiagnosticNote(
                "previous_declaration", previous, noteArguments)));
    }

    /// Reports a diagnostic with one attached note.
    void reportWithNote(final DiagnosticCode code, final Span span, final DiagnosticNote note,
                        final Object... arguments) {
        sink.report(Diagnostic.of(code, span, arguments).withNote(note));
    }

    /// Reports a diagnostic whose message names a similar identifier as a note.
    void reportWithSimilar(final DiagnosticCode code, final Span span, final String noteName,
                           final @Nullable String similar, final Span similarSpan, final List<Object> namesAndValues) {
        // The caller's list is copied, so appending the "similar" pair below never changes it.
        final List<Object> arguments = new ArrayList<>(namesAndValues);
        final Diagnostic diagnostic;
        // With no similar identifier, the diagnostic goes out without any note and without a
        // "similar" argument.
        if (similar == null) {
            diagnostic = Diagnostic.of(code, span, arguments.toArray());
        } else {
            // Arguments are flat name/value pairs, so the name and the value are added as two
            // entries, for example "similar", "count".
            arguments.add("similar");
            arguments.add(similar);
            diagnostic = Diagnostic.of(code, span, arguments.toArray()).withNote(
                    new DiagnosticNote(noteName, similarSpan, Map.of("similar", similar)));
        }
        sink.report(diagnostic);
    }

    /// Reports a C construct semantic analysis does not accept.
    void unsupported(final Span span, final Phrase construct) {
        sink.report(DiagnosticCode.UNSUPPORTED_CONSTRUCT, span,
                "construct", construct);
    }

    /**
     * Reports the keyword by its source spelling instead of passing the Keyword object as the
     * argument.
     */
    void unsupported(final Span span, final Keyword construct) {
        sink.report(DiagnosticCode.UNSUPPORTED_CONSTRUCT, span,
                "construct", construct.spelling());
    }

    Scope scope() { return scope; }

    boolean atFileScope() { return scope.kind() == Scope.Kind.FILE; }

    /// Enters a new child scope owned by `opener` and returns it.
    Scope pushScope(final Scope.Kind kind, final @Nullable AstNode opener) {
        // The new scope's parent is the current one. Storing it under its opener lets a later pass
        // find the same scope and re-enter it.
        scope = new Scope(kind, scope);
        if (opener != null) tables.scopes.put(opener, scope);
        return scope;
    }

    /// Re-enters an existing scope.
    void enterScope(final Scope existing) { scope = existing; }

    void popScope() {
        // Only the file scope has no parent, so an unbalanced pop fails here instead of leaving
        // the scope null.
        scope = scope.parent().orElseThrow(() -> new IllegalStateException("Cannot leave the file scope"));
    }

    @Nullable
    FunctionContext function() { return function; }

    /**
     * Used where being inside a function is a precondition. Calling it at file scope throws.
     */
    FunctionContext requireFunction() {
        if (function == null) throw new IllegalStateException("Not inside a function");
        return function;
    }

    /**
     * Replaces any current context without saving it, so function contexts do not nest.
     */
    void enterFunction(final FunctionContext context) { this.function = context; }

    void leaveFunction() { this.function = null; }

    /// Creates a variable symbol, registering it in the model tables.
    VariableSymbol newVariable(final String name, final CType type, final StorageDuration duration,
                               final Linkage linkage, final Span span, final boolean isParameter,
                               final boolean isConstexpr, final boolean isDefinition,
                               final Set<StandardAttribute> attributes) {
        // Variables with static storage are also added to the globals list, in addition to the
        // general symbol list.
        final VariableSymbol symbol = new VariableSymbol(nextSymbolIndex++, name, type, duration, linkage, span,
                isParameter, isConstexpr, isDefinition, attributes);
        tables.symbols.add(symbol);
        if (symbol.hasStaticStorage()) tables.globals.add(symbol);
        return symbol;
    }

    /// Creates a function symbol, registering it in the model tables.
    FunctionSymbol newFunction(final String name, final FunctionType type, final Linkage linkage,
                               final Span span, final boolean isInline,
                               final boolean isNoreturn, final Set<StandardAttribute> attributes) {
        final FunctionSymbol symbol = new FunctionSymbol(nextSymbolIndex++, name, type, linkage, span,
                isInline, isNoreturn, attributes);
        tables.symbols.add(symbol);
        // Each call adds an entry, so a function declared twice appears here twice, as two
        // distinct symbols.
        tables.functionDeclarations.add(symbol);
        return symbol;
    }

    /// Creates a typedef symbol, registering it in the model tables.
    TypedefSymbol newTypedef(final String name, final CType type, final Span span) {
        final TypedefSymbol symbol = new TypedefSymbol(nextSymbolIndex++, name, type, span);
        tables.symbols.add(symbol);
        return symbol;
    }

    /// Creates an enum constant symbol, registering it in the model tables.
    EnumConstantSymbol newEnumConstant(final String name, final long value, final EnumType type, final Span span) {
        final EnumConstantSymbol symbol = new EnumConstantSymbol(nextSymbolIndex++, name, value, type, span);
        tables.symbols.add(symbol);
        return symbol;
    }

    /**
     * Creates a label symbol and adds it to the symbol list.
     */
    LabelSymbol newLabel(final String name, final Span span, final boolean isDefined) {
        final LabelSymbol symbol = new LabelSymbol(nextSymbolIndex++, name, span, isDefined);
        tables.symbols.add(symbol);
        return symbol;
    }

    /// Creates a tag declaration, registering it in the model tables.
    TagDeclaration newTag(final TagDeclaration.Kind kind, final @Nullable String name, final Span span) {
        // The name may be null. The tag still gets a fresh id and is added to the tag list.
        final TagDeclaration tag = new TagDeclaration(nextTagId++, kind, name, span);
        tables.tags.add(tag);
        return tag;
    }

    /// Records the analysis result for `expression` and returns it.
    ExpressionInfo record(final Expression expression, final ExpressionInfo info) {
        // Returns `info` itself, so callers can record and return a result in one expression.
        tables.expressions.put(expression, info);
        return info;
    }

    /// Returns the recorded analysis of `expression`.
    ExpressionInfo infoOf(final Expression expression) {
        final ExpressionInfo info = tables.expressions.get(expression);
        // A missing entry means the expression was read before it was analysed. Callers must
        // analyse an operand before they ask for its info.
        if (info == null) {
            throw new IllegalStateException(
                    "Expression not yet analysed: " + expression);
        }
        return info;
    }

    /// Records the converted type of `expression`.
    void recordConverted(final Expression expression, final CType type) {
        // Stored separately from the expression's recorded info.
        tables.convertedTypes.put(expression, type);
    }

    /**
     * Returns the type's own spelling, for use in diagnostic arguments.
     */
    static String spell(final CType type) { return type.spelling(); }
}
