/*
 * Parses C declarations from a token stream into syntax tree nodes. The entry points parse an
 * external or block declaration, a type name, a declarator, an abstract declarator or an
 * initializer, and each works down through specifiers, declarators with pointer, array and
 * function suffixes, and initializer lists. All methods share one parser context: they read and
 * advance its token cursor, and both read and write its typedef scope, so whether an identifier is
 * a type depends on what has been declared before that token. Errors go to the context's
 * diagnostic sink. Unrecoverable errors throw the context's abort, which the list loops catch
 * before resynchronizing.
 */
package telretra.lang.parse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.AbstractDeclarator;
import telretra.lang.ast.AlignmentSpecifier;
import telretra.lang.ast.ArrayAbstractDeclarator;
import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.ArrayDesignator;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.AtomicTypeSpecifier;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.BitIntTypeSpecifier;
import telretra.lang.ast.BracedInitializer;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.DeclarationSpecifier;
import telretra.lang.ast.DeclarationSpecifiers;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.Designation;
import telretra.lang.ast.Designator;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.EnumTypeSpecifier;
import telretra.lang.ast.Enumerator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionInitializer;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FunctionAbstractDeclarator;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.FunctionSpecifier;
import telretra.lang.ast.FunctionSpecifierKeyword;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.Initializer;
import telretra.lang.ast.InitializerListEntry;
import telretra.lang.ast.MemberDeclaration;
import telretra.lang.ast.MemberDeclarator;
import telretra.lang.ast.MemberDesignator;
import telretra.lang.ast.ParameterDeclaration;
import telretra.lang.ast.ParameterTypeList;
import telretra.lang.ast.ParenthesizedAbstractDeclarator;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.PointerAbstractDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.PrimitiveTypeKeyword;
import telretra.lang.ast.PrimitiveTypeSpecifier;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.SimpleMemberDeclaration;
import telretra.lang.ast.SpecifierQualifierList;
import telretra.lang.ast.StaticAssertDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.StructOrUnion;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeQualifier;
import telretra.lang.ast.TypeQualifierKeyword;
import telretra.lang.ast.TypeSpecifier;
import telretra.lang.ast.TypeSpecifierQualifier;
import telretra.lang.ast.TypedefName;
import telretra.lang.ast.TypeofSpecifier;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Token;
import telretra.lang.source.Span;

import static telretra.compat.RuntimeCompat.listOf;
import static telretra.compat.RuntimeCompat.setOf;
import static telretra.lang.lex.Punctuator.ASSIGN;
import static telretra.lang.lex.Punctuator.COLON;
import static telretra.lang.lex.Punctuator.COMMA;
import static telretra.lang.lex.Punctuator.DOT;
import static telretra.lang.lex.Punctuator.ELLIPSIS;
import static telretra.lang.lex.Punctuator.LEFT_BRACE;
import static telretra.lang.lex.Punctuator.LEFT_BRACKET;
import static telretra.lang.lex.Punctuator.LEFT_PAREN;
import static telretra.lang.lex.Punctuator.RIGHT_BRACE;
import static telretra.lang.lex.Punctuator.RIGHT_BRACKET;
import static telretra.lang.lex.Punctuator.RIGHT_PAREN;
import static telretra.lang.lex.Punctuator.SEMICOLON;
import static telretra.lang.lex.Punctuator.STAR;
import static telretra.lang.lex.TokenKind.IDENTIFIER;
import static telretra.lang.lex.TokenKind.STRING_LITERAL;

/**
 * Parses C23 declarations: declaration specifiers, struct/union, enum and
 * {@code _BitInt} specifiers, declarators, parameter lists, abstract
 * declarators, type names, and initializers.
 *
 * <p>It also records declared names in the typedef scope so that an
 * identifier naming a {@code typedef} is recognised as a type specifier.
 */
final class DeclarationParser {

    /**
     * Shared parser state. The cursor and typedef scope below are taken from it once, at
     * construction, and used for all lookahead, consumption and name tracking.
     */
    private final ParserContext context;
    private final TokenCursor cursor;
    private final TypedefScope typedefs;

    DeclarationParser(ParserContext context) {
        this.context = context;
        this.cursor = context.cursor;
        this.typedefs = context.typedefs;
    }

    // --- starts-a-declaration predicates -------------------------------------------------------

    /**
     * Whether the current token starts a declaration, without consuming anything.
     */
    boolean startsDeclaration() {
        // A declaration starts either at a static_assert keyword or at any token that can begin a
        // declaration specifier. Only the current token is inspected, and nothing is consumed.
        return cursor.at(Keyword.STATIC_ASSERT) || startsDeclarationSpecifier(0);
    }

    /**
     * Whether the token at {@code offset} can begin a declaration specifier.
     * Identifier tokens qualify only when they currently name a {@code typedef}.
     */
    boolean startsDeclarationSpecifier(int offset) {
        // Lookahead uses peek only, so the cursor position never changes here.
        Token token = cursor.peek(offset);
        Keyword keyword = token.asKeyword().orElse(null);
        if (keyword != null) {
            // A keyword qualifies when it maps to a storage class, a function specifier, or a
            // keyword that begins a type specifier or qualifier.
            return StorageClass.of(keyword).isPresent()
                    || FunctionSpecifierKeyword.of(keyword).isPresent()
                    || startsTypeSpecifierQualifierKeyword(keyword);
        }
        // A non-keyword token qualifies only when it is an identifier that the typedef scope
        // currently lists as a typedef name. The same token can therefore give different answers
        // before and after a declaration that shadows or introduces the name.
        return isTypedefNameToken(token);
    }

    /**
     * Whether the token at {@code offset} can begin a {@code type-name}.
     */
    boolean startsTypeName(int offset) {
        Token token = cursor.peek(offset);
        Keyword keyword = token.asKeyword().orElse(null);
        if (keyword != null) {
            // Unlike startsDeclarationSpecifier, storage classes and function specifiers are not
            // accepted here, because a type-name consists only of a specifier-qualifier-list and
            // an optional abstract declarator.
            return startsTypeSpecifierQualifierKeyword(keyword);
        }
        return isTypedefNameToken(token);
    }

    /** Whether {@code keyword} can begin a {@code specifier-qualifier-list}. */
    private static boolean startsTypeSpecifierQualifierKeyword(Keyword keyword) {
        // Primitive type keywords and type qualifiers are recognised through their enum lookups.
        // The switch then covers the remaining keywords that begin a specifier with its own
        // syntax.
        if (PrimitiveTypeKeyword.of(keyword).isPresent()
                || TypeQualifierKeyword.of(keyword).isPresent()) {
            return true;
        }
        return switch (keyword) {
            // IMAGINARY is accepted so that the specifier loops reach
            // parseTypeSpecifierQualifierUnbounded, which reports it as unsupported and skips it
            // rather than stopping at it.
            case ALIGNAS, BIT_INT, STRUCT, UNION, ENUM, TYPEOF, TYPEOF_UNQUAL, IMAGINARY -> true;
            default -> false;
        };
    }

    /** Whether {@code token} is an identifier naming a typedef as of now. */
    private boolean isTypedefNameToken(Token token) {
        // The lookup is by spelling, so the answer reflects the innermost scope's view at the
        // moment of the call.
        return token.kind() == IDENTIFIER && typedefs.isTypedefName(token.text());
    }

    /**
     * Whether an identifier at {@code offset} most plausibly is an unknown type
     * name: it is followed by another identifier or a declaration specifier, or,
     * when {@code pointerForms} is set, by {@code *} or {@code ( *}.
     */
    boolean looksLikeUnknownTypeName(int offset, boolean pointerForms) {
        // This is a recovery heuristic for an undeclared type name. For example, `foo bar` and
        // `foo const x` qualify. With pointerForms, `foo *p` and `foo (*fp)` qualify as well.
        // parseDeclarationOrFunctionDefinition passes allowFunctionDefinition as pointerForms, so
        // the pointer shapes are only considered where function definitions are allowed. Parameter
        // and member parsing always pass true.
        Token next = cursor.peek(offset + 1);
        return next.kind() == IDENTIFIER
                || startsDeclarationSpecifier(offset + 1)
                || pointerForms && (next.is(STAR)
                || next.is(LEFT_PAREN) && cursor.peek(offset + 2).is(STAR));
    }

    // --- declarations ---------------------------------------------------------------------------

    /**
     * Parses an {@code external-declaration}, allowing a function definition.
     */
    ExternalDeclaration parseExternalDeclaration(List<AttributeSpecifier> leadingAttributes) {
        // Passing true allows a function definition after the first declarator, and it also
        // enables the pointer-shaped unknown-type-name heuristic.
        return parseDeclarationOrFunctionDefinition(leadingAttributes, true);
    }

    /**
     * Parses a plain declaration (for block scope), rejecting a function
     * definition.
     */
    Declaration parseDeclaration(List<AttributeSpecifier> leadingAttributes) {
        // With false, parseDeclarationTail never builds a FunctionDefinition. A body written after
        // a declarator is reported and parsed, but it ends up inside a SimpleDeclaration. The
        // throw covers any result that is not a Declaration.
        ExternalDeclaration external = parseDeclarationOrFunctionDefinition(leadingAttributes, false);
        if (external instanceof Declaration declaration) {
            return declaration;
        }
        throw new IllegalStateException("Function definition parsed where none is allowed");
    }

    /**
     * Parses a declaration or, where allowed, a function definition. The leading
     * attributes have already been consumed; {@code start} annotates the whole
     * result.
     */
    private ExternalDeclaration parseDeclarationOrFunctionDefinition(
            List<AttributeSpecifier> leadingAttributes, boolean allowFunctionDefinition) {
        // The result's span starts at the first leading attribute when there is one. The caller
        // has already consumed those attributes, so the span still covers them.
        Span start = leadingAttributes.isEmpty()
                ? cursor.peek().span()
                : leadingAttributes.getFirst().span();
        if (cursor.at(Keyword.STATIC_ASSERT)) {
            // Attributes before static_assert are reported as an expected ';'. The assertion is
            // still parsed, but the attributes are not stored in the resulting node.
            if (!leadingAttributes.isEmpty()) {
                context.reportExpected(SEMICOLON.spelling(), cursor.peek());
            }
            return parseStaticAssertDeclaration();
        }
        // allowFunctionDefinition doubles as the pointerForms flag of the unknown-type-name
        // heuristic.
        DeclarationSpecifiers specifiers = parseDeclarationSpecifiersOrRecover(
                Phrase.DECLARATION, allowFunctionDefinition);
        // The leading attributes and start span are passed along so that the finished declaration
        // or function definition covers everything from the first attribute.
        return parseDeclarationTail(start, leadingAttributes, specifiers, allowFunctionDefinition);
    }

    /**
     * Parses the {@code declaration-specifiers}. When none start here, an
     * identifier that looks like an unknown type name is reported and taken as a
     * typedef name; otherwise a missing type specifier is reported and empty
     * specifiers are returned.
     */
    DeclarationSpecifiers parseDeclarationSpecifiersOrRecover(
            Phrase production, boolean pointerForms) {
        // This is the normal path: a keyword or a known typedef name starts the specifiers, and no
        // recovery is needed.
        if (startsDeclarationSpecifier(0)) {
            return parseDeclarationSpecifiers(null);
        }
        Token token = cursor.peek();
        // A token that is neither a specifier nor an identifier cannot be recovered here. It is
        // reported as unexpected in the given production, and the abort is thrown for an enclosing
        // loop to resynchronize.
        if (token.kind() != IDENTIFIER) {
            context.reportUnexpected(token, production);
            throw context.abort();
        }
        // Example: in `size_t n;` with size_t undeclared, the identifier is followed by another
        // identifier. The name is therefore consumed, reported as UNKNOWN_TYPE_NAME, and treated
        // as a leading typedef name, after which any further specifiers are parsed normally.
        if (looksLikeUnknownTypeName(0, pointerForms)) {
            cursor.advance();
            context.sink.report(DiagnosticCode.UNKNOWN_TYPE_NAME, token.span(), "name", token.text());
            return parseDeclarationSpecifiers(new TypedefName(token.span(), token.text()));
        }
        // Otherwise, for example in `x = 1;`, the identifier is not consumed and becomes the
        // declarator. Only a missing type specifier is reported.
        context.sink.report(DiagnosticCode.MISSING_TYPE_SPECIFIER, token.span(), "name", token.text());
        // A zero-width span at the identifier's start stands for the absent specifiers, so that
        // span ends where the declarator begins.
        Span empty = new Span(token.span().sourceId(), token.span().start(), token.span().start());
        return new DeclarationSpecifiers(empty, listOf(), listOf());
    }

    /**
     * Parses the {@code declaration-specifiers}: storage class, type specifier,
     * type qualifier, and function specifier (in any order), then any trailing
     * attribute specifiers. A missing type specifier is reported unless
     * {@code auto} is present.
     *
     * @param leading an already-consumed leading {@code typedef-name}, if any
     */
    DeclarationSpecifiers parseDeclarationSpecifiers(@Nullable TypedefName leading) {
        // When a leading typedef name was already consumed by recovery, the span starts at it so
        // that the specifiers' span still includes it.
        Span start = (leading != null) ? leading.span() : cursor.peek().span();
        List<DeclarationSpecifier> specifiers = new ArrayList<>();
        // A leading typedef name counts as the type specifier. Later identifiers are then read as
        // declarators even if they name a typedef, so in `T U;` U is declared rather than taken as
        // a second type.
        boolean typeSpecifierSeen = leading != null;
        if (leading != null) {
            specifiers.add(leading);
        }
        // Specifiers may appear in any order. Storage classes and function specifiers are tested
        // first, because parseTypeSpecifierQualifier only recognises type specifiers and
        // qualifiers. The loop ends at the first token that fits none of them, and that token is
        // left unconsumed.
        while (true) {
            Token token = cursor.peek();
            Keyword keyword = token.asKeyword().orElse(null);
            if (keyword != null) {
                StorageClass storageClass = StorageClass.of(keyword).orElse(null);
                if (storageClass != null) {
                    cursor.advance();
                    specifiers.add(new StorageClassSpecifier(token.span(), storageClass));
                    continue;
                }
                FunctionSpecifierKeyword functionSpecifier = FunctionSpecifierKeyword.of(keyword).orElse(null);
                if (functionSpecifier != null) {
                    cursor.advance();
                    specifiers.add(new FunctionSpecifier(token.span(), functionSpecifier));
                    continue;
                }
            }
            // The typeSpecifierSeen flag decides whether an identifier may still be read as a
            // typedef name.
            TypeSpecifierQualifier specifier = parseTypeSpecifierQualifier(typeSpecifierSeen);
            if (specifier == null) {
                break;
            }
            specifiers.add(specifier);
            // Only a TypeSpecifier sets the flag. A qualifier does not, so in `const T x` the T is
            // still taken as a typedef name.
            if (specifier instanceof TypeSpecifier) {
                typeSpecifierSeen = true;
            }
        }
        // Trailing attributes follow all the specifiers. They are parsed before the span is
        // computed, so the span includes them.
        List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        Span span = cursor.spanFrom(start);
        // Both checks only report diagnostics. The specifiers node is still built, so parsing
        // continues after an invalid combination.
        checkTypeSpecifierCombination(specifiers);
        checkStorageClassCombination(specifiers);
        // With `auto` present, as in `auto x = 1;`, no type specifier is required, so nothing is
        // reported.
        boolean autoStorage = specifiers.stream().anyMatch(specifier ->
                specifier instanceof StorageClassSpecifier storage
                        && storage.storageClass() == StorageClass.AUTO);
        if (!typeSpecifierSeen && !autoStorage) {
            reportMissingTypeSpecifier(span);
        }
        return new DeclarationSpecifiers(span, specifiers, attributes);
    }

    /**
     * Parses a run of storage-class specifiers.
     */
    List<StorageClassSpecifier> parseStorageClassSpecifiers() {
        // Consumes storage-class keywords until the first token that is not one. It returns an
        // empty list when none are present and performs no combination check.
        List<StorageClassSpecifier> specifiers = new ArrayList<>();
        while (true) {
            Token token = cursor.peek();
            StorageClass storageClass = token.asKeyword().flatMap(StorageClass::of).orElse(null);
            if (storageClass == null) {
                break;
            }
            cursor.advance();
            specifiers.add(new StorageClassSpecifier(token.span(), storageClass));
        }
        return specifiers;
    }

    /** Reports a missing type specifier, mentioning a following identifier by name. */
    private void reportMissingTypeSpecifier(Span span) {
        // The token after the specifiers is named in the diagnostic when it is an identifier. For
        // example, `const x;` mentions x.
        Token next = cursor.peek();
        if (next.kind() == IDENTIFIER) {
            context.sink.report(DiagnosticCode.MISSING_TYPE_SPECIFIER, span, "name", next.text());
        } else {
            context.sink.report(DiagnosticCode.MISSING_TYPE_SPECIFIER, span);
        }
    }

    /**
     * Parses what follows the declaration specifiers: either the terminating
     * {@code ;}, a list of init-declarators, or (when allowed) a single function
     * definition.
     */
    private ExternalDeclaration parseDeclarationTail(
            Span start, List<AttributeSpecifier> leadingAttributes, DeclarationSpecifiers specifiers,
            boolean allowFunctionDefinition) {
        // A bare `;` right after the specifiers, as in `struct S;`, gives a declaration with no
        // declarators.
        if (cursor.at(SEMICOLON)) {
            cursor.advance();
            return new SimpleDeclaration(cursor.spanFrom(start), leadingAttributes, specifiers, listOf());
        }
        // Declaring a typedef makes its declarators typedef names from this point on.
        boolean isTypedef = specifiers.specifiers().stream().anyMatch(specifier ->
                specifier instanceof StorageClassSpecifier storage
                        && storage.storageClass() == StorageClass.TYPEDEF);

        // Holds the init-declarators collected so far in source order. It is also filled by the
        // recovery path that reports a body after a non-function declarator.
        List<InitDeclarator> declarators = new ArrayList<>();
        boolean first = true;
        do {
            // Each name is declared immediately after its declarator, before its initializer and
            // any later declarators are parsed. A typedef name therefore becomes usable as a type
            // in the following declarators, and an ordinary name hides an outer typedef of the
            // same spelling from that point on.
            Declarator declarator = parseDeclarator();
            String name = nameOf(declarator).name();
            if (isTypedef) {
                typedefs.declareTypedef(name);
            } else {
                typedefs.declareOrdinary(name);
            }
            // Only the first declarator may be followed by a function body. After a comma, a `{`
            // is neither accepted as `=` nor as a body, so the loop ends and expectSemicolon
            // reports it.
            if (first && cursor.at(LEFT_BRACE)) {
                FunctionDeclarator function = functionDeclaratorOf(declarator);
                // A definition needs both permission from the caller and a declarator whose
                // function part directly names the identifier. For `int (*fp)(int) {`
                // functionDeclaratorOf returns null.
                if (allowFunctionDefinition && function != null) {
                    CompoundStatement body = parseFunctionBody(function);
                    return new FunctionDefinition(cursor.spanFrom(start), leadingAttributes,
                            specifiers, declarator, body);
                }
                // In every other case the missing ';' is reported, but the braced body is still
                // parsed so that the cursor skips past it. The declaration keeps only this
                // declarator and no initializer. With a null function, no parameter names are
                // declared for the body.
                context.reportExpected(SEMICOLON.spelling(), cursor.peek());
                parseFunctionBody(function);
                declarators.add(new InitDeclarator(declarator.span(), declarator, null));
                return new SimpleDeclaration(cursor.spanFrom(start), leadingAttributes,
                        specifiers, declarators);
            }
            first = false;
            Initializer initializer = null;
            // An initializer is optional and introduced by `=`.
            if (cursor.accept(ASSIGN)) {
                initializer = parseInitializer();
            }
            // The declarator's span is widened to include its initializer when there is one.
            Span declaratorSpan = (initializer == null)
                    ? declarator.span()
                    : Spans.join(declarator.span(), initializer.span());
            declarators.add(new InitDeclarator(declaratorSpan, declarator, initializer));
        } while (cursor.accept(COMMA));
        // The span returned for the terminating ';' ends the declaration's span.
        Span end = context.expectSemicolon();
        return new SimpleDeclaration(Spans.join(start, end), leadingAttributes, specifiers, declarators);
    }

    /**
     * Parses a function body with parameter names visible in its scope.
     */
    private CompoundStatement parseFunctionBody(@Nullable FunctionDeclarator function) {
        // Parameter names get their own scope, popped in finally so that the scope stack stays
        // balanced even when the body aborts. parseFunctionSuffix already popped the scope it used
        // for the parameter list, so the names are declared again here as ordinary names, which
        // shadow same-named typedefs inside the body.
        typedefs.push();
        try {
            ParameterTypeList parameters = (function == null) ? null : function.parameters();
            if (parameters != null) {
                for (ParameterDeclaration parameter : parameters.parameters()) {
                    Declarator declarator = parameter.declarator();
                    if (declarator != null) {
                        typedefs.declareOrdinary(nameOf(declarator).name());
                    }
                }
            }
            // The body is parsed inside the pushed scope with no leading attributes.
            return context.statements.parseCompoundStatement(listOf());
        } finally {
            typedefs.pop();
        }
    }

    /**
     * Parses a {@code static_assert} declaration; the current token is the
     * {@code static_assert} keyword.
     */
    StaticAssertDeclaration parseStaticAssertDeclaration() {
        // advance returns the static_assert keyword itself, whose span starts the node.
        Span start = cursor.advance().span();
        context.expect(LEFT_PAREN);
        Expression condition = context.expressions.parseConstantExpression();
        StringLiteral message = null;
        // The message is optional. After a comma, anything other than a string literal aborts the
        // declaration.
        if (cursor.accept(COMMA)) {
            if (cursor.peek().kind() != STRING_LITERAL) {
                context.reportExpected(Phrase.STRING_LITERAL, cursor.peek());
                throw context.abort();
            }
            message = context.expressions.parseStringLiteral();
        }
        // The closing parenthesis comes before the semicolon, and the semicolon's span ends the
        // node.
        context.expectClosing(RIGHT_PAREN);
        Span end = context.expectSemicolon();
        return new StaticAssertDeclaration(Spans.join(start, end), condition, message);
    }

    // --- specifier-qualifier-lists and type names -----------------------------------------------

    /**
     * Parses one type specifier or type qualifier if one starts here, returning
     * {@code null} when none does. Once {@code typeSpecifierSeen} is set, an
     * identifier is no longer taken as a typedef name.
     */
    private @Nullable TypeSpecifierQualifier parseTypeSpecifierQualifier(boolean typeSpecifierSeen) {
        // Specifiers can recurse, for instance through struct members or _Atomic(type-name). The
        // nesting count is therefore raised around each one and lowered in finally, so it stays
        // balanced when parsing throws.
        context.enterNesting();
        try {
            return parseTypeSpecifierQualifierUnbounded(typeSpecifierSeen);
        } finally {
            context.exitNesting();
        }
    }

    private @Nullable TypeSpecifierQualifier parseTypeSpecifierQualifierUnbounded(boolean typeSpecifierSeen) {
        // Each _Imaginary keyword is reported as unsupported and skipped, and parsing carries on
        // with the next token. `_Imaginary` followed by a non-specifier thus consumes the keyword
        // and returns null.
        while (cursor.at(Keyword.IMAGINARY)) {
            context.reportUnsupported(cursor.advance(), Keyword.IMAGINARY);
        }
        Token token = cursor.peek();
        if (token.kind() == IDENTIFIER) {
            // In `T x;` with T a typedef, T is the type specifier. In `int T;` the earlier int
            // sets typeSpecifierSeen, so T is returned to the caller as the declarator.
            if (!typeSpecifierSeen && typedefs.isTypedefName(token.text())) {
                cursor.advance();
                return new TypedefName(token.span(), token.text());
            }
            // An identifier that is not taken as a typedef name ends the specifiers without being
            // consumed.
            return null;
        }
        Keyword keyword = token.asKeyword().orElse(null);
        if (keyword == null) {
            return null;
        }
        PrimitiveTypeKeyword primitive = PrimitiveTypeKeyword.of(keyword).orElse(null);
        if (primitive != null) {
            cursor.advance();
            return new PrimitiveTypeSpecifier(token.span(), primitive);
        }
        return switch (keyword) {
            // `_BitInt(N)` takes a constant-expression width, and its span runs from the keyword
            // through the closing parenthesis.
            case BIT_INT -> {
                cursor.advance();
                context.expect(LEFT_PAREN);
                Expression width = context.expressions.parseConstantExpression();
                context.expectClosing(RIGHT_PAREN);
                yield new BitIntTypeSpecifier(cursor.spanFrom(token.span()), width);
            }
            case STRUCT, UNION -> parseStructOrUnionSpecifier();
            case ENUM -> parseEnumSpecifier();
            case TYPEOF, TYPEOF_UNQUAL -> parseTypeofSpecifier();
            // For these three keywords the qualifier mapping is expected to exist. orElseThrow
            // fails if it does not.
            case RESTRICT, CONST, VOLATILE -> {
                cursor.advance();
                yield new TypeQualifier(token.span(),
                        TypeQualifierKeyword.of(keyword).orElseThrow());
            }
            // `_Atomic` directly followed by `(` is the type specifier wrapping a type name.
            // Otherwise it is the qualifier, as in `_Atomic int`.
            case ATOMIC -> {
                cursor.advance();
                if (cursor.at(LEFT_PAREN)) {
                    cursor.advance();
                    TypeName typeName = parseTypeName();
                    context.expectClosing(RIGHT_PAREN);
                    yield new AtomicTypeSpecifier(cursor.spanFrom(token.span()), typeName);
                }
                yield new TypeQualifier(token.span(), TypeQualifierKeyword.ATOMIC);
            }
            case ALIGNAS -> parseAlignmentSpecifier();
            default -> null;
        };
    }

    /** Parses {@code alignment-specifier} ({@code _Alignas ( type-name | constant-expression )}). */
    private AlignmentSpecifier parseAlignmentSpecifier() {
        // advance returns the alignas keyword, whose span starts the node.
        Span start = cursor.advance().span();
        context.expect(LEFT_PAREN);
        TypeName typeName = null;
        Expression expression = null;
        // One token of lookahead chooses the form. `alignas(T)` with T a typedef, or
        // `alignas(double)`, takes a type name, while `alignas(16)` takes a constant expression.
        // Exactly one of the two fields ends up non-null.
        if (startsTypeName(0)) {
            typeName = parseTypeName();
        } else {
            expression = context.expressions.parseConstantExpression();
        }
        context.expectClosing(RIGHT_PAREN);
        return new AlignmentSpecifier(cursor.spanFrom(start), typeName, expression);
    }

    /** Parses the {@code typeof} and {@code typeof_unqual} specifiers. */
    private TypeofSpecifier parseTypeofSpecifier() {
        // The same type-or-expression choice is made as for alignas, but the expression form
        // accepts a full expression rather than a constant expression.
        Token keyword = cursor.advance();
        context.expect(LEFT_PAREN);
        TypeName typeName = null;
        Expression expression = null;
        if (startsTypeName(0)) {
            typeName = parseTypeName();
        } else {
            expression = context.expressions.parseExpression();
        }
        context.expectClosing(RIGHT_PAREN);
        // The unqualified flag comes from which keyword was consumed, so typeof_unqual and typeof
        // share one node type.
        return new TypeofSpecifier(cursor.spanFrom(keyword.span()),
                keyword.is(Keyword.TYPEOF_UNQUAL), expression, typeName);
    }

    /**
     * Parses the {@code specifier-qualifier-list} of a member declaration or
     * type name, then trailing attributes.
     */
    SpecifierQualifierList parseSpecifierQualifierList() {
        // Delegates with no leading typedef name, so an empty list aborts after reporting an
        // expected type name.
        return parseSpecifierQualifierList(null);
    }

    /**
     * Uses the same loop as parseDeclarationSpecifiers but without storage classes or function
     * specifiers. Unlike declaration specifiers, an empty list aborts instead of returning empty.
     */
    private SpecifierQualifierList parseSpecifierQualifierList(@Nullable TypedefName leading) {
        Span start = (leading != null) ? leading.span() : cursor.peek().span();
        List<TypeSpecifierQualifier> specifiers = new ArrayList<>();
        boolean typeSpecifierSeen = leading != null;
        if (leading != null) {
            specifiers.add(leading);
        }
        while (true) {
            TypeSpecifierQualifier specifier = parseTypeSpecifierQualifier(typeSpecifierSeen);
            if (specifier == null) {
                break;
            }
            specifiers.add(specifier);
            if (specifier instanceof TypeSpecifier) {
                typeSpecifierSeen = true;
            }
        }
        // The abort happens only when nothing at all was consumed. A list made of qualifiers alone
        // passes here and is reported below as missing a type specifier.
        if (specifiers.isEmpty()) {
            context.reportExpected(Phrase.TYPE_NAME, cursor.peek());
            throw context.abort();
        }
        // Trailing attributes are parsed before the span is taken, so the span covers them.
        List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        Span span = cursor.spanFrom(start);
        checkTypeSpecifierCombination(specifiers);
        // For example, `const *` in a type name has a qualifier but no type specifier and is
        // reported. The list is still returned.
        if (!typeSpecifierSeen) {
            reportMissingTypeSpecifier(span);
        }
        return new SpecifierQualifierList(span, specifiers, attributes);
    }

    /**
     * This is the member-declaration counterpart of parseDeclarationSpecifiersOrRecover.
     * pointerForms is always true, so `foo *p;` inside a struct body also counts as an unknown
     * type name.
     */
    private SpecifierQualifierList parseSpecifierQualifierListOrRecover(Phrase production) {
        if (startsTypeName(0)) {
            return parseSpecifierQualifierList(null);
        }
        Token token = cursor.peek();
        if (token.kind() != IDENTIFIER) {
            context.reportUnexpected(token, production);
            throw context.abort();
        }
        if (looksLikeUnknownTypeName(0, true)) {
            cursor.advance();
            context.sink.report(DiagnosticCode.UNKNOWN_TYPE_NAME, token.span(), "name", token.text());
            return parseSpecifierQualifierList(new TypedefName(token.span(), token.text()));
        }
        context.sink.report(DiagnosticCode.MISSING_TYPE_SPECIFIER, token.span(), "name", token.text());
        Span empty = new Span(token.span().sourceId(), token.span().start(), token.span().start());
        // As in declaration recovery, the identifier is left for the declarator, and a zero-width
        // span marks the absent specifiers.
        return new SpecifierQualifierList(empty, listOf(), listOf());
    }

    /** Parses a {@code type-name} ({@code specifier-qualifier-list abstract-declarator?}). */
    TypeName parseTypeName() {
        // The specifier-qualifier-list is required. An abstract declarator is attempted only when
        // the next token is `*`, `(` or `[`.
        SpecifierQualifierList specifiers = parseSpecifierQualifierList(null);
        AbstractDeclarator declarator = startsAbstractDeclarator() ? parseAbstractDeclarator() : null;
        // Without an abstract declarator, the type name's span is just the specifiers' span.
        Span span = declarator == null ? specifiers.span() : Spans.join(specifiers.span(), declarator.span());
        return new TypeName(span, specifiers, declarator);
    }

    // --- struct/union and enum ------------------------------------------------------------------

    /** The valid combinations of primitive type specifiers, each in the form made by canonicalCombination. */
    private static final Set<String> VALID_PRIMITIVE_COMBINATIONS = setOf(
            "void", "char", "signed char", "unsigned char",
            "short", "signed short", "short int", "signed short int", "unsigned short", "unsigned short int",
            "int", "signed", "signed int", "unsigned", "unsigned int",
            "long", "signed long", "long int", "signed long int", "unsigned long", "unsigned long int",
            "long long", "signed long long", "long long int", "signed long long int",
            "unsigned long long", "unsigned long long int",
            "float", "double", "long double",
            "_Decimal32", "_Decimal64", "_Decimal128", "bool",
            "float _Complex", "double _Complex", "long double _Complex")
            .stream().map(DeclarationParser::canonicalCombination)
            .collect(RuntimeCompat.toUnmodifiableSet());

    /**
     * Maps a space-separated keyword spelling to its sorted primitive keyword names.
     */
    private static String canonicalCombination(String spelledCombination) {
        // Each spelling is looked up as a keyword, then as a primitive keyword, sorted in enum
        // order, and joined by enum names. The key is therefore independent of word order, so
        // `long unsigned int` and `unsigned long int` give the same key. Repeated words stay, so
        // `long long` differs from `long`. A spelling that is not a primitive keyword throws
        // during class initialisation.
        return Arrays.stream(spelledCombination.split(" "))
                .map(spelling -> Keyword.of(spelling).flatMap(PrimitiveTypeKeyword::of).orElseThrow())
                .sorted().map(Enum::name).collect(Collectors.joining(" "));
    }

    /** Rejects invalid and incompatible combinations of ordinary type specifiers. */
    private void checkTypeSpecifierCombination(List<? extends AstNode> specifiers) {
        // Only TypeSpecifier nodes are collected, so qualifiers in the same list do not affect
        // validity.
        List<PrimitiveTypeKeyword> primitives = new ArrayList<>();
        List<String> spellings = new ArrayList<>();
        // The span grows by joining each type specifier's span, so the diagnostic covers from the
        // first to the last one.
        Span span = Span.NONE;
        int bitInts = 0;
        int others = 0;
        for (AstNode specifier : specifiers) {
            // Storage classes, function specifiers and qualifiers are skipped.
            if (!(specifier instanceof TypeSpecifier type)) {
                continue;
            }
            span = Spans.join(span, type.span());
            switch (type) {
                case PrimitiveTypeSpecifier primitive -> {
                    primitives.add(primitive.keyword());
                    spellings.add(primitive.keyword().keyword().spelling());
                }
                case BitIntTypeSpecifier ignored -> {
                    bitInts++;
                    spellings.add(Keyword.BIT_INT.spelling());
                }
                default -> {
                    others++;
                    spellings.add(describe(type));
                }
            }
        }
        boolean valid;
        // A struct, union, enum, typedef name, typeof or _Atomic(type) specifier must stand alone.
        // For example, `unsigned T` or two typedef names are reported.
        if (others > 0) {
            valid = others == 1 && primitives.isEmpty() && bitInts == 0;
        } else if (bitInts > 0) {
            // `_BitInt(N)` may appear alone or with exactly one signed or unsigned. `unsigned
            // _BitInt(8)` is valid, while `long _BitInt(8)` or `signed unsigned _BitInt(8)` is
            // not.
            valid = bitInts == 1
                    && (primitives.isEmpty()
                            || primitives.size() == 1
                                    && (primitives.getFirst() == PrimitiveTypeKeyword.SIGNED
                                            || primitives.getFirst() == PrimitiveTypeKeyword.UNSIGNED));
        } else {
            // Plain primitives are sorted the same way as canonicalCombination, so `int unsigned
            // long` is found as the key of `unsigned long int`.
            String key = primitives.stream().sorted().map(Enum::name)
                    .collect(Collectors.joining(" "));
            // An empty list counts as valid here, because a missing type specifier is reported
            // separately.
            valid = primitives.isEmpty() || VALID_PRIMITIVE_COMBINATIONS.contains(key);
        }
        if (!valid) {
            // The diagnostic lists the specifiers in source order, not in the sorted key order.
            context.sink.report(DiagnosticCode.INVALID_TYPE_SPECIFIER_COMBINATION,
                    span, "specifiers", String.join(" ", spellings));
        }
    }

    /**
     * Gives the source spelling of any type specifier for the combination diagnostic. The switch
     * covers every TypeSpecifier subtype without a default.
     */
    private static String describe(TypeSpecifier specifier) {
        return switch (specifier) {
            case PrimitiveTypeSpecifier primitive -> primitive.keyword().keyword().spelling();
            case BitIntTypeSpecifier ignored -> Keyword.BIT_INT.spelling();
            case StructOrUnionSpecifier structOrUnion -> structOrUnion.kind().keyword().spelling();
            case EnumSpecifier ignored -> Keyword.ENUM.spelling();
            case TypedefName typedefName -> typedefName.name();
            case TypeofSpecifier typeofSpecifier -> typeofSpecifier.unqualified()
                    ? Keyword.TYPEOF_UNQUAL.spelling() : Keyword.TYPEOF.spelling();
            case AtomicTypeSpecifier ignored -> Keyword.ATOMIC.spelling();
        };
    }

    /**
     * Rejects invalid storage class combinations in a declaration.
     */
    private void checkStorageClassCombination(List<DeclarationSpecifier> specifiers) {
        // Storage classes are gathered in source order together with their spellings and joined
        // span, all for the diagnostic.
        List<StorageClass> classes = new ArrayList<>();
        List<String> spellings = new ArrayList<>();
        Span span = Span.NONE;
        for (DeclarationSpecifier specifier : specifiers) {
            if (specifier instanceof StorageClassSpecifier storage) {
                classes.add(storage.storageClass());
                spellings.add(storage.storageClass().keyword().spelling());
                span = Spans.join(span, storage.span());
            }
        }
        // A single storage class is never reported, so the combination rules only run for two or
        // more.
        if (classes.size() > 1 && !isValidStorageClassCombination(classes)) {
            context.sink.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION,
                    span, "specifiers", String.join(" ", spellings));
        }
    }

    /** Whether the given storage classes form a valid combination. */
    private static boolean isValidStorageClassCombination(List<StorageClass> classes) {
        // The rules work on a copy, and each rule removes the class it inspects, so the final
        // count sees only leftovers. For example, `static thread_local` removes thread_local,
        // leaving [static], which passes, so the pair is valid. `static extern` reaches the end
        // with two left and fails. `constexpr thread_local` leaves [thread_local] after removing
        // constexpr, and that fails the constexpr rule.
        List<StorageClass> remaining = new ArrayList<>(classes);
        // Duplicate storage-class specifiers are not permitted.
        if (remaining.stream().distinct().count() != remaining.size()) {
            return false;
        }
        // AUTO and TYPEDEF are never combined.
        if (remaining.remove(StorageClass.AUTO) && remaining.contains(StorageClass.TYPEDEF)) {
            return false;
        }
        // CONSTEXPR may combine only with REGISTER and/or STATIC.
        if (remaining.remove(StorageClass.CONSTEXPR)
                && !remaining.stream().allMatch(c -> c == StorageClass.REGISTER || c == StorageClass.STATIC)) {
            return false;
        }
        // THREAD_LOCAL may combine only with STATIC and/or EXTERN.
        if (remaining.remove(StorageClass.THREAD_LOCAL)
                && !remaining.stream().allMatch(c -> c == StorageClass.STATIC || c == StorageClass.EXTERN)) {
            return false;
        }
        // At most one storage class remains.
        return remaining.size() <= 1;
    }

    /** Parses {@code struct-or-union-specifier}. */
    private StructOrUnionSpecifier parseStructOrUnionSpecifier() {
        // The consumed keyword sets the kind, and attributes may appear between the keyword and
        // the optional tag.
        Token keyword = cursor.advance();
        StructOrUnion kind = keyword.is(Keyword.STRUCT) ? StructOrUnion.STRUCT : StructOrUnion.UNION;
        List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        Identifier tag = parseOptionalIdentifier();
        // A body makes this a definition, recorded by the true flag, and the tag may be absent, as
        // in an anonymous struct.
        if (cursor.accept(LEFT_BRACE)) {
            List<MemberDeclaration> members = new ArrayList<>();
            // Each member is parsed on its own. An abort skips to a semicolon or brace, so one bad
            // member does not discard the rest.
            while (!cursor.at(RIGHT_BRACE) && !cursor.atEndOfFile()) {
                int before = cursor.position();
                try {
                    members.add(parseMemberDeclaration());
                } catch (ParseAbort abort) {
                    context.synchronizeToSemicolonOrBrace();
                }
                // If a member attempt consumed nothing, one token is skipped. This ensures that
                // every pass of the loop moves the cursor, so the loop ends.
                if (cursor.position() == before) {
                    cursor.advance();
                }
            }
            // A missing `}`, for example at end of file, is reported, and the specifier is still
            // returned without aborting.
            if (!cursor.accept(RIGHT_BRACE)) {
                context.reportExpected(RIGHT_BRACE.spelling(), cursor.peek());
            }
            return new StructOrUnionSpecifier(cursor.spanFrom(keyword.span()), kind,
                    attributes, tag, true, members);
        }
        // Without a body, a tag is required. `struct` followed by neither a name nor `{` aborts.
        if (tag == null) {
            context.reportExpectedIdentifier(cursor.peek(), Phrase.STRUCT_OR_UNION_SPECIFIER);
            throw context.abort();
        }
        return new StructOrUnionSpecifier(cursor.spanFrom(keyword.span()), kind,
                attributes, tag, false, listOf());
    }

    /** Parses an optional identifier, returning {@code null} when none follows. */
    private @Nullable Identifier parseOptionalIdentifier() {
        // Nothing is consumed when no identifier follows.
        if (!cursor.atIdentifier()) {
            return null;
        }
        Token token = cursor.advance();
        return new Identifier(token.span(), token.text());
    }

    /** Parses one struct-declaration. */
    private MemberDeclaration parseMemberDeclaration() {
        // A static_assert is allowed among the members and needs no specifiers.
        if (cursor.at(Keyword.STATIC_ASSERT)) {
            return parseStaticAssertDeclaration();
        }
        Span start = cursor.peek().span();
        // Attributes before the member's specifiers are consumed here, and the span starts at the
        // token before them.
        List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        SpecifierQualifierList specifiers = parseSpecifierQualifierListOrRecover(Phrase.MEMBER_DECLARATION);
        List<MemberDeclarator> declarators = new ArrayList<>();
        // When ';' follows the specifiers directly, as with an anonymous struct member, the
        // declaration has no member declarators.
        if (!cursor.at(SEMICOLON)) {
            do {
                Span declaratorStart = cursor.peek().span();
                // A leading colon means an unnamed bit-field, as in `int : 3;`, which has no
                // declarator. Otherwise the declarator comes first and an optional `: width`
                // follows.
                Declarator declarator = cursor.at(COLON) ? null : parseDeclarator();
                Expression bitField = cursor.accept(COLON) ? context.expressions.parseConstantExpression() : null;
                declarators.add(new MemberDeclarator(cursor.spanFrom(declaratorStart), declarator, bitField));
            } while (cursor.accept(COMMA));
        }
        Span end = context.expectSemicolon();
        return new SimpleMemberDeclaration(Spans.join(start, end), attributes, specifiers, declarators);
    }

    /** Parses an {@code enum-specifier}. */
    private EnumSpecifier parseEnumSpecifier() {
        // advance returns the enum keyword, whose span starts the node.
        Span start = cursor.advance().span();
        List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        Identifier tag = parseOptionalIdentifier();
        EnumTypeSpecifier underlyingType = null;
        // An underlying type such as `enum E : unsigned char` is taken only when the token after
        // the colon starts a type name. In a member such as `enum E : 3;` the colon is left for
        // the bit-field width.
        if (cursor.at(COLON) && startsTypeName(1)) {
            Span colon = cursor.advance().span();
            SpecifierQualifierList specifiers = parseSpecifierQualifierList();
            underlyingType = new EnumTypeSpecifier(cursor.spanFrom(colon), specifiers);
        }
        if (cursor.accept(LEFT_BRACE)) {
            List<Enumerator> enumerators = new ArrayList<>();
            // An empty `{}` is reported as missing an enumerator, but parsing continues and yields
            // an empty list.
            if (cursor.at(RIGHT_BRACE)) {
                context.reportExpectedIdentifier(cursor.peek(), Phrase.ENUMERATOR);
            }
            // Each enumerator is parsed on its own. An abort skips to the next comma or the
            // closing brace, and the loop stops when continueList returns false.
            while (!cursor.at(RIGHT_BRACE) && !cursor.atEndOfFile()) {
                try {
                    enumerators.add(parseEnumerator());
                } catch (ParseAbort abort) {
                    context.skipToCommaOrCloser(RIGHT_BRACE);
                }
                if (!context.continueList(RIGHT_BRACE)) {
                    break;
                }
            }
            // The closing brace is expected after the last enumerator, and the node spans from the
            // enum keyword through it.
            context.expect(RIGHT_BRACE);
            return new EnumSpecifier(cursor.spanFrom(start), attributes, tag,
                    underlyingType, true, enumerators);
        }
        // Without a body, a tag is required, as in `enum E x;`.
        if (tag == null) {
            context.reportExpectedIdentifier(cursor.peek(), Phrase.ENUM_SPECIFIER);
            throw context.abort();
        }
        return new EnumSpecifier(cursor.spanFrom(start), attributes, tag,
                underlyingType, false, listOf());
    }

    /** Parses one {@code enumerator}. */
    private Enumerator parseEnumerator() {
        // The enumerator's name is required, and a missing name is handled by expectIdentifier.
        Identifier name = context.expectIdentifier(Phrase.ENUMERATOR);
        // Enumerators are ordinary identifiers and shadow earlier typedef names.
        typedefs.declareOrdinary(name.name());
        // The name is declared before its attributes and value are parsed, so it hides a
        // same-named typedef for everything after it.
        List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        Expression value = cursor.accept(ASSIGN) ? context.expressions.parseConstantExpression() : null;
        return new Enumerator(cursor.spanFrom(name.span()), name, attributes, value);
    }

    // --- declarators ---------------------------------------------------------------------------

    /** A single {@code pointer} level: its {@code *} and whatever follows it. */
    private record PointerLevel(Span star, List<AttributeSpecifier> attributes,
                                List<TypeQualifier> qualifiers) { }

    /**
     * Parses an optional {@code pointer}: a sequence of
     * {@code * type-qualifier-list?}, each optionally followed by attributes.
     * Attributes are attached to the pointer declarator they follow.
     */
    private List<PointerLevel> parsePointers() {
        // Each `*` is recorded with its own attributes and qualifiers in source order. Wrapping
        // into nodes happens in the callers.
        List<PointerLevel> levels = new ArrayList<>();
        while (cursor.at(STAR)) {
            Span star = cursor.advance().span();
            List<AttributeSpecifier> attributes = context.attributes.parseSequence();
            levels.add(new PointerLevel(star, attributes, parseTypeQualifierList()));
        }
        return levels;
    }

    /** Parses a {@code type-qualifier-list}. */
    private List<TypeQualifier> parseTypeQualifierList() {
        // Consumes qualifiers until the first token that does not map to a qualifier keyword. It
        // returns an empty list when none follow.
        List<TypeQualifier> qualifiers = new ArrayList<>();
        while (true) {
            Token token = cursor.peek();
            TypeQualifierKeyword keyword = token.asKeyword()
                    .flatMap(TypeQualifierKeyword::of).orElse(null);
            if (keyword == null) {
                break;
            }
            cursor.advance();
            qualifiers.add(new TypeQualifier(token.span(), keyword));
        }
        return qualifiers;
    }

    /** Parses a (non-abstract) declarator. */
    Declarator parseDeclarator() {
        // Declarators recurse through parentheses, so the nesting count is raised around each one
        // and restored in finally.
        context.enterNesting();
        try {
            return parseDeclaratorUnbounded();
        } finally {
            context.exitNesting();
        }
    }

    private Declarator parseDeclaratorUnbounded() {
        // The pointers are consumed before the direct declarator but wrap it afterwards. For
        // `*const *p` the levels are [*const, *], and the result is Pointer(const, Pointer(p)).
        List<PointerLevel> pointers = parsePointers();
        Declarator declarator = parseDirectDeclarator();
        // Apply pointer levels innermost-first (the level written last binds tighter).
        for (int i = pointers.size() - 1; i >= 0; i--) {
            PointerLevel level = pointers.get(i);
            declarator = new PointerDeclarator(Spans.join(level.star(), declarator.span()),
                    level.attributes(), level.qualifiers(), declarator);
        }
        return declarator;
    }

    /**
     * Parses a declarator with array and function suffixes, starting directly
     * at its identifier or a parenthesized declarator.
     */
    private Declarator parseDirectDeclarator() {
        // The direct part is either a name or a parenthesized declarator. Anything else aborts.
        Token token = cursor.peek();
        Declarator current;
        // Attributes written right after the name belong to the identifier declarator.
        if (token.kind() == IDENTIFIER) {
            cursor.advance();
            List<AttributeSpecifier> attributes = context.attributes.parseSequence();
            current = new IdentifierDeclarator(cursor.spanFrom(token.span()),
                    new Identifier(token.span(), token.text()), attributes);
        } else if (token.is(LEFT_PAREN)) {
            // A parenthesized declarator such as `(*fp)` recurses through parseDeclarator, so the
            // nesting count applies.
            cursor.advance();
            Declarator inner = parseDeclarator();
            context.expectClosing(RIGHT_PAREN);
            current = new ParenthesizedDeclarator(cursor.spanFrom(token.span()), inner);
        } else {
            // Reaching here means no name was found where a declarator must start, so the error is
            // reported against the current token and the declaration is aborted.
            context.reportExpectedIdentifier(token, Phrase.DECLARATOR);
            throw context.abort();
        }

        // Suffixes wrap the declarator built so far, from left to right. `(*fp)(int)` becomes
        // Function(Parenthesized(Pointer(fp))), and `a[2][3]` becomes Array(Array(a, 2), 3).
        while (true) {
            if (cursor.at(LEFT_BRACKET)) {
                ArraySuffix suffix = parseArraySuffix(false);
                current = new ArrayDeclarator(cursor.spanFrom(current.span()), current,
                        suffix.qualifiers(), suffix.staticSize(), suffix.size(),
                        suffix.unspecifiedVariableLength(), suffix.attributes());
            } else if (cursor.at(LEFT_PAREN)) {
                FunctionSuffix suffix = parseFunctionSuffix();
                current = new FunctionDeclarator(cursor.spanFrom(current.span()), current,
                        suffix.parameters(), suffix.attributes());
            } else {
                break;
            }
        }
        return current;
    }

    /** Finds the identifier naming a non-abstract declarator, through nesting. */
    static Identifier nameOf(Declarator declarator) {
        // Recurses through each wrapper until it reaches the identifier. Because
        // parseDirectDeclarator aborts without a name or a parenthesized declarator, every
        // non-abstract declarator ends in one.
        return switch (declarator) {
            case IdentifierDeclarator identifier -> identifier.name();
            case PointerDeclarator pointer -> nameOf(pointer.inner());
            case ParenthesizedDeclarator parenthesized -> nameOf(parenthesized.inner());
            case ArrayDeclarator array -> nameOf(array.element());
            case FunctionDeclarator function -> nameOf(function.inner());
        };
    }

    /**
     * The {@link FunctionDeclarator} a function definition attaches to: the
     * function declarator whose inner declarator, ignoring parentheses, is the
     * identifier.
     *
     * @return the function declarator, or {@code null} when there is none
     */
    static @Nullable FunctionDeclarator functionDeclaratorOf(Declarator declarator) {
        // Walks inward until it finds a function declarator that directly names the identifier.
        // For `int (*f(void))(int)`, the outer function wraps a pointer, so the walk continues to
        // Function(f, void), which is returned, and the body's parameters are `void`. For `int
        // (*fp)(int)`, the walk ends at the identifier and returns null.
        Declarator current = declarator;
        while (true) {
            switch (current) {
                case IdentifierDeclarator ignored -> {
                    return null;
                }
                case PointerDeclarator pointer -> current = pointer.inner();
                case ParenthesizedDeclarator parenthesized -> current = parenthesized.inner();
                case ArrayDeclarator array -> current = array.element();
                case FunctionDeclarator function -> {
                    if (withoutParentheses(function.inner()) instanceof IdentifierDeclarator) {
                        return function;
                    }
                    current = function.inner();
                }
            }
        }
    }

    /**
     * The declarator inside any parentheses.
     *
     * @param declarator any declarator
     * @return that declarator with parenthesization removed
     */
    private static Declarator withoutParentheses(Declarator declarator) {
        // Strips nested parentheses, so `((f))` yields the identifier declarator for f.
        Declarator current = declarator;
        while (current instanceof ParenthesizedDeclarator parenthesized) {
            current = parenthesized.inner();
        }
        return current;
    }

    /** The contents shared by array declarators and array abstract declarators. */
    private record ArraySuffix(
            List<TypeQualifier> qualifiers, boolean staticSize, @Nullable Expression size,
            boolean unspecifiedVariableLength, List<AttributeSpecifier> attributes) { }

    /**
     * Parses an array suffix {@code [ size-part ]} and its attributes.
     *
     * <p>{@code static} is accepted before or after the type qualifiers;
     * {@code [static]} without a size is reported.
     *
     * @param abstractDeclarator whether this suffix follows an abstract
     *     declarator, where {@code [*]} is taken as an unspecified variable
     *     length only when no qualifiers precede the {@code *}
     */
    private ArraySuffix parseArraySuffix(boolean abstractDeclarator) {
        // The caller has already checked that the current token is `[`.
        cursor.advance(); // [
        // `static` is accepted before the qualifiers, as in `[static const 10]`, or after them, as
        // in `[const static 10]`. The trailing position is only checked when no leading static was
        // found.
        boolean leadingStatic = cursor.accept(Keyword.STATIC);
        List<TypeQualifier> qualifiers = parseTypeQualifierList();
        boolean trailingStatic = !leadingStatic && cursor.accept(Keyword.STATIC);
        boolean staticSize = leadingStatic || trailingStatic;
        Expression size = null;
        boolean unspecifiedVariableLength = false;
        // `[*]` marks an unspecified variable length only when `*` is directly followed by `]` and
        // no static was given. In an abstract declarator, qualifiers before the `*` also prevent
        // it.
        if (cursor.at(STAR) && cursor.peek(1).is(RIGHT_BRACKET)
                && (!staticSize && (!abstractDeclarator || qualifiers.isEmpty()))) {
            cursor.advance(); // *
            unspecifiedVariableLength = true;
        } else if (!cursor.at(RIGHT_BRACKET)) {
            // The size is an assignment expression rather than a constant expression, so variable
            // lengths such as `[n + 1]` are parsed.
            size = context.expressions.parseAssignmentExpression();
        } else if (staticSize) {
            context.reportExpectedExpression(cursor.peek());
            staticSize = false;
        }
        // The closing bracket is expected after the size part, and it must come before any
        // attributes of the array.
        context.expectClosing(RIGHT_BRACKET);
        // Attributes after `]` belong to this array suffix.
        List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        return new ArraySuffix(qualifiers, staticSize, size,
                unspecifiedVariableLength, attributes);
    }

    /** The contents shared by function declarators and function abstract declarators. */
    private record FunctionSuffix(
            @Nullable ParameterTypeList parameters, List<AttributeSpecifier> attributes) { }

    /**
     * Parses a function suffix {@code ( parameter-type-list? )} and its attributes.
     */
    private FunctionSuffix parseFunctionSuffix() {
        // The caller has already checked that the current token is `(`.
        cursor.advance(); // (
        ParameterTypeList parameters = null;
        // A scope is pushed for the parameter list, so parameter names declared as ordinary by
        // parseParameterDeclaration shadow typedefs only until `)`. It is popped in finally even
        // when parsing aborts, and the attributes after `)` are parsed in the outer scope.
        typedefs.push();
        try {
            // Empty parentheses `()` leave the parameters null.
            if (!cursor.at(RIGHT_PAREN)) {
                parameters = parseParameterTypeList();
            }
            context.expectClosing(RIGHT_PAREN);
        } finally {
            typedefs.pop();
        }
        List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        return new FunctionSuffix(parameters, attributes);
    }

    /** Parses a {@code parameter-type-list} (without the enclosing parentheses). */
    private @Nullable ParameterTypeList parseParameterTypeList() {
        // The span starts at the first token inside the parentheses.
        Span start = cursor.peek().span();
        List<ParameterDeclaration> parameters = new ArrayList<>();
        // A lone `(...)` is variadic with no named parameters.
        boolean variadic = cursor.accept(ELLIPSIS);
        // Parameters are parsed one by one with per-parameter recovery. After each one,
        // continueList decides whether another follows, and a `...` after it ends the list as
        // variadic.
        while (!variadic) {
            try {
                parameters.add(parseParameterDeclaration());
            } catch (ParseAbort abort) {
                context.skipToCommaOrCloser(RIGHT_PAREN);
            }
            if (!context.continueList(RIGHT_PAREN)) {
                break;
            }
            variadic = cursor.accept(ELLIPSIS);
        }
        // When no parameter could be parsed and there is no ellipsis, null is returned, the same
        // result as empty parentheses.
        if (parameters.isEmpty() && !variadic) {
            return null;
        }
        return new ParameterTypeList(cursor.spanFrom(start), parameters, variadic);
    }

    /** Parses one {@code parameter-declaration}. */
    private ParameterDeclaration parseParameterDeclaration() {
        // The span starts before any leading attributes.
        Span start = cursor.peek().span();
        List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        // pointerForms is true, so `(foo *p)` with foo undeclared is recovered as an unknown type
        // name.
        DeclarationSpecifiers specifiers = parseDeclarationSpecifiersOrRecover(
                Phrase.PARAMETER_DECLARATION, true);
        Declarator declarator = null;
        AbstractDeclarator abstractDeclarator = null;
        // Lookahead chooses between the forms. `int (*fp)` and `int x` are named declarators. `int
        // (*)(int)` and `int [3]` are abstract ones. `int (T)` with T a typedef is abstract, a
        // function taking T. When neither form starts, as in `int` alone, both stay null.
        if (isConcreteDeclaratorAhead(0)) {
            declarator = parseDeclarator();
            // A parameter named like a typedef shadows the typedef for the rest of the parameter list.
            typedefs.declareOrdinary(nameOf(declarator).name());
        } else if (startsAbstractDeclarator()) {
            // An abstract declarator is parsed only when the next token is `*`, `(` or `[`.
            abstractDeclarator = parseAbstractDeclarator();
        }
        // The span runs from the leading attributes, or the specifiers, through whichever
        // declarator was parsed.
        return new ParameterDeclaration(cursor.spanFrom(start), attributes,
                specifiers, declarator, abstractDeclarator);
    }

    /**
     * Returns {@code true} when the tokens from {@code offset} start a declarator
     * with a name. Pointers with their qualifiers and attributes, and
     * {@code (} followed by {@code *} or {@code (}, are skipped; an identifier
     * right after {@code (} counts only when it does not name a typedef.
     */
    private boolean isConcreteDeclaratorAhead(int offset) {
        // Scans tokens by offset without consuming anything.
        int index = offset;
        while (true) {
            Token token = cursor.peek(index);
            // Skips a `*` together with any qualifiers and attribute specifiers following it, so
            // `* const [[attr]] * p` is scanned through to p.
            if (token.is(STAR)) {
                index++;
                while (true) {
                    Token qualifierToken = cursor.peek(index);
                    if (qualifierToken.asKeyword().flatMap(TypeQualifierKeyword::of).isPresent()) {
                        index++;
                        continue;
                    }
                    if (context.attributes.startsAttributeSpecifier(index)) {
                        index = context.attributes.skipAttributeSpecifier(index);
                        continue;
                    }
                    break;
                }
                continue;
            }
            if (token.is(LEFT_PAREN)) {
                Token next = cursor.peek(index + 1);
                // `(` followed by `*` or `(` is stepped over, and the scan continues inside it.
                if (next.is(STAR) || next.is(LEFT_PAREN)) {
                    index++;
                    continue;
                }
                // Otherwise the token after `(` decides. `(x)` is named, `(T)` with T a typedef is
                // a parameter list, and `(int)` or `()` is not named either.
                return next.kind() == IDENTIFIER && !isTypedefNameToken(next);
            }
            // After any skipped prefix, an identifier means a named declarator, and any other
            // token means not.
            return token.kind() == IDENTIFIER;
        }
    }

    /** Whether an abstract declarator starts at the current token. */
    private boolean startsAbstractDeclarator() {
        // A `(` may also begin a parameter list of a function abstract declarator.
        // parseDirectAbstractDeclarator resolves which.
        return cursor.at(STAR) || cursor.at(LEFT_PAREN) || cursor.at(LEFT_BRACKET);
    }

    /**
     * Parses an {@code abstract-declarator}: an optional pointer followed by an
     * optional direct abstract declarator.
     */
    AbstractDeclarator parseAbstractDeclarator() {
        // Nested abstract declarators recurse, so the nesting count is raised around each one and
        // restored in finally.
        context.enterNesting();
        try {
            return parseAbstractDeclaratorUnbounded();
        } finally {
            context.exitNesting();
        }
    }

    private AbstractDeclarator parseAbstractDeclaratorUnbounded() {
        // The pointers are consumed before the direct part, as in parseDeclaratorUnbounded, and
        // wrapped afterwards.
        List<PointerLevel> pointers = parsePointers();
        AbstractDeclarator direct = parseDirectAbstractDeclarator();
        if (pointers.isEmpty()) {
            // The caller only reaches here when an abstract declarator must exist.
            return Objects.requireNonNull(direct,
                    "an abstract declarator starts with *, ( or [");
        }
        // The last pointer level wraps the direct abstract declarator.
        PointerLevel innermost = pointers.getLast();
        // The last written `*` wraps the direct part, which may be null, as in `sizeof(int *)`. In
        // that case the span runs from that star to the cursor.
        AbstractDeclarator declarator = new PointerAbstractDeclarator(
                direct == null
                        ? cursor.spanFrom(innermost.star())
                        : Spans.join(innermost.star(), direct.span()),
                innermost.attributes(), innermost.qualifiers(), direct);
        // The remaining levels wrap outward, so `*const *` becomes Pointer(const, Pointer(null)).
        for (int i = pointers.size() - 2; i >= 0; i--) {
            PointerLevel level = pointers.get(i);
            declarator = new PointerAbstractDeclarator(
                    Spans.join(level.star(), declarator.span()),
                    level.attributes(), level.qualifiers(), declarator);
        }
        return declarator;
    }

    /**
     * Parses a direct abstract declarator, or returns {@code null} when none
     * follows.
     */
    private @Nullable AbstractDeclarator parseDirectAbstractDeclarator() {
        // The result stays null when no part follows, which the caller accepts only after a
        // pointer.
        AbstractDeclarator current = null;
        // A `(` opens a nested abstract declarator only when the next token can start one, as in
        // `(*)(int)`. In `(int)` it opens a parameter list and is handled in the loop below.
        if (cursor.at(LEFT_PAREN) && startsParenthesizedAbstractDeclarator(1)) {
            Span start = cursor.advance().span();
            AbstractDeclarator inner = parseAbstractDeclarator();
            context.expectClosing(RIGHT_PAREN);
            current = new ParenthesizedAbstractDeclarator(cursor.spanFrom(start), inner);
        }
        while (true) {
            // When there is no earlier part, as in `[3]` on its own, the suffix's span starts at
            // its own bracket or parenthesis, and the wrapped element is null.
            Span start = (current == null) ? cursor.peek().span() : current.span();
            if (cursor.at(LEFT_BRACKET)) {
                ArraySuffix suffix = parseArraySuffix(true);
                current = new ArrayAbstractDeclarator(cursor.spanFrom(start), current,
                        suffix.qualifiers(), suffix.staticSize(), suffix.size(),
                        suffix.unspecifiedVariableLength(), suffix.attributes());
            } else if (cursor.at(LEFT_PAREN)) {
                FunctionSuffix suffix = parseFunctionSuffix();
                // Function suffixes push and pop their own typedef scope in parseFunctionSuffix,
                // just as in named declarators.
                current = new FunctionAbstractDeclarator(cursor.spanFrom(start), current,
                        suffix.parameters(), suffix.attributes());
            } else {
                break;
            }
        }
        return current;
    }

    /**
     * Whether the token at {@code offset} starts a nested abstract declarator
     * rather than a parameter list.
     */
    private boolean startsParenthesizedAbstractDeclarator(int offset) {
        // A `[` that starts an attribute specifier is not counted, so `([[attr]] int)` is read as
        // a parameter list whose first parameter carries attributes.
        Token token = cursor.peek(offset);
        return token.is(STAR) || token.is(LEFT_PAREN)
                || (token.is(LEFT_BRACKET) && !context.attributes.startsAttributeSpecifier(offset));
    }

    // --- initializers ----------------------------------------------------------------------------

    /**
     * Parses an {@code initializer}: an assignment expression or a braced
     * initializer list.
     */
    Initializer parseInitializer() {
        // Initializers nest through braced lists, so the nesting count is raised around each one
        // and restored in finally.
        context.enterNesting();
        try {
            if (cursor.at(LEFT_BRACE)) {
                return parseBracedInitializer();
            }
            // An assignment expression, not a full expression, is used so that a top-level comma
            // ends the initializer and separates declarators or list entries.
            Expression expression = context.expressions.parseAssignmentExpression();
            return new ExpressionInitializer(expression.span(), expression);
        } finally {
            context.exitNesting();
        }
    }

    /**
     * Parses a {@code { initializer-list }}.
     */
    BracedInitializer parseBracedInitializer() {
        // An empty list `{}` yields no entries.
        Span start = context.expect(LEFT_BRACE).span();
        List<InitializerListEntry> entries = new ArrayList<>();
        // Each entry is parsed on its own. An abort skips to the next comma or the closing brace,
        // and the loop stops when continueList returns false.
        while (!cursor.at(RIGHT_BRACE) && !cursor.atEndOfFile()) {
            try {
                entries.add(parseInitializerListEntry());
            } catch (ParseAbort abort) {
                context.skipToCommaOrCloser(RIGHT_BRACE);
            }
            if (!context.continueList(RIGHT_BRACE)) {
                break;
            }
        }
        // The closing brace is expected after the last entry, and the list's span runs from the
        // opening brace through it.
        context.expect(RIGHT_BRACE);
        return new BracedInitializer(cursor.spanFrom(start), entries);
    }

    /** Parses one entry of an initializer list: a designation and initializer. */
    private InitializerListEntry parseInitializerListEntry() {
        // The span starts at the first designator or, without one, at the initializer.
        Span start = cursor.peek().span();
        Designation designation = null;
        // Designators may be chained, as in `.a[2].b = 1`, and each is appended in source order.
        // The run ends at the first token that is neither `[` nor `.`, after which `=` is
        // expected.
        if (cursor.at(LEFT_BRACKET) || cursor.at(DOT)) {
            List<Designator> designators = new ArrayList<>();
            while (true) {
                if (cursor.at(LEFT_BRACKET)) {
                    Span bracket = cursor.advance().span();
                    // An array designator's index must be a constant expression.
                    Expression index = context.expressions.parseConstantExpression();
                    context.expectClosing(RIGHT_BRACKET);
                    designators.add(new ArrayDesignator(cursor.spanFrom(bracket), index));
                } else if (cursor.at(DOT)) {
                    Span dot = cursor.advance().span();
                    // A member designator needs a name after the dot, and its span covers the dot
                    // and the name.
                    Identifier field = context.expectIdentifier(Phrase.DESIGNATOR);
                    designators.add(new MemberDesignator(Spans.join(dot, field.span()), field));
                } else {
                    break;
                }
            }
            context.expect(ASSIGN);
            designation = new Designation(cursor.spanFrom(start), designators);
        }
        // The initializer may itself be a braced list, which recurses through parseInitializer.
        Initializer initializer = parseInitializer();
        return new InitializerListEntry(Spans.join(start, initializer.span()),
                designation, initializer);
    }
}
