/*
 * Answers editor queries for one analysed file: hover, go-to-definition, references, folding
 * ranges and the outline. Each caret query takes the same path. identifierAt finds the identifier
 * token at the offset, resolve turns it into a Target (a macro first, then the AST node that
 * exactly covers the token, then a scope lookup), and the caller switches over the four Target
 * variants. Every query works from the service and analysis given to the constructor. Member
 * references and member-designator resolution share one walk over braced initializers, which
 * tracks the type reached at each entry.
 */
package telretra.lang.edit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.ArrayDesignator;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.BracedInitializer;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.DeclarationSpecifier;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.Designation;
import telretra.lang.ast.Designator;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.InitializerListEntry;
import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.ast.MemberDeclaration;
import telretra.lang.ast.MemberDesignator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.TypeSpecifier;
import telretra.lang.ast.TypedefName;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.preprocess.MacroDefinition;
import telretra.lang.sema.ConstantValue;
import telretra.lang.sema.EnumConstantSymbol;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.LabelSymbol;
import telretra.lang.sema.Linkage;
import telretra.lang.sema.Scope;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.TypedefSymbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.TypePrinter;

/**
 * Semantic queries - hover, go-to-definition, references, folding, outline - and the resolution of a
 * token to the entity it names.
 */
final class SymbolQueries {

    /**
     * Supplies library entries, data layout, the other files' analyses and the conversion of spans
     * into locations.
     */
    private final EditingService service;
    /**
     * The file being queried; its main source decides which spans are reported and converted into
     * ranges.
     */
    private final FileAnalysis analysis;

    SymbolQueries(EditingService service, FileAnalysis analysis) {
        this.service = service;
        this.analysis = analysis;
    }

    /** Hover: macro / symbol / tag / member information for the identifier under the caret. */
    Optional<Hover> hover(int offset) {
        // Null inside a comment or when no identifier touches the offset; every query then answers
        // empty.
        Token token = identifierAt(offset);
        if (token == null) {
            return Optional.empty();
        }
        // The range comes from the token, not from the target, so the hover highlights the word
        // under the caret even when the target is declared elsewhere.
        Range range = Positions.toRange(analysis.main, token.span());
        Target target = resolve(token);
        Hover hover = switch (target) {
            case Target.MacroTarget m -> macroHover(range, m.macro());
            case Target.SymbolTarget s -> symbolHover(range, s.symbol());
            case Target.MemberTarget m -> memberHover(range, m.record(), m.member());
            case Target.TagTarget t -> tagHover(range, t.tag());
            // resolve returns null for unresolvable tokens, and a pattern switch without this case
            // would throw on null instead of giving an empty hover.
            case null -> null;
        };
        return Optional.ofNullable(hover);
    }

    private Hover macroHover(Range range, MacroDefinition macro) {
        // A fresh list, so appending "..." for a variadic macro leaves the macro's own parameter
        // list untouched.
        List<String> parameters = new ArrayList<>(macro.parameters());
        if (macro.variadic()) {
            parameters.add("...");
        }
        // The location covers only the macro's name, as trimmed by nameSpan, rather than the whole
        // definition.
        return new Hover.MacroHover(range, macro.name(), macro.isFunctionLike(), parameters,
                CompletionEngine.expansion(macro),
                service.locationOf(analysis, nameSpan(macro)));
    }

    private Hover symbolHover(Range range, Symbol symbol) {
        // Only functions use this flag: a function from a player source is a FUNCTION, any other
        // is a LIBRARY_FUNCTION.
        boolean player = service.isPlayerSource(analysis, symbol.span().sourceId());
        SymbolKind kind = kindOf(symbol, player);
        String header = null;
        String docKey = null;
        // Library functions take their header and doc key from the library catalogue when listed
        // there. Otherwise the header falls back to the path of the source that declares the
        // symbol, unless the symbol has no span.
        if (kind == SymbolKind.LIBRARY_FUNCTION) {
            LibraryFunction function = service.library().find(symbol.name()).orElse(null);
            if (function != null) {
                header = function.header();
                docKey = function.docKey();
            } else if (!symbol.span().isNone()) {
                header = analysis.sources.get(symbol.span().sourceId()).path();
            }
        }
        // Labels have no type worth printing, so they are shown as "name:".
        String declaration = symbol instanceof LabelSymbol
                ? symbol.name() + ":"
                : TypePrinter.spellDeclaration(symbol.type(), symbol.name());
        // Storage duration is filled only for variables and linkage only for variables and
        // functions; the other kinds pass null.
        return new Hover.SymbolHover(range, symbol.name(), kind, declaration,
                symbol instanceof VariableSymbol v ? v.storageDuration() : null,
                switch (symbol) {
                    case VariableSymbol v -> v.linkage();
                    case FunctionSymbol f -> f.linkage();
                    default -> null;
                },
                definitionOf(symbol), header, docKey, constantOf(symbol));
    }

    private static Span nameSpan(MacroDefinition macro) {
        // Trims the macro's span to its name so navigation lands on the name. For a span 10..40
        // and the name MAX, the result is 10..13. Math.min keeps a span shorter than the name from
        // being extended.
        Span span = macro.span();
        if (span.isNone()) {
            return span;
        }
        int end = Math.min(span.end(), span.start() + macro.name().length());
        return new Span(span.sourceId(), span.start(), end);
    }

    /** The rendered value of a named constant, or {@code null} when the symbol is not one. */
    private static @Nullable String constantOf(Symbol symbol) {
        return switch (symbol) {
            // Enumerator values are rendered in decimal, so a value of 3 becomes "3".
            case EnumConstantSymbol e -> Long.toString(e.value());
            // A variable counts as a constant only when the model has a constant value for it.
            case VariableSymbol v -> v.constantValue().map(ConstantValue::spelling).orElse(null);
            default -> null;
        };
    }

    private Hover memberHover(Range range, TagDeclaration record, TagDeclaration.Member member) {
        // -1 means the offset is unknown. That is the case for bit-fields and for incomplete
        // records, which have no layout to consult.
        long byteOffset = -1;
        if (!member.isBitField() && record.isComplete()) {
            for (DataLayout.MemberLayout layout
                    : service.layout().layoutOf(record).members()) {
                // The layout lists every member, so the right one is found by equality with the
                // hovered member.
                if (layout.member().equals(member)) {
                    byteOffset = layout.byteOffset();
                    break;
                }
            }
        }
        // Unnamed members get an empty name, and an unnamed record is shown as "<anonymous>" after
        // its keyword.
        String name = member.name() == null ? "" : member.name();
        return new Hover.MemberHover(range, name,
                TypePrinter.spellDeclaration(member.type(), name),
                record.kind().keyword() + " " + record.name().orElse("<anonymous>"),
                byteOffset, service.locationOf(analysis, member.span()));
    }

    private Hover tagHover(Range range, TagDeclaration tag) {
        SymbolKind kind = switch (tag.kind()) {
            case STRUCT -> SymbolKind.STRUCT;
            case UNION -> SymbolKind.UNION;
            case ENUM -> SymbolKind.ENUM;
        };
        List<String> names = new ArrayList<>();
        // Size and alignment stay -1, and the name list stays empty, when the tag is incomplete.
        long size = -1;
        int alignment = -1;
        if (tag.isComplete()) {
            if (tag.kind() == TagDeclaration.Kind.ENUM) {
                for (TagDeclaration.Enumerator enumerator : tag.enumerators()) {
                    names.add(enumerator.name());
                }
                // An enum's size and alignment are those of its underlying type; records use their
                // computed layout.
                size = service.layout().sizeOf(tag.underlyingType());
                alignment = service.layout().alignmentOf(tag.underlyingType());
            } else {
                // Only the visible members are listed, in the order FragmentTypes.visibleMembers
                // gives them.
                for (TagDeclaration.Member member : FragmentTypes.visibleMembers(tag)) {
                    names.add(member.name() == null ? "" : member.name());
                }
                DataLayout.RecordLayout layout = service.layout().layoutOf(tag);
                size = layout.size();
                alignment = layout.alignment();
            }
        }
        // Points at the body-bearing definition when there is one, otherwise at the declaration
        // such as a forward declaration.
        Span where = tag.definitionSpan().orElse(tag.declarationSpan());
        return new Hover.TagHover(range, tag.name().orElse(""), kind, tag.isComplete(),
                size, alignment, names, service.locationOf(analysis, where));
    }

    private static SymbolKind kindOf(Symbol symbol, boolean player) {
        // The switch covers all five symbol kinds with no default. documentSymbols always passes
        // true, so outline functions are FUNCTION there.
        return switch (symbol) {
            case VariableSymbol v -> v.isParameter() ? SymbolKind.PARAMETER : SymbolKind.VARIABLE;
            case FunctionSymbol f -> player ? SymbolKind.FUNCTION : SymbolKind.LIBRARY_FUNCTION;
            case TypedefSymbol t -> SymbolKind.TYPEDEF;
            case EnumConstantSymbol e -> SymbolKind.ENUM_CONSTANT;
            case LabelSymbol l -> SymbolKind.LABEL;
        };
    }

    /** Go-to-definition: the definition of the identifier under the caret. */
    Optional<Location> definition(int offset) {
        Token token = identifierAt(offset);
        if (token == null) {
            return Optional.empty();
        }
        Target target = resolve(token);
        // Same dispatch as hover. Macros jump to their name, members to their declaration, and
        // tags to their definition or else their declaration.
        Location location = switch (target) {
            case Target.MacroTarget m -> service.locationOf(analysis, nameSpan(m.macro()));
            case Target.SymbolTarget s -> definitionOf(s.symbol());
            case Target.MemberTarget m -> service.locationOf(analysis, m.member().span());
            case Target.TagTarget t -> service.locationOf(analysis,
                    t.tag().definitionSpan().orElse(t.tag().declarationSpan()));
            case null -> null;
        };
        return Optional.ofNullable(location);
    }

    /**
     * A symbol's definition location: a definition in this file first, then, for external linkage,
     * one in the other files; otherwise the symbol's own span.
     */
    private @Nullable Location definitionOf(Symbol symbol) {
        // Functions are searched in this file first without requiring external linkage, so a
        // static function defined here is found. Other files are searched only for external
        // symbols and only for external definitions, so a same-named static function elsewhere is
        // not chosen.
        if (symbol instanceof FunctionSymbol function) {
            Span here = functionDefinitionSpan(analysis, function.name(), false);
            if (here != null) {
                return service.locationOf(analysis, here);
            }
            if (function.linkage() == Linkage.EXTERNAL) {
                for (FileAnalysis other : service.otherAnalyses(analysis.path)) {
                    Span there = functionDefinitionSpan(other, function.name(), true);
                    if (there != null) {
                        return service.locationOf(other, there);
                    }
                }
            }
        } else if (symbol instanceof VariableSymbol variable) {
            // Variables without linkage, such as locals and parameters, skip the search and fall
            // through to their own span.
            if (variable.linkage() != Linkage.NONE) {
                Span here = variableDefinitionSpan(analysis, variable.name(), false);
                if (here != null) {
                    return service.locationOf(analysis, here);
                }
                if (variable.linkage() == Linkage.EXTERNAL) {
                    for (FileAnalysis other : service.otherAnalyses(analysis.path)) {
                        Span there = variableDefinitionSpan(other, variable.name(), true);
                        if (there != null) {
                            return service.locationOf(other, there);
                        }
                    }
                }
            }
        }
        // Fallback for every other kind, and for linked symbols whose definition was not found:
        // the span where the symbol was declared.
        return service.locationOf(analysis, symbol.span());
    }

    /** The span of {@code name} in a function definition within one fragment, if any. */
    private static @Nullable Span functionDefinitionSpan(FileAnalysis file, String name,
            boolean requireExternal) {
        // Only top-level definitions in the fragment's main source count, not those from included
        // sources. The first match in declaration order wins, and the span returned is that of the
        // name, not the whole definition.
        for (ExternalDeclaration declaration : file.unit.declarations()) {
            if (declaration instanceof FunctionDefinition definition
                    && file.isMain(definition.span().sourceId())) {
                Symbol symbol = file.model.symbolOf(definition).orElse(null);
                Identifier identifier = nameOf(definition.declarator());
                if (symbol instanceof FunctionSymbol function
                        && function.name().equals(name)
                        && (!requireExternal || function.linkage() == Linkage.EXTERNAL)
                        && identifier != null) {
                    return identifier.span();
                }
            }
        }
        return null;
    }

    /** The span of {@code name} in a variable definition within one fragment, if any. */
    private static @Nullable Span variableDefinitionSpan(FileAnalysis file, String name,
            boolean requireExternal) {
        for (ExternalDeclaration declaration : file.unit.declarations()) {
            if (declaration instanceof SimpleDeclaration simple
                    && file.isMain(simple.span().sourceId())) {
                // The extern storage class is checked once per declaration because it applies to
                // all its declarators.
                boolean isExtern = simple.specifiers().specifiers().stream().anyMatch(specifier ->
                        specifier instanceof StorageClassSpecifier storage
                                && storage.storageClass() == StorageClass.EXTERN);
                for (InitDeclarator declarator : simple.declarators()) {
                    // An extern declarator with an initializer still counts as a definition, as
                    // does a declarator without extern and without an initializer.
                    if (isExtern && declarator.initializer() == null) {
                        continue; // a declaration, not a definition
                    }
                    Symbol symbol = file.model.symbolOf(declarator).orElse(null);
                    Identifier identifier = nameOf(declarator.declarator());
                    // The symbol is the one the model bound to this declarator. It must match by
                    // name, have some linkage and, when searching other files, have external
                    // linkage.
                    if (symbol instanceof VariableSymbol variable
                            && variable.name().equals(name)
                            && variable.linkage() != Linkage.NONE
                            && (!requireExternal
                            || variable.linkage() == Linkage.EXTERNAL)
                            && identifier != null) {
                        return identifier.span();
                    }
                }
            }
        }
        return null;
    }

    /** References: every use of the entity under the caret in this file. Empty when unresolvable. */
    List<Location> references(int offset) {
        Token token = identifierAt(offset);
        if (token == null) {
            return List.of();
        }
        Target target = resolve(token);
        if (target == null) {
            return List.of();
        }
        // A set, so a span reached by two routes is reported once. It keeps discovery order until
        // the sort below.
        Set<Span> spans = new LinkedHashSet<>();
        switch (target) {
            case Target.MacroTarget m -> {
                // Macro references are the raw identifier tokens with the macro's name.
                for (Token raw : analysis.rawTokens) {
                    if (raw.kind() == TokenKind.IDENTIFIER && raw.text().equals(m.macro().name())) {
                        spans.add(raw.span());
                    }
                }
            }
            case Target.SymbolTarget s -> collectSymbolReferences(s.symbol(), spans);
            case Target.MemberTarget m -> collectMemberReferences(m.record(), m.member(), spans);
            case Target.TagTarget t -> collectTagReferences(t.tag(), spans);
        }
        // Only spans in this file's main source are reported.
        List<Span> sorted = new ArrayList<>();
        for (Span span : spans) {
            if (analysis.isMain(span.sourceId())) {
                sorted.add(span);
            }
        }
        // Discovery order follows tree walks and token order mixed together, so the spans are
        // sorted by start offset for a stable, top-to-bottom list.
        sorted.sort(Comparator.comparingInt(Span::start));
        List<Location> locations = new ArrayList<>(sorted.size());
        for (Span span : sorted) {
            locations.add(new Location(analysis.path, Positions.toRange(analysis.main, span)));
        }
        // Returns an unmodifiable list.
        return List.copyOf(locations);
    }

    /** Every identifier-use whose resolved symbol is the given one. */
    private void collectSymbolReferences(Symbol symbol, Set<Span> into) {
        // Walks the whole unit. Uses are IdentifierExpression nodes and declarations are
        // Identifier nodes, each kept only when the model maps it to exactly this symbol.
        Trees.walk(analysis.unit, node -> {
            if ((node instanceof IdentifierExpression || node instanceof Identifier)
                    && analysis.model.symbolOf(node).filter(symbol::equals).isPresent()) {
                into.add(node.span());
            }
        });
    }

    /** Member-name occurrences for one member of one record. */
    private void collectMemberReferences(TagDeclaration record, TagDeclaration.Member member,
            Set<Span> into) {
        // The member's own declaration is always included, even when no use is found.
        into.add(member.span());
        Trees.walk(analysis.unit, node -> {
            if (node instanceof MemberExpression access && access.member().name().equals(member.name())) {
                // An access is kept only if the object's type, with the access operator, leads to
                // this very record (compared by identity). Accesses whose object type cannot be
                // found are skipped.
                CType object = typeOfSafely(access.object());
                TagDeclaration reached = object == null
                        ? null : FragmentTypes.recordOf(object, access.operator());
                if (reached == record) {
                    into.add(access.member().span());
                }
            }
        });
        // Designators in initializers are also uses, for example .x in {.x = 1}. They count when
        // the designated member is this member and visible in the reported record.
        walkDesignators(analysis.unit, (designator, tag, found) -> {
            if (found.equals(member) && FragmentTypes.visibleMembers(tag).contains(member)) {
                into.add(designator.member().span());
            }
        });
    }

    /** Invokes the visitor for every designator in every braced initializer of the tree. */
    private void walkDesignators(AstNode root, DesignatorVisitor visitor) {
        // Two kinds of node start a braced initializer walk. An init declarator uses its declared
        // symbol's type, and a compound literal uses its own type. Nested braced initializers are
        // handled by the static overload, which carries the type down.
        Trees.walk(root, node -> {
            switch (node) {
                case InitDeclarator declarator
                        when declarator.initializer() instanceof BracedInitializer braced -> {
                    Symbol symbol = analysis.model.symbolOf(declarator).orElse(null);
                    if (symbol != null) {
                        walkDesignators(braced, symbol.type(), visitor);
                    }
                }
                case CompoundLiteral literal -> {
                    CType type = typeOfSafely(literal);
                    if (type != null) {
                        walkDesignators(literal.initializer(), type, visitor);
                    }
                }
                default -> {
                }
            }
        });
    }

    private static void walkDesignators(BracedInitializer braced, CType type,
            DesignatorVisitor visitor) {
        // For a record, position is the index of the member the next undesignated entry
        // initializes. For a non-record, each entry takes the element type when the type is an
        // array.
        TagDeclaration tag = FragmentTypes.recordOf(type, MemberAccessOperator.DOT);
        List<TagDeclaration.Member> members =
                tag == null ? List.of() : FragmentTypes.visibleMembers(tag);
        int position = 0;
        for (InitializerListEntry entry : braced.entries()) {
            // Track the member slot an undesignated entry initializes; -1 when unknown.
            CType current;
            Designation designation = entry.designation();
            if (designation != null) {
                // A designator chain such as .a.b[2] navigates step by step from the initialized
                // type. Once a step fails the type becomes null and later steps are neither
                // navigated nor reported.
                current = type;
                for (Designator designator : designation.designators()) {
                    current = current == null ? null : designate(current, designator, visitor);
                }
                // Only the first designator moves the position, because following undesignated
                // entries continue after that top-level member. For example, in struct { int a;
                // struct P p; int c; } the entries {.p = {…}, 5} set position 2 after .p, so 5
                // initializes c.
                if (designation.designators().getFirst() instanceof MemberDesignator first) {
                    int index = indexOfMember(members, first.member().name());
                    position = index < 0 ? -1 : index + 1;
                } else {
                    // A leading array designator on a record, or an unknown member name, leaves
                    // the slot unknown.
                    position = -1;
                }
            } else if (tag != null) {
                // An unknown or out-of-range slot yields no type, so a nested braced initializer
                // there is not explored.
                current = position >= 0 && position < members.size()
                        ? members.get(position).type() : null;
                // In a union only the first member is initialized without a designator, so any
                // later undesignated entry has an unknown slot.
                position = tag.kind() == TagDeclaration.Kind.UNION ? -1 : position + 1;
            } else {
                current = elementTypeOf(type);
            }
            // For non-records the position is never read; this keeps it non-negative.
            if (position < 0 && tag == null) {
                position = 0;
            }
            // Only nested braced initializers with a known type are explored further; scalar
            // initializers end the descent.
            if (entry.initializer() instanceof BracedInitializer nested && current != null) {
                walkDesignators(nested, current, visitor);
            }
        }
    }

    /** Applies one designator in navigation; reports member designators through the visitor. */
    private static @Nullable CType designate(CType object, Designator designator,
            DesignatorVisitor visitor) {
        // Returns the type reached by this step, or null when the step cannot be followed.
        return switch (designator) {
            case MemberDesignator m -> {
                TagDeclaration tag = FragmentTypes.recordOf(object, MemberAccessOperator.DOT);
                TagDeclaration.Member found =
                        tag == null ? null : tag.findMember(m.member().name()).orElse(null);
                // An unknown member name stops navigation without calling the visitor.
                if (found == null) {
                    yield null;
                }
                visitor.visit(m, tag, found);
                yield found.type();
            }
            // Array designators only step into the element type and are never reported.
            case ArrayDesignator ignored -> elementTypeOf(object);
        };
    }

    private static int indexOfMember(List<TagDeclaration.Member> members, String name) {
        // The call is made on the searched name, so members with a null name (unnamed ones) never
        // match and never throw.
        for (int i = 0; i < members.size(); i++) {
            if (name.equals(members.get(i).name())) {
                return i;
            }
        }
        return -1;
    }

    private static @Nullable CType elementTypeOf(CType type) {
        // Qualifiers are stripped first so a qualified array still yields its element type;
        // anything other than an array gives null.
        return type.unqualified() instanceof ArrayType array ? array.element() : null;
    }

    /** Tag-name occurrences of one tag in the struct, union and enum specifiers of the file. */
    private void collectTagReferences(TagDeclaration tag, Set<Span> into) {
        Trees.walk(analysis.unit, node -> {
            // Both specifier kinds carry an optional tag name. Every other node yields null, which
            // also guarantees the cast below is only applied to these two.
            Identifier name = switch (node) {
                case StructOrUnionSpecifier s -> s.tag();
                case EnumSpecifier e -> e.tag();
                default -> null;
            };
            // Counts definitions, forward declarations and uses alike, provided the model's tag
            // for the specifier is this exact tag object.
            if (name != null && tagOfSafely((TypeSpecifier) node) == tag) {
                into.add(name.span());
            }
        });
    }

    /** Folding ranges: the bodies of the function definitions in this file. */
    List<Range> foldingRanges() {
        List<Range> ranges = new ArrayList<>();
        // Only top-level function definitions in the main source are folded, each over its body's
        // span.
        for (ExternalDeclaration declaration : analysis.unit.declarations()) {
            if (declaration instanceof FunctionDefinition definition
                    && analysis.isMain(declaration.span().sourceId())) {
                ranges.add(range(definition.body().span()));
            }
        }
        return List.copyOf(ranges);
    }

    /** The file outline. */
    List<DocumentSymbol> documentSymbols() {
        List<DocumentSymbol> symbols = new ArrayList<>();
        for (ExternalDeclaration declaration : analysis.unit.declarations()) {
            // Declarations brought in from other sources are left out of the outline.
            if (!analysis.isMain(declaration.span().sourceId())) {
                continue;
            }
            switch (declaration) {
                case FunctionDefinition definition -> {
                    // A function entry spans the whole definition, with the name as its selection
                    // range; it is skipped when the model has no symbol or the declarator has no
                    // name.
                    Symbol symbol = analysis.model.symbolOf(definition).orElse(null);
                    Identifier name = nameOf(definition.declarator());
                    if (symbol != null && name != null) {
                        symbols.add(new DocumentSymbol(symbol.name(), SymbolKind.FUNCTION,
                                CompletionEngine.declaration(symbol),
                                range(definition.span()), range(name.span()), List.of()));
                    }
                }
                case SimpleDeclaration simple -> {
                    // Tag definitions inside the specifiers are listed before the declarators. For
                    // struct P { int x; } p; the outline gets struct P, then the variable p.
                    for (DeclarationSpecifier specifier : simple.specifiers().specifiers()) {
                        DocumentSymbol tag = tagSymbol(specifier);
                        if (tag != null) {
                            symbols.add(tag);
                        }
                    }
                    // With a single declarator the entry spans the whole declaration. With
                    // several, as in int a, b;, each entry spans only its own declarator so the
                    // ranges don't overlap.
                    boolean single = simple.declarators().size() == 1;
                    for (InitDeclarator declarator : simple.declarators()) {
                        Symbol symbol = analysis.model.symbolOf(declarator).orElse(null);
                        Identifier name = nameOf(declarator.declarator());
                        // Declarators without a symbol or a name are skipped, as are labels.
                        if (symbol == null || name == null || symbol instanceof LabelSymbol) {
                            continue;
                        }
                        // Functions show their full declaration as the detail, every other symbol
                        // just its type spelling.
                        symbols.add(new DocumentSymbol(symbol.name(), kindOf(symbol, true),
                                symbol instanceof FunctionSymbol
                                        ? CompletionEngine.declaration(symbol)
                                        : TypePrinter.spell(symbol.type()),
                                range(single ? simple.span() : declarator.span()),
                                range(name.span()), List.of()));
                    }
                }
                default -> {
                }
            }
        }
        return List.copyOf(symbols);
    }

    private @Nullable DocumentSymbol tagSymbol(DeclarationSpecifier specifier) {
        Identifier name;
        boolean definition;
        // Only struct, union and enum specifiers can name a tag; any other specifier gives no
        // entry.
        switch (specifier) {
            case StructOrUnionSpecifier s -> {
                name = s.tag();
                definition = s.definition();
            }
            case EnumSpecifier e -> {
                name = e.tag();
                definition = e.definition();
            }
            default -> {
                return null;
            }
        }
        // Anonymous tags and specifiers without a body, such as a forward declaration or a plain
        // use, get no outline entry.
        if (name == null || !definition) {
            return null;
        }
        TagDeclaration tag = tagOfSafely((TypeSpecifier) specifier);
        if (tag == null) {
            return null;
        }
        List<DocumentSymbol> children = new ArrayList<>();
        SymbolKind kind;
        if (tag.kind() == TagDeclaration.Kind.ENUM) {
            kind = SymbolKind.ENUM;
            // Children are only listed for complete tags. Enumerators show their value, members
            // their type, and each child uses its own span for both ranges.
            if (tag.isComplete()) {
                for (TagDeclaration.Enumerator enumerator : tag.enumerators()) {
                    Range range = range(enumerator.span());
                    children.add(new DocumentSymbol(enumerator.name(), SymbolKind.ENUM_CONSTANT,
                            Long.toString(enumerator.value()), range, range, List.of()));
                }
            }
        } else {
            kind = tag.kind() == TagDeclaration.Kind.STRUCT
                    ? SymbolKind.STRUCT : SymbolKind.UNION;
            if (tag.isComplete()) {
                for (TagDeclaration.Member member : FragmentTypes.visibleMembers(tag)) {
                    Range range = range(member.span());
                    children.add(new DocumentSymbol(member.name() == null ? "" : member.name(),
                            SymbolKind.MEMBER, TypePrinter.spell(member.type()), range, range,
                            List.of()));
                }
            }
        }
        // The tag entry has no detail and spans the whole specifier, body included.
        return new DocumentSymbol(name.name(), kind, "", range(specifier.span()),
                range(name.span()), children);
    }

    /** The identifier token whose span contains the offset, or {@code null} inside a comment. */
    private @Nullable Token identifierAt(int offset) {
        // The comment check comes first, so an identifier-like word inside a comment never
        // resolves.
        if (analysis.comments.contains(offset)) {
            return null;
        }
        Token best = null;
        // The raw tokens are read in order of start offset, so the scan stops at the first token
        // that begins past the caret.
        for (Token token : analysis.rawTokens) {
            Span span = token.span();
            if (span.start() > offset) {
                break;
            }
            // Inclusive at both ends, so a caret right after an identifier still hits it;
            // the last hit wins.
            if (token.kind() == TokenKind.IDENTIFIER
                    && span.start() <= offset && offset <= span.end()) {
                best = token;
            }
        }
        return best;
    }

    /** Resolves the token to what hover/definition/references report on. */
    private @Nullable Target resolve(Token token) {
        // Macros are checked first by name alone, so a macro shadows any symbol or member with the
        // same spelling.
        MacroDefinition macro = analysis.macros.lookup(token.text()).orElse(null);
        if (macro != null) {
            return new Target.MacroTarget(macro);
        }
        if (onDirectiveLine(token)) {
            // Directive operands are consumed by the preprocessor, not the AST.
            return null;
        }
        // The path runs from the root to the innermost node covering the token, and the
        // second-to-last node is its parent.
        List<AstNode> path = Trees.pathCovering(analysis.unit, token.span());
        AstNode innermost = path.getLast();
        AstNode parent = path.size() >= 2 ? path.get(path.size() - 2) : null;
        // The node is used only when it covers exactly the token. A token inside a larger node,
        // such as part of a macro expansion, falls through to the scope lookup.
        if (innermost.span().equals(token.span())) {
            Target fromTree = resolveNode(innermost, parent);
            if (fromTree == null && innermost instanceof Identifier name) {
                // A name declared inside a record body.
                fromTree = declaredMember(path, name.name());
            }
            // A member name that cannot be resolved returns null rather than falling through. A
            // scope lookup would otherwise report an unrelated variable or function of the same
            // name.
            if (fromTree != null || namesMember(innermost, parent)) {
                return fromTree;
            }
        }
        // Last resort: the entity visible by that name in the scope at the token's start.
        Scope scope = Trees.scopeAt(analysis, token.span().start());
        return scope.lookup(token.text()).<Target>map(Target.SymbolTarget::new).orElse(null);
    }

    /** True when the token sits on a preprocessor directive line. */
    private boolean onDirectiveLine(Token token) {
        List<Token> tokens = analysis.rawTokens;
        // A token missing from the list gives -1, which skips the loop and makes the result false.
        int index = tokens.indexOf(token);
        // Walks back from the token to the nearest earlier token that satisfies
        // has(START_OF_LINE), then checks whether that token is a hash.
        while (index > 0 && !tokens.get(index).has(Token.START_OF_LINE)) {
            index--;
        }
        // The walk stops at index 0 even without the flag, so a file that begins with # counts as
        // a directive.
        return index >= 0 && tokens.get(index).is(Punctuator.HASH);
    }

    /**
     * The member named by a declaration directly inside the innermost enclosing struct or union
     * body, if that record is complete.
     */
    private @Nullable Target declaredMember(List<AstNode> path, String name) {
        // Searches outward from the innermost node, but only the innermost struct or union on the
        // path is considered; the loop returns on the first one it finds.
        for (int i = path.size() - 1; i >= 0; i--) {
            if (path.get(i) instanceof StructOrUnionSpecifier record) {
                // The name must sit in that record's member declarations, not in something nested
                // elsewhere in the specifier such as a tag name.
                boolean inMember = i + 1 < path.size()
                        && path.get(i + 1) instanceof MemberDeclaration;
                TagDeclaration tag = inMember ? tagOfSafely(record) : null;
                if (tag == null || !tag.isComplete()) {
                    return null;
                }
                TagDeclaration.Member member = tag.findMember(name).orElse(null);
                return member == null ? null : new Target.MemberTarget(tag, member);
            }
        }
        return null;
    }

    private @Nullable Target resolveNode(AstNode node, @Nullable AstNode parent) {
        // An identifier expression resolves through the model's binding, and a typedef name
        // through the scope at its position.
        if (node instanceof IdentifierExpression use) {
            return analysis.model.symbolOf(use).<Target>map(Target.SymbolTarget::new).orElse(null);
        }
        if (node instanceof TypedefName typedef) {
            Scope scope = Trees.scopeAt(analysis, node.span().start());
            return scope.lookup(typedef.name())
                    .<Target>map(Target.SymbolTarget::new).orElse(null);
        }
        if (node instanceof Identifier identifier) {
            return switch (parent) {
                // The member side of an access resolves through the object's type, not through
                // scope.
                case MemberExpression m when m.member().equals(identifier) ->
                        memberTarget(m, identifier.name());
                case StructOrUnionSpecifier s -> tagTarget(s);
                case EnumSpecifier e -> tagTarget(e);
                // A goto's target resolves through the model's label binding.
                case GotoStatement g -> new Target.SymbolTarget(analysis.model.labelOf(g));
                case MemberDesignator d -> designatedMember(d);
                case null, default -> {
                    // A declarator or label name: the declared symbol.
                    Symbol symbol = analysis.model.symbolOf(identifier).orElse(null);
                    // The identifier itself is tried first, then its parent, which covers names
                    // the model binds to the enclosing declarator.
                    if (symbol == null && parent != null) {
                        symbol = analysis.model.symbolOf(parent).orElse(null);
                    }
                    yield symbol == null ? null : new Target.SymbolTarget(symbol);
                }
            };
        }
        return null;
    }

    /** True when the token text names a member of a record rather than a scoped entity. */
    private static boolean namesMember(AstNode node, @Nullable AstNode parent) {
        // Member-access names and member designators are looked up only in records, so resolve
        // must not retry them in scope.
        return node instanceof Identifier identifier
                && (parent instanceof MemberExpression m && m.member().equals(identifier)
                    || parent instanceof MemberDesignator);
    }

    /** The member named by a member designator, located through the initializer it sits in. */
    private @Nullable Target designatedMember(MemberDesignator designator) {
        // A one-element array lets the lambda record the result. The walk visits every designator
        // in the unit and keeps the one equal to the given designator.
        Target[] found = new Target[1];
        walkDesignators(analysis.unit, (visited, tag, member) -> {
            if (visited.equals(designator)) {
                found[0] = new Target.MemberTarget(tag, member);
            }
        });
        return found[0];
    }

    private @Nullable Target memberTarget(MemberExpression access, String name) {
        // The object's type, with the access operator, leads to the record, and the member is then
        // found by name; either step failing gives null.
        CType object = typeOfSafely(access.object());
        TagDeclaration record = object == null
                ? null : FragmentTypes.recordOf(object, access.operator());
        if (record == null) {
            return null;
        }
        TagDeclaration.Member member = record.findMember(name).orElse(null);
        return member == null ? null : new Target.MemberTarget(record, member);
    }

    private @Nullable Target tagTarget(TypeSpecifier specifier) {
        TagDeclaration tag = tagOfSafely(specifier);
        return tag == null ? null : new Target.TagTarget(tag);
    }

    private @Nullable CType typeOfSafely(Expression expression) {
        // An IllegalArgumentException from the model is treated as no type, so callers skip
        // expressions the model did not analyse.
        try {
            return analysis.model.typeOf(expression);
        } catch (IllegalArgumentException notAnalysed) {
            return null;
        }
    }

    private @Nullable TagDeclaration tagOfSafely(TypeSpecifier specifier) {
        // As with typeOfSafely, a rejected specifier yields null and the caller treats the tag as
        // unknown.
        try {
            return analysis.model.tagOf(specifier);
        } catch (IllegalArgumentException notAnalysed) {
            return null;
        }
    }

    private Range range(Span span) {
        // Ranges are always computed against the main source, which is why only main-source spans
        // are reported.
        return Positions.toRange(analysis.main, span);
    }

    /** Digs the declared identifier out of a declarator, or {@code null} for an abstract one. */
    static @Nullable Identifier nameOf(Declarator declarator) {
        // Descends through parentheses, pointers, arrays and functions until the identifier
        // declarator is reached, so int (*f[3])(void) yields f.
        return switch (declarator) {
            case IdentifierDeclarator d -> d.name();
            case ParenthesizedDeclarator d -> nameOf(d.inner());
            case PointerDeclarator d -> nameOf(d.inner());
            case ArrayDeclarator d -> nameOf(d.element());
            case FunctionDeclarator d -> nameOf(d.inner());
        };
    }

    /** Visits every designator of a (possibly nested) braced initializer. */
    @FunctionalInterface
    private interface DesignatorVisitor {
        /** {@code tag} is the record that declares {@code member}. */
        void visit(MemberDesignator designator, TagDeclaration tag, TagDeclaration.Member member);
    }

    /** The resolved entity behind an identifier token. */
    private sealed interface Target {
        /**
         * A macro name, which takes precedence over every other kind of target.
         */
        record MacroTarget(MacroDefinition macro) implements Target {
        }

        record SymbolTarget(Symbol symbol) implements Target {
        }

        /**
         * A member together with the record used to resolve it; for designators this is the record
         * the visitor reported.
         */
        record MemberTarget(TagDeclaration record,
                TagDeclaration.Member member) implements Target {
        }

        /**
         * A struct, union or enum tag named in a specifier.
         */
        record TagTarget(TagDeclaration tag) implements Target {
        }
    }
}
