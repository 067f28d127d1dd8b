/*
 * Walks a translation unit's external declarations in source order and turns each named declarator
 * into a typedef, function or variable symbol. Along the way it checks storage classes, linkage
 * and redeclarations against the current scope and the file scope held in the shared analysis. A
 * simple declaration flows through declarators and initDeclarator, then into typedef,
 * functionDeclaration or object. A function definition pushes a function scope and a body scope,
 * declares its symbol, then hands the body to the statement analyzer before popping both scopes.
 * State kept across the unit is the list of tentative definitions, completed once every
 * declaration has been seen, and the identity set of register variables.
 */
package telretra.lang.sema;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.compat.MatchException;
import telretra.compat.RuntimeCompat;
import telretra.lang.ast.AttributeDeclaration;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.DeclarationSpecifier;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.ExpressionInitializer;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.Initializer;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.StaticAssertDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.EncodingPrefix;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.PointerType;
import telretra.lang.types.Qualifiers;

/// Analyzes declarations: typedefs, object and function declarators,
/// function definitions, storage-class validity, linkage and tentative
/// definitions.
final class DeclarationAnalyzer {

    /**
     * Shared analysis state; symbol tables, scopes, the type resolver, the expression, initializer
     * and statement analyzers and diagnostic reporting are all reached through it.
     */
    private final Analysis analysis;

    /// Names of the parameterless variadic builtins injected into every
    /// variadic function's body.
    static final String VA_COUNT = "__telretra_va_count";
    /**
     * VA_BASE is declared with a pointer-to-long-long type and VA_COUNT with int; see
     * declareVariadicBuiltins.
     */
    static final String VA_BASE  = "__telretra_va_base";

    /**
     * Identity-based, so membership means this exact symbol object rather than an equal one;
     * object fills it for `register` declarations and isRegister reads it.
     */
    private final Set<VariableSymbol> registers = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * File-scope objects declared with an incomplete type and no initializer, in first-seen order;
     * a redeclared symbol is listed once. completeTentativeDefinitions walks it after the whole
     * unit.
     */
    private final List<VariableSymbol> tentative = new ArrayList<>();

    /// Set while a `for`-init declaration is being analyzed.
    private boolean inForClause;

    DeclarationAnalyzer(final Analysis analysis) {
        this.analysis = analysis;
    }

    /// Whether a variable was declared `register`.
    boolean isRegister(final VariableSymbol variable) {
        return registers.contains(variable);
    }

    /// Spelling of the offending storage class for diagnostics (`thread_local`
    /// or `constexpr` when no storage class was present).
    private static String storageSpelling(final TypeResolver.Specifiers specifiers) {
        // Used for function storage errors, which thread_local or constexpr can trigger with no
        // storage class present. A storage class that is present is spelled even when another flag
        // caused the report, e.g. `extern constexpr` on a definition spells `extern`.
        final StorageClass storage = specifiers.storageClass();
        if (storage != null) return storage.keyword().spelling();
        return specifiers.isThreadLocal() ? "thread_local" : "constexpr";
    }


    // =========================================================================
    // Translation unit and tentative definitions
    // =========================================================================

    void analyzeUnit(final TranslationUnit unit) {
        // Declarations are handled in source order, so each one sees the symbols declared by those
        // before it, and the tentative list grows as objects appear.
        for (final ExternalDeclaration external : unit.declarations()) {
            switch (external) {
                case FunctionDefinition fn -> functionDefinition(fn);
                case Declaration declaration -> declaration(declaration);
            }
        }
        // Must come after the loop: a later redeclaration or initialization can still complete a
        // tentative object's type, and only types still incomplete here are fixed up or reported.
        completeTentativeDefinitions();
        // Runs last, so every function body in the unit has already been analyzed before a
        // function's used and defined marks are read.
        reportUndefinedStaticFunctions();
    }

    /// Reports internal-linkage functions that are used but never defined
    /// in the unit.
    private void reportUndefinedStaticFunctions() {
        for (final FunctionSymbol function : analysis.tables.functionDeclarations) {
            // Only symbols in functionDeclarations are checked; a static function that is declared
            // and used but never given a body is reported at its declaration span.
            if (function.linkage() == Linkage.INTERNAL && function.isUsed() && !function.isDefined()) {
                analysis.report(DiagnosticCode.UNDEFINED_STATIC_FUNCTION, function.span(),
                        "name", function.name());
            }
        }
    }

    /// C11 6.9.2p2: a tentative definition with incomplete type becomes a
    /// definition of length 1 (arrays); anything else still incomplete is
    /// an error at the end of the unit.
    private void completeTentativeDefinitions() {
        for (final VariableSymbol symbol : tentative) {
            final CType type = symbol.type();
            if (type.isComplete()) continue;
            // Example: `int a[];` at file scope with nothing later completing it becomes `int
            // a[1]`, with the bound built at the symbol's span. A variable-length array or an
            // incomplete struct falls through to the report instead.
            if (type instanceof ArrayType array && !array.isVariableLength()) {
                symbol.setType(analysis.types.boundedArray(array.element(),
                        BigInteger.ONE, symbol.span()));
            } else {
                analysis.report(DiagnosticCode.INCOMPLETE_TYPE, symbol.span(),
                        "type", Analysis.spell(type));
            }
        }
    }


    // =========================================================================
    // Declarations
    // =========================================================================

    /// A declaration inside a block.
    void analyzeBlockDeclaration(final Declaration declaration) {
        declaration(declaration);
    }

    /// A declaration in a `for` clause.
    void analyzeForDeclaration(final Declaration declaration) {
        // Specifiers are resolved here, not in simpleDeclaration, so the for-clause storage check
        // runs before any declarator; static_assert and attribute declarations take the ordinary
        // path.
        if (declaration instanceof SimpleDeclaration simple) {
            // Only auto or register storage (or none) is permitted in a
            // `for` init clause; `thread_local` is rejected as well.
            final TypeResolver.Specifiers specifiers =
                    analysis.types.resolve(simple.specifiers(), simple.attributes());
            final StorageClass storage = specifiers.storageClass();
            // Example: `for (static int i = 0; ...)` is reported as `static (for)`, and `for
            // (thread_local int i ...)`, which has no storage class, as `thread_local (for)`. The
            // declarators are analyzed even after a report.
            final boolean allowed = !specifiers.isThreadLocal()
                    && (storage == null || storage == StorageClass.AUTO
                    || storage == StorageClass.REGISTER);
            if (!allowed) {
                analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION,
                        simple.specifiers().span(), "specifiers",
                        (storage == null ? "thread_local" : storage.keyword().spelling())
                                + " (for)");
            }
            // The flag keeps object from adding its own block-scope thread_local report for this
            // clause; finally clears it even if analysis throws, so later block declarations are
            // unaffected.
            inForClause = true;
            try { declarators(simple, specifiers); }
            finally { inForClause = false; }
        } else {
            declaration(declaration);
        }
    }

    private void declaration(final Declaration declaration) {
        switch (declaration) {
            case SimpleDeclaration simple -> simpleDeclaration(simple);
            case StaticAssertDeclaration assertion -> analyzeStaticAssert(assertion);
            // An attribute-declaration declares nothing.
            case AttributeDeclaration ignored -> { }
        }
    }

    /// C23 6.7.11: a zero constant condition fails the assertion. The
    /// optional string-literal message is analyzed and folded into the
    /// diagnostic.
    void analyzeStaticAssert(final StaticAssertDeclaration assertion) {
        // The condition is folded first; only a condition that folds to a zero constant fails, and
        // a null result produces no failure report here.
        final IntegerValue condition = analysis.expressions.integerConstant(assertion.condition());
        String message = "";
        final StringLiteral messageExpression = assertion.message();
        if (messageExpression != null) {
            analysis.expressions.analyze(messageExpression);
            // The message literal is analyzed and recorded with its own type as its converted
            // type, whether or not the assertion fails, before messageText reads the string
            // tables.
            analysis.recordConverted(messageExpression, analysis.infoOf(messageExpression).type());
            message = messageText(messageExpression);
        }
        if (condition != null && condition.isZero()) {
            analysis.report(DiagnosticCode.STATIC_ASSERTION_FAILED, assertion.span(),
                    "message", message, "hasMessage", messageExpression != null);
        }
    }

    /// The static assertion's message, decoded per its prefix: byte-encoded
    /// messages are their bytes as UTF-8, `u` is UTF-16 code units, others
    /// are code points. The stored units include the terminator, which is
    /// not part of the message.
    private String messageText(final StringLiteral messageExpression) {
        // A literal with no interned index yields an empty message rather than failing.
        final Integer index = analysis.tables.stringIndices.get(messageExpression);
        if (index == null) return "";
        final telretra.lang.lex.StringLiteral literal = analysis.tables.stringConstants.get(index);
        if (literal.prefix().isByteEncoded()) {
            final byte[] bytes = literal.bytes();
            // `length - 1` drops the stored terminator: the bytes `o`, `k`, 0 decode to "ok".
            return new String(bytes, 0, bytes.length - 1, StandardCharsets.UTF_8);
        }
        final int[] units = literal.codeUnits();
        final StringBuilder text = new StringBuilder();
        // The loop bound likewise stops before the final unit, the terminator.
        for (int i = 0; i < units.length - 1; i++) {
            // UTF-16 units are appended one char at a time, so a surrogate pair stays paired in
            // the Java string. Other prefixes store code points, and anything outside 0..0x10FFFF
            // becomes '?' so appendCodePoint cannot throw.
            if (literal.prefix() == EncodingPrefix.UTF16) text.append((char) units[i]);
            else text.appendCodePoint(units[i] < 0 || units[i] > 0x10FFFF ? '?' : units[i]);
        }
        return text.toString();
    }

    private void simpleDeclaration(final SimpleDeclaration declaration) {
        // A lone tagged struct/union/enum reference with no declarators
        // declares that tag.
        if (declaration.declarators().isEmpty() && isStandaloneTag(declaration)) {
            // Such a declaration skips specifier resolution and the storage checks and goes
            // straight to declaring the tag.
            standaloneTag(declaration);
            return;
        }
        // Everything else goes through declarators, including a no-declarator declaration that is
        // not a bare tag reference, such as `struct s { int x; };`, for which the declarator loop
        // does nothing.
        final TypeResolver.Specifiers specifiers =
                analysis.types.resolve(declaration.specifiers(), declaration.attributes());
        declarators(declaration, specifiers);
    }

    /// A declaration whose only specifier is a tagged struct/union/enum
    /// reference without a body, such as `struct s;`.
    private static boolean isStandaloneTag(final SimpleDeclaration declaration) {
        final List<DeclarationSpecifier> specifiers = declaration.specifiers().specifiers();
        // Any additional specifier, as in `const struct s;` or `static struct s;`, disqualifies
        // the declaration, as does a body or a missing tag.
        if (specifiers.size() != 1) return false;
        return switch (specifiers.getFirst()) {
            case StructOrUnionSpecifier s -> !s.definition() && s.tag() != null;
            case EnumSpecifier e -> !e.definition() && e.tag() != null;
            default -> false;
        };
    }

    /// Declare the tag described by the specifiers, with no declarator.
    private void standaloneTag(final SimpleDeclaration declaration) {
        final DeclarationSpecifier specifier = declaration.specifiers().specifiers().getFirst();
        switch (specifier) {
            // This is the only place in this analyzer that calls these resolvers, and it always
            // passes true.
            case StructOrUnionSpecifier s -> analysis.types.resolveStructOrUnion(s, true);
            case EnumSpecifier e -> analysis.types.resolveEnum(e, true);
            // isStandaloneTag admits only those two specifier kinds
            default -> { }
        }
    }

    private void declarators(final SimpleDeclaration declaration,
                             final TypeResolver.Specifiers specifiers) {
        // Scope is sampled once, so every declarator of the declaration uses the same file-scope
        // decision.
        final boolean fileScope = analysis.atFileScope();
        // The storage-class check runs once per declaration, not per declarator, and is skipped
        // when there are no declarators.
        checkStorageClass(specifiers, fileScope, declaration.declarators().isEmpty());

        final List<InitDeclarator> declarators = declaration.declarators();
        // auto type deduction is single-declarator.
        final boolean inference = !specifiers.hasTypeSpecifier()
                && specifiers.storageClass() == StorageClass.AUTO;
        // Example: `auto a = 1, b = 2;` is reported at b's span with count 2, but both declarators
        // are still analyzed, each inferring its own type.
        if (inference && declarators.size() > 1) {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, declarators.get(1).span(),
                    "context", "auto", "expected", Phrase.SINGLE_DECLARATOR,
                    "actual", Phrase.DECLARATOR_COUNT, "count", declarators.size());
        }
        for (final InitDeclarator declarator : declarators) {
            initDeclarator(declarator, specifiers, fileScope);
        }
    }

    private void checkStorageClass(final TypeResolver.Specifiers specifiers,
                                   final boolean fileScope, final boolean noDeclarators) {
        final StorageClass storage = specifiers.storageClass();
        // With no declarators or no storage class there is nothing to check here. Storage errors
        // on functions are checked later, in functionDeclaration and functionDefinition.
        if (noDeclarators || storage == null) return;
        // `auto` without an explicit type specifier is type inference and
        // is permitted at file and block scope alike.
        final boolean inference = storage == StorageClass.AUTO && !specifiers.hasTypeSpecifier();
        // So `auto int x;` and `register int x;` at file scope are reported, while `auto x = 1;`
        // is not. Block scope is never reported here.
        if (fileScope && !inference && (storage == StorageClass.AUTO || storage == StorageClass.REGISTER)) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION,
                    specifiers.span(), "specifiers",
                    storage.keyword().spelling() + " (file scope)");
        }
    }


    // =========================================================================
    // Declarators
    // =========================================================================

    private void initDeclarator(final InitDeclarator initDeclarator,
                                final TypeResolver.Specifiers specifiers, final boolean fileScope) {
        final Declarator declarator = initDeclarator.declarator();
        CType base = specifiers.type();
        if (!specifiers.hasTypeSpecifier() && specifiers.storageClass() == StorageClass.AUTO) {
            // With `auto` and no type specifier, inferredType replaces the specifier type; the
            // declarator is then applied on top of whichever base is chosen.
            base = inferredType(initDeclarator, specifiers);
        }
        // A null scope is passed here, while functionDefinition passes its body scope.
        final TypeResolver.Declared declared = analysis.types.declare(declarator, base, null);
        final Identifier name = declared.name();
        // No symbol is created or recorded for an abstract declarator.
        if (name == null) return; // abstract declarator in a declaration: ignore

        final Set<StandardAttribute> attributes =
                EnumSet.noneOf(StandardAttribute.class);
        attributes.addAll(specifiers.attributes());
        // Specifier attributes and declarator attributes are merged; a repeated attribute
        // collapses into one entry in the enum set.
        attributes.addAll(declared.attributes());

        final CType type = declared.type();
        // typedef is checked before the type's shape, so a typedef of a function type becomes a
        // TypedefSymbol, not a function declaration.
        if (specifiers.isTypedef()) {
            // Function declarations never make this call; only typedefs and objects report
            // function specifiers, each with its own context word.
            analysis.types.reportFunctionSpecifiers(specifiers, "typedef");
            typedef(initDeclarator, name, type);
        } else if (type instanceof FunctionType fn) {
            functionDeclaration(initDeclarator, name, fn, specifiers, attributes, fileScope);
        } else {
            analysis.types.reportFunctionSpecifiers(specifiers, "object");
            object(initDeclarator, name, type, specifiers, attributes, fileScope);
        }
    }

    /// Type of an `auto` declarator: the converted type of its expression
    /// initializer, expected on a plain identifier declarator; without an
    /// expression initializer it falls back to `int`.
    private CType inferredType(final InitDeclarator initDeclarator,
                               final TypeResolver.Specifiers specifiers) {
        final Initializer initializer = initDeclarator.initializer();
        final Identifier name = TypeResolver.nameOf(initDeclarator.declarator());
        if (initializer instanceof ExpressionInitializer expression) {
            // A parenthesized declarator also counts as plain, e.g. `auto (x) = 1;`. Any other
            // declarator shape is reported, but the type is still inferred and returned.
            if (!(initDeclarator.declarator() instanceof IdentifierDeclarator)
                    && !(initDeclarator.declarator() instanceof ParenthesizedDeclarator)) {
                analysis.report(DiagnosticCode.TYPE_MISMATCH, initDeclarator.declarator().span(),
                        "context", "auto", "expected", Phrase.PLAIN_IDENTIFIER,
                        "actual", Phrase.DECLARATOR);
            }
            // The initializer is analyzed before the declarator's symbol is created, so the name
            // being declared is not yet in scope at this call.
            final CType type = analysis.expressions.convertValue(expression.expression());
            // Qualifiers written with `auto` carry over; e.g. `const auto x = 1.0;` yields a
            // const-qualified double.
            return type.qualified(specifiers.type().qualifiers());
        } else {
            analysis.report(DiagnosticCode.MISSING_TYPE_SPECIFIER, initDeclarator.span(),
                    "name", name.name());
            // Falls back to int, keeping the written qualifiers, so later steps still have a type.
            return IntegerType.INT.qualified(specifiers.type().qualifiers());
        }
    }


    // =========================================================================
    // typedef
    // =========================================================================

    private void typedef(final InitDeclarator initDeclarator, final Identifier name, final CType type) {
        if (initDeclarator.initializer() != null) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION,
                    initDeclarator.span(), "specifiers", "typedef with initializer");
            // The initializer is still analyzed through skipInitializer, so its expressions are
            // checked; the typedef is then declared as usual.
            skipInitializer(initDeclarator.initializer());
        }
        // Redefining a typedef in the same scope with a compatible type
        // reuses the existing symbol.
        final Symbol previous = analysis.scope().lookupLocal(name.name()).orElse(null);
        // Only the current scope is searched, so `typedef int T; typedef int T;` in one scope
        // records the second declarator against the first symbol, while an inner scope gets a new
        // symbol.
        if (previous instanceof TypedefSymbol existing && existing.type().isCompatibleWith(type)) {
            record(initDeclarator, existing);
            return;
        }
        // Any other local symbol of this name, or an incompatible typedef, is reported, yet a new
        // typedef is still declared so analysis continues with the new type.
        if (previous != null) {
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(),
                    previous.span(), "name", name.name());
        }
        final TypedefSymbol symbol = analysis.newTypedef(name.name(), type, name.span());
        analysis.scope().declare(name.name(), symbol);
        record(initDeclarator, symbol);
    }

    private void skipInitializer(final @Nullable Initializer initializer) {
        if (initializer == null) return;
        // The discarded initializer is analyzed against int with both flags false, so its
        // subexpressions are checked without binding the result to any symbol.
        analysis.initializers.analyze(IntegerType.INT, initializer, false, false, initializer.span());
    }

    private void record(final InitDeclarator initDeclarator, final Symbol symbol) {
        // The declaration table and the declarator map both get the symbol. Typedefs, function
        // declarations and objects all record this way, and functionDefinition performs the same
        // two steps inline.
        analysis.tables.declarations.put(initDeclarator, symbol);
        analysis.types.recordDeclarator(initDeclarator.declarator(), symbol);
    }


    // =========================================================================
    // Functions
    // =========================================================================

    private void functionDeclaration(final InitDeclarator initDeclarator, final Identifier name,
                                     final FunctionType type, final TypeResolver.Specifiers specifiers,
                                     final Set<StandardAttribute> attributes, final boolean fileScope) {
        if (initDeclarator.initializer() != null) {
            // A function declarator with an initializer, e.g. `int f(void) = 0;`, is reported and
            // the initializer discarded, but the function is still declared.
            analysis.report(DiagnosticCode.TYPE_MISMATCH, initDeclarator.initializer().span(),
                    "context", Phrase.INITIALIZER, "expected", Phrase.OBJECT,
                    "actual", Phrase.FUNCTION_NAMED, "name", name.name());
            skipInitializer(initDeclarator.initializer());
        }
        final StorageClass storage = specifiers.storageClass();
        // Example: `static int f(void);` inside a block is reported, while `extern` or no storage
        // class is accepted at either scope. The declaration still proceeds after a report, and
        // `static` still yields internal linkage.
        final boolean invalidStorage = specifiers.isThreadLocal()
                || specifiers.isConstexpr()
                || storage == StorageClass.AUTO || storage == StorageClass.REGISTER
                || (!fileScope && storage == StorageClass.STATIC);
        if (invalidStorage) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION,
                    specifiers.span(), "specifiers", storageSpelling(specifiers) + " (function)");
        }
        // The `false` passed as isDefinition makes this a declaration only.
        final FunctionSymbol symbol =
                declareFunction(name, type, specifiers, attributes, fileScope, false, name.span());
        record(initDeclarator, symbol);
    }

    private FunctionSymbol declareFunction(final Identifier name, final FunctionType type,
                                           final TypeResolver.Specifiers specifiers,
                                           final Set<StandardAttribute> attributes,
                                           final boolean fileScope, final boolean isDefinition,
                                           final Span span) {
        final boolean isStatic = specifiers.storageClass() == StorageClass.STATIC;
        final boolean noreturn = specifiers.isNoreturn()
                || attributes.contains(StandardAttribute.NORETURN);
        // At file scope only the file-scope table is searched. At block scope the whole chain of
        // enclosing scopes is searched, so a block declaration links to any visible earlier
        // function.
        final Symbol existing = fileScope
                ? analysis.tables.fileScope.lookupLocal(name.name()).orElse(null)
                : analysis.scope().lookup(name.name()).orElse(null);
        if (existing instanceof FunctionSymbol function) {
            final boolean compatible = function.type().isCompatibleWith(type);
            // Only `static` after an external declaration conflicts; a later non-static
            // declaration after a static one keeps the existing internal linkage.
            final boolean linkageConflict = isStatic && function.linkage() == Linkage.EXTERNAL;
            final boolean redefinition = isDefinition && function.isDefined();
            if (compatible && !linkageConflict && !redefinition) {
                // A compatible redeclaration merges into the composite type; e.g. `int f();`
                // followed by `int f(int);` leaves f with the prototype.
                function.setType((FunctionType) Conversions.composite(function.type(), type));
            } else {
                // Only one reason is given, chosen in this order: redefinition, then linkage, then
                // incompatible type.
                analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, span,
                        function.span(), "name", name.name(),
                        "reason", redefinition ? "redefinition"
                                : (linkageConflict ? "linkage" : "incompatible_type"),
                        "expected", Analysis.spell(function.type()),
                        "actual", Analysis.spell(type));
            }
            // Even after a conflict, attributes and the defined mark are merged into the existing
            // symbol and it is returned, so a name keeps a single function symbol.
            function.addAttributes(attributes, noreturn);
            if (isDefinition) function.markDefined();
            // At block scope the existing symbol is also bound in the current scope, so the inner
            // name resolves to it.
            if (!fileScope) analysis.scope().declare(name.name(), function);
            return function;
        } else if (existing != null) {
            // A non-function of the same name is reported, and a fresh function symbol is then
            // created anyway.
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, span,
                    existing.span(), "name", name.name());
        }
        final FunctionSymbol symbol = analysis.newFunction(name.name(), type,
                isStatic ? Linkage.INTERNAL : Linkage.EXTERNAL,
                span, specifiers.isInline(), noreturn, attributes);
        // A definition is marked defined before its body is analyzed.
        if (isDefinition) symbol.markDefined();
        (fileScope ? analysis.tables.fileScope : analysis.scope()).declare(name.name(), symbol);
        // A block-scope declaration with no file-scope entry is also entered at file scope, so a
        // later file-scope declaration or definition of the same name finds and merges with this
        // symbol.
        if (!fileScope && analysis.tables.fileScope.lookupLocal(name.name()).isEmpty()) {
            analysis.tables.fileScope.declare(name.name(), symbol);
        }
        return symbol;
    }

    private void functionDefinition(final FunctionDefinition definition) {
        final TypeResolver.Specifiers specifiers =
                analysis.types.resolve(definition.specifiers(), definition.attributes());
        final StorageClass storage = specifiers.storageClass();
        // Only `static`, `extern` or no storage class is accepted on a definition; `register int
        // f(void) { }`, thread_local or constexpr is reported, and the definition is still
        // analyzed.
        if ((storage != null && storage != StorageClass.STATIC && storage != StorageClass.EXTERN)
                || specifiers.isThreadLocal() || specifiers.isConstexpr()) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION,
                    specifiers.span(), "specifiers",
                    storageSpelling(specifiers) + " (function definition)");
        }

        final Scope prototypeScope = analysis.pushScope(Scope.Kind.FUNCTION, definition);
        // Both scopes are pushed before the declarator is resolved. The body scope is passed to
        // declare along with the declarator, and the function scope later receives the labels.
        // They are popped in reverse order at the end.
        final Scope bodyScope = analysis.pushScope(Scope.Kind.BLOCK, definition.body());
        final TypeResolver.Declared declared = analysis.types.declare(definition.declarator(),
                specifiers.type(), bodyScope);
        Identifier name = declared.name();
        final FunctionType type;
        if (name != null && declared.type() instanceof FunctionType fn) {
            type = fn;
        } else {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, definition.declarator().span(),
                    "context", Phrase.FUNCTION_DEFINITION, "expected", Phrase.FUNCTION_DECLARATOR,
                    "actual", Analysis.spell(declared.type()));
            // Fallback for a non-function declarator: the definition is treated as a non-variadic,
            // parameterless function returning int, and an unnamed one gets an empty name, so the
            // body can still be analyzed.
            type = new FunctionType(IntegerType.INT, List.of(), false);
            name = name == null ? new Identifier(definition.declarator().span(), "") : name;
        }
        checkDefinitionTypes(type, declared, definition);

        final Set<StandardAttribute> attributes =
                EnumSet.noneOf(StandardAttribute.class);
        attributes.addAll(specifiers.attributes());
        attributes.addAll(declared.attributes());
        // The symbol is always declared at file scope and as a definition, since this method is
        // only reached from analyzeUnit.
        final FunctionSymbol symbol =
                declareFunction(name, type, specifiers, attributes, true, true, name.span());
        analysis.tables.declarations.put(definition, symbol);
        analysis.types.recordDeclarator(definition.declarator(), symbol);
        // functions gathers defined functions in the order their definitions appear.
        analysis.tables.functions.add(symbol);

        if (name.name().equals("main")) {
            // The main-signature check applies only to definitions, never to plain declarations of
            // main.
            checkMain(symbol, name.span());
        }
        // A variadic function's body sees the variadic builtins as local
        // variables.
        if (type.isVariadic()) declareVariadicBuiltins(name.span(), bodyScope);

        // The function context is entered before the body is walked. Labels are collected over the
        // whole body into the function scope before analyzeBody, so a goto can name a label that
        // appears later in the body.
        analysis.enterFunction(new Analysis.FunctionContext(symbol, prototypeScope, bodyScope));
        analysis.statements.collectLabels(definition.body(), prototypeScope);
        analysis.statements.analyzeBody(definition.body());
        // Fall-off-the-end reaches the closing brace of the body
        final boolean fallsOff = analysis.statements.completesNormally(definition.body().items());
        // The check reads the symbol's type, which may be the composite with an earlier
        // declaration rather than this declarator's type.
        if (fallsOff && !symbol.type().returnType().isVoid()) {
            // `main` may fall off its end; any other non-void function whose
            // end is reachable is reported.
            if (!name.name().equals("main")) {
                analysis.report(DiagnosticCode.MISSING_RETURN_VALUE,
                        StatementAnalyzer.closingBrace(definition.body()), "name", name.name(),
                        "expected", Analysis.spell(symbol.type().returnType()));
            }
        }
        // Unused locals are reported from the body scope while it is still pushed; the two pops
        // then undo the pushes, body scope first.
        analysis.statements.reportUnused(bodyScope);
        analysis.leaveFunction();
        analysis.popScope();
        analysis.popScope();
    }

    /// Declares `__telretra_va_count` and `__telretra_va_base` in the body scope.
    private void declareVariadicBuiltins(final Span span, final Scope bodyScope) {
        // Each builtin is a fresh variable with automatic storage and no linkage at the function
        // name's span, declared only in the body scope.
        for (final String builtin : VARIADIC_BUILTINS) {
            final CType type = builtin.equals(VA_COUNT) ? IntegerType.INT
                    : PointerType.to(IntegerType.LONG_LONG);
            final VariableSymbol symbol = analysis.newVariable(builtin, type,
                    telretra.lang.sema.StorageDuration.AUTOMATIC, telretra.lang.sema.Linkage.NONE, span,
                    true, false, true, Set.of());
            bodyScope.declare(builtin, symbol);
        }
    }

    /**
     * Fixed declaration order of the builtins; VA_COUNT alone gets int, and every other entry gets
     * a pointer to long long.
     */
    private static final List<String> VARIADIC_BUILTINS = List.of(VA_COUNT, VA_BASE);

    private void checkDefinitionTypes(final FunctionType type, final TypeResolver.Declared declared,
                                      final FunctionDefinition definition) {
        final CType returnType = type.returnType();
        // void is exempt even though it is never complete; any other incomplete return type is
        // reported.
        if (!returnType.isVoid() && !returnType.isComplete()) {
            analysis.report(DiagnosticCode.INCOMPLETE_TYPE, definition.declarator().span(),
                    "type", Analysis.spell(returnType));
        }
        for (final VariableSymbol parameter : declared.parameters()) {
            if (!parameter.type().isComplete()) {
                analysis.report(DiagnosticCode.INCOMPLETE_TYPE, parameter.span(),
                        "type", Analysis.spell(parameter.type()));
                // An incomplete parameter is reported and retyped as int with the same qualifiers,
                // so the body sees a complete type.
                parameter.setType(IntegerType.INT.qualified(parameter.type().qualifiers()));
            }
        }
    }

    /// C11 5.1.2.2.1: `main` must return `int` with no parameters, or with
    /// `(int, char **)`.
    private void checkMain(final FunctionSymbol symbol, final Span span) {
        final FunctionType type = symbol.type();
        // Qualifiers are stripped at each level compared, so a const-qualified int return type, or
        // an argv of type `char *const *`, still matches.
        final boolean returnsInt = type.returnType().unqualified().equals(IntegerType.INT);
        final List<FunctionType.Parameter> parameters = type.parameters();
        final boolean parametersValid;
        if (parameters.isEmpty()) {
            // An empty but variadic parameter list, e.g. `int main(...)`, is rejected.
            parametersValid = !type.isVariadic();
        } else if (parameters.size() == 2 && !type.isVariadic()) {
            final CType argc = parameters.get(0).type().unqualified();
            final CType argv = parameters.get(1).type().unqualified();
            // Example: `int main(int argc, char **argv)` passes, while an argv of `char ***` or
            // `int **`, or an unsigned argc, fails.
            parametersValid = argc.equals(IntegerType.INT)
                    && argv instanceof PointerType outer && outer.pointee().unqualified()
                    instanceof PointerType inner && inner.pointee().unqualified().equals(IntegerType.CHAR);
        } else {
            parametersValid = false;
        }
        if (!returnsInt || !parametersValid) {
            analysis.report(DiagnosticCode.INVALID_MAIN_SIGNATURE, span,
                    "actual", Analysis.spell(type));
            return;
        }
        // mainFunction is set only when both the return type and the parameters match.
        analysis.tables.mainFunction = symbol;
    }


    // =========================================================================
    // Objects
    // =========================================================================

    private void object(final InitDeclarator initDeclarator, final Identifier name,
                        final CType typeFromDeclarator,
                        final TypeResolver.Specifiers specifiers,
                        final Set<StandardAttribute> attributes, final boolean fileScope) {
        final StorageClass storage = specifiers.storageClass();
        final boolean isExtern = storage == StorageClass.EXTERN;
        final boolean isStatic = storage == StorageClass.STATIC;
        final boolean constexpr = specifiers.isConstexpr();
        final Initializer initializer = initDeclarator.initializer();
        // A constexpr object is implicitly const-qualified
        final CType type = constexpr ? typeFromDeclarator.qualified(Qualifiers.CONST) : typeFromDeclarator;
        // A constexpr object must be a definition with an initializer.
        if (constexpr && (isExtern || initializer == null)) {
            // These storage reports do not stop the declaration; the symbol is still created or
            // merged below.
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION,
                    specifiers.span(), "specifiers",
                    isExtern ? "constexpr extern" : "constexpr without initializer");
        }
        // An extern declaration with an initializer is accepted at file
        // scope, rejected at block scope.
        if (isExtern && initializer != null && !fileScope) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION,
                    initDeclarator.span(), "specifiers", "extern with initializer (block scope)");
        }
        // thread_local on an automatic-storage block-scope object is rejected,
        // except in a `for` clause, which reports it itself.
        if (!fileScope && specifiers.isThreadLocal() && !isStatic && !isExtern && !inForClause) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION,
                    specifiers.span(), "specifiers", "thread_local (block scope)");
        }

        VariableSymbol existing = null;
        // An extern declaration at block scope links to a visible prior
        // declaration with linkage.
        final Symbol inScope = analysis.scope().lookup(name.name()).orElse(null);
        // inScope spans enclosing scopes and is used to link a block-scope extern; inThisScope
        // covers only the current scope and drives file-scope redeclaration and the conflict
        // report.
        final Symbol inThisScope = analysis.scope().lookupLocal(name.name()).orElse(null);
        final Linkage linkage;
        final StorageDuration duration;
        if (fileScope) {
            duration = specifiers.isThreadLocal() ? StorageDuration.THREAD : StorageDuration.STATIC;
            if (inThisScope instanceof VariableSymbol previous) {
                existing = previous;
                linkage = previous.linkage();
                // Example: `static int x;` then `int x;` conflicts, as does `int x;` then `static
                // int x;`. `static int x;` then `extern int x;` is accepted and stays internal.
                if ((!isExtern && !isStatic && !constexpr && previous.linkage() == Linkage.INTERNAL)
                        || ((isStatic || constexpr) && previous.linkage() == Linkage.EXTERNAL)) {
                    analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(),
                            previous.span(), "name", name.name(), "reason", "linkage");
                }
            } else {
                // constexpr at file scope gives internal linkage, like static.
                linkage = (isStatic || constexpr) ? Linkage.INTERNAL : Linkage.EXTERNAL;
            }
        } else if (isExtern) {
            duration = specifiers.isThreadLocal() ? StorageDuration.THREAD : StorageDuration.STATIC;
            // A visible variable with no linkage is passed over, so in `int x; { extern int x; }`
            // the inner declaration gets a new external symbol rather than binding to the local.
            if (inScope instanceof VariableSymbol previous && previous.linkage() != Linkage.NONE) {
                existing = previous;
                linkage = previous.linkage();
            } else {
                linkage = Linkage.EXTERNAL;
            }
        } else {
            duration = specifiers.isThreadLocal() ? StorageDuration.THREAD
                    : (isStatic ? StorageDuration.STATIC : StorageDuration.AUTOMATIC);
            linkage = Linkage.NONE;
        }
        // Any same-scope name not taken as existing conflicts, e.g. two `int x;` in one block, or
        // `extern int x;` after `int x;` in one block, since the local has no linkage.
        if (inThisScope != null && existing == null) {
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(),
                    inThisScope.span(), "name", name.name());
        }

        // Only an extern without an initializer is a mere declaration; everything else, including
        // a block-scope `static int x;`, counts as a definition.
        final boolean isDefinition = !isExtern || initializer != null;
        final VariableSymbol symbol;
        if (existing != null) {
            symbol = redeclare(existing, type, name, initializer != null, isDefinition);
            // At block scope the shared symbol is re-bound so the name resolves locally; at file
            // scope it is already in that scope.
            if (!fileScope) analysis.scope().declare(name.name(), symbol);
        } else {
            symbol = analysis.newVariable(name.name(), type, duration, linkage,
                    name.span(), false, constexpr, isDefinition, attributes);
            analysis.scope().declare(name.name(), symbol);
            // Only freshly created symbols are added to registers; a redeclaration adds nothing
            // here.
            if (storage == StorageClass.REGISTER) registers.add(symbol);
        }
        record(initDeclarator, symbol);

        if (initializer != null) {
            // Static, thread and constexpr objects require a constant initializer; automatic
            // non-constexpr objects do not.
            initialize(initDeclarator, symbol, initializer,
                    duration != StorageDuration.AUTOMATIC || constexpr);
        } else if (!isExtern && !symbol.type().isComplete()) {
            // An incomplete file-scope object without an initializer is a
            // tentative definition, completed at the end of the unit; at
            // block scope it is an error.
            if (fileScope) {
                // The contains check keeps one entry when an incomplete file-scope object is
                // redeclared still incomplete, e.g. `int a[]; int a[];`.
                if (!tentative.contains(symbol)) tentative.add(symbol);
            } else {
                analysis.report(DiagnosticCode.INCOMPLETE_TYPE, name.span(),
                        "type", Analysis.spell(symbol.type()));
                // Retyped as int with the same qualifiers after the report, so later uses see a
                // complete type.
                symbol.setType(IntegerType.INT.qualified(symbol.type().qualifiers()));
            }
        }
    }

    private VariableSymbol redeclare(final VariableSymbol existing, final CType type,
                                     final Identifier name, final boolean hasInitializer,
                                     final boolean isDefinition) {
        if (!existing.type().isCompatibleWith(type)) {
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(),
                    existing.span(), "name", name.name(), "reason", "incompatible_type",
                    "expected", Analysis.spell(existing.type()),
                    "actual", Analysis.spell(type));
            // On an incompatible type the existing symbol keeps its old type and its definition
            // mark is left unchanged.
            return existing;
        } else if (hasInitializer && analysis.tables.initializationsBySymbol.containsKey(existing)) {
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(),
                    existing.span(), "name", name.name(), "reason", "redefinition");
        }
        // Compatible types merge into the composite; e.g. `extern int a[];` followed by `int
        // a[10];` leaves the symbol as int[10].
        existing.setType(Conversions.composite(existing.type(), type));
        if (isDefinition) existing.markDefinition();
        return existing;
    }

    private void initialize(final InitDeclarator initDeclarator, final VariableSymbol symbol,
                            final Initializer initializer, final boolean requireConstant) {
        // symbol.type() here already includes any composite merged by redeclare.
        final Initialization initialization = analysis.initializers.analyze(symbol.type(),
                initializer, requireConstant, symbol.isConstexpr(), initDeclarator.span());
        // An array of UNKNOWN_LENGTH, even one reporting complete, takes the initializer's type
        // just as an incomplete type does, keeping the declared qualifiers; e.g. `int a[] = {1, 2,
        // 3};` takes the length the initializer analysis gives it.
        if (symbol.type().isComplete() && symbol.type() instanceof ArrayType array && array.length() == ArrayType.UNKNOWN_LENGTH) {
            symbol.setType(initialization.type().qualified(symbol.type().qualifiers()));
        } else if (!symbol.type().isComplete()) {
            // An incomplete type takes the type the initializer completes
            symbol.setType(initialization.type().qualified(symbol.type().qualifiers()));
        }
        analysis.tables.initializations.put(initDeclarator, initialization);
        // This per-symbol map is what redeclare consults to detect a second initializer for the
        // same object.
        analysis.tables.initializationsBySymbol.put(symbol, initialization);
        // A constant value is cached only for a constexpr scalar whose initialization has exactly
        // one write holding an expression value, as in `constexpr int n = 4;`.
        if (symbol.isConstexpr() && symbol.type().isScalar() && initialization.writes().size() == 1
                && initialization.writes().getFirst().value()
                instanceof InitialValue.ExpressionValue value) {
            symbol.setConstantValue(value.constant());
        }
    }
}
