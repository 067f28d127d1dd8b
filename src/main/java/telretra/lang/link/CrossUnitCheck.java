package telretra.lang.link;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.Linkage;
import telretra.lang.sema.SemanticModel;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.EnumType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.PointerType;
import telretra.lang.types.StructType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;

/**
 * Cross-translation-unit semantic checks: external declaration compatibility and multiple
 * external definitions.
 */
public final class CrossUnitCheck {

    private CrossUnitCheck() {}

    /** Check every unit's external symbols against all units. */
    public static void check(final List<SemanticModel> models, final DiagnosticSink sink) {
        // Every accepted declaration of a name; later ones are checked against all of them.
        final Map<String, List<Declared>> seen = new TreeMap<>();
        final Map<String, Span> firstDefinition = new TreeMap<>();
        for (final SemanticModel model : models) {
            // This map is keyed by symbol identity, and lookups use the same symbol objects that
            // externals returns for this model.
            final java.util.IdentityHashMap<Symbol, Span> definitions = definitions(model);
            for (final Symbol symbol : externals(model)) {
                final CType type = typeOf(symbol);
                final List<Declared> prior = seen.computeIfAbsent(symbol.name(), name -> new ArrayList<>());
                // A new declaration must be compatible with every accepted declaration of the
                // name, not only the first.
                final Declared conflict = conflict(prior, type);
                if (conflict != null) {
                    sink.report(Diagnostic.of(
                                    DiagnosticCode.CONFLICTING_DECLARATION,
                                    symbol.span(),
                                    "name",
                                    symbol.name(),
                                    "reason",
                                    "incompatible_type",
                                    "expected",
                                    conflict.type().spelling(),
                                    "actual",
                                    type.spelling())
                            .withNote(new DiagnosticNote(
                                    "previous_declaration",
                                    conflict.span(),
                                    RuntimeCompat.mapOfVarargs("name", symbol.name()))));
                    // A conflicting declaration is reported once and then dropped. It is not added
                    // to the accepted list, so later units are not compared with it. Its
                    // definition, if any, is also not checked for multiple definition.
                    continue;
                } else {
                    prior.add(new Declared(type, symbol.span()));
                }

                // One external definition per name across the whole program.
                final Span definition = definitions.get(symbol);
                if (definition == null) {
                    continue;
                }
                // The first definition seen, in model order, is kept. Every later definition of
                // the same name is reported against it.
                final Span previous = firstDefinition.putIfAbsent(symbol.name(), definition);
                if (previous != null) {
                    sink.report(Diagnostic.of(DiagnosticCode.MULTIPLE_DEFINITION, definition, "name", symbol.name())
                            .withNote(new DiagnosticNote(
                                    "previous_definition",
                                    previous,
                                    RuntimeCompat.mapOfVarargs("name", symbol.name()))));
                }
            }
        }
    }

    @RecordInfo({"type", "span"})
    private record Declared(CType type, Span span) {}

    /** The first earlier declaration whose type is incompatible with {@code type}, or {@code null}. */
    private static @Nullable Declared conflict(final List<Declared> prior, final CType type) {
        for (final Declared previous : prior) {
            // Each comparison starts with a fresh assumed list, so pairs assumed while checking
            // one earlier declaration cannot make another comparison pass.
            if (!compatible(previous.type(), type, new ArrayList<>())) {
                return previous;
            }
        }
        return null;
    }

    /**
     * Function declarations are listed before globals, and only symbols with external linkage are
     * included.
     */
    private static List<Symbol> externals(final SemanticModel model) {
        final List<Symbol> found = new ArrayList<>();
        for (final FunctionSymbol function : model.functionDeclarations()) {
            if (function.linkage() == Linkage.EXTERNAL) {
                found.add(function);
            }
        }
        for (final VariableSymbol variable : model.globals()) {
            if (variable.linkage() == Linkage.EXTERNAL) {
                found.add(variable);
            }
        }
        return found;
    }

    private static CType typeOf(final Symbol symbol) {
        return switch (symbol) {
            case VariableSymbol variable -> variable.type();
            case FunctionSymbol function -> function.type();
            // externals yields only functions and variables, so check never reaches this branch.
            default -> throw new IllegalArgumentException(
                    "Not an object or a function: " + symbol);
        };
    }

    /** Definition spans of the symbols defined in {@code model}, keyed by identity. */
    private static java.util.IdentityHashMap<Symbol, Span> definitions(final SemanticModel model) {
        final java.util.IdentityHashMap<Symbol, Span> result = new java.util.IdentityHashMap<>();
        for (final ExternalDeclaration declaration :
                model.translationUnit().declarations()) {
            if (declaration instanceof FunctionDefinition function) {
                model.symbolOf(function)
                        .ifPresent(
                                symbol -> result.putIfAbsent(symbol, nameOf(function.declarator()).span()));
                continue;
            }
            if (!(declaration instanceof SimpleDeclaration simple)) {
                continue;
            }
            final boolean isExtern = simple.specifiers().specifiers().stream().anyMatch(specifier -> specifier
                    instanceof StorageClassSpecifier storage
                    && storage.storageClass() == StorageClass.EXTERN);
            for (final InitDeclarator declarator : simple.declarators()) {
                // Only an extern declaration without an initializer is skipped. An extern with an
                // initializer counts as a definition, and so does a declaration with neither
                // extern nor an initializer.
                if (declarator.initializer() == null && isExtern) {
                    continue; // a pure 'extern' declaration, not a definition
                }
                // Declarations that resolve to something other than a variable, such as function
                // prototypes, are not recorded as definitions.
                final Object resolved = model.symbolOf(declarator).orElse(null);
                if (resolved instanceof VariableSymbol variable) {
                    result.putIfAbsent(variable, nameOf(declarator.declarator()).span());
                }
            }
        }
        return result;
    }

    /**
     * This recurses to the innermost identifier. For example, int (*p)[3] yields p.
     */
    private static Identifier nameOf(final Declarator declarator) {
        return switch (declarator) {
            case IdentifierDeclarator named -> named.name();
            case PointerDeclarator pointer -> nameOf(pointer.inner());
            case ParenthesizedDeclarator parenthesized -> nameOf(parenthesized.inner());
            case ArrayDeclarator array -> nameOf(array.element());
            case FunctionDeclarator function -> nameOf(function.inner());
        };
    }

    /**
     * Type compatibility for same-name externals. {@code assumed} holds the tag pairs already
     * being compared, so that recursive types terminate. An enum compared with a non-enum falls
     * back to {@link CType#isCompatibleWith}.
     */
    static boolean compatible(final CType a, final CType b, final List<TagDeclaration[]> assumed) {
        return switch (a) {
            case PointerType p ->
                    b instanceof PointerType q
                            && p.qualifiers().equals(q.qualifiers())
                            && compatible(p.pointee(), q.pointee(), assumed);
            // Unknown length (-1) or variable length on either side matches any length. For
            // example, int[3] matches int[], but int[3] does not match int[4].
            case ArrayType x ->
                    b instanceof ArrayType y
                            && compatible(x.element(), y.element(), assumed)
                            && (x.isVariableLength()
                                    || y.isVariableLength()
                                    || x.length() == ArrayType.UNKNOWN_LENGTH
                                    || y.length() == ArrayType.UNKNOWN_LENGTH
                                    || x.length() == y.length());
            case FunctionType f ->
                    b instanceof FunctionType g
                            && f.isVariadic() == g.isVariadic()
                            && f.parameters().size() == g.parameters().size()
                            && compatible(f.returnType(), g.returnType(), assumed)
                            && paramsMatch(f, g, assumed);
            case StructType s -> b instanceof StructType t
                    && s.qualifiers().equals(t.qualifiers())
                    && sameTag(s.declaration(), t.declaration(), assumed);
            case UnionType s -> b instanceof UnionType t
                    && s.qualifiers().equals(t.qualifiers())
                    && sameTag(s.declaration(), t.declaration(), assumed);
            // This case applies only when both sides are enums. An enum compared with anything
            // else falls to the default case.
            case EnumType e when b instanceof EnumType f -> e.qualifiers().equals(f.qualifiers())
                    && sameTag(e.declaration(), f.declaration(), assumed);
            default -> a.isCompatibleWith(b);
        };
    }

    /**
     * Two tags denote the same entity if they are the one tag, or the same {@code kind} and
     * {@code name} and their members (or enumerators) match pairwise, with an in-progress
     * {@code assumed} set to break recursion. An incomplete tag is compatible with any tag of the
     * same kind and name.
     *
     * @param assumed pairs already being compared up the stack
     * @return whether {@code a} and {@code b} denote the same tag
     */
    private static boolean sameTag(TagDeclaration a, TagDeclaration b, List<TagDeclaration[]> assumed) {
        if (a == b) return true;
        if (a.kind() != b.kind() || !a.name().equals(b.name())) return false;
        // This is checked before the assumed list and the members. An incomplete tag never reaches
        // the member comparison.
        if (!a.isComplete() || !b.isComplete()) return true; // an incomplete declaration matches any definition
        for (TagDeclaration[] pair : assumed) {
            if (pair[0] == a && pair[1] == b) return true;
        }
        // The pair is recorded before the members are compared. A self-referential member, such as
        // a pointer back to the same struct, then meets the pair and counts as equal instead of
        // recursing forever. Pairs are never removed, so they stay assumed for the rest of this
        // top-level comparison.
        assumed.add(new TagDeclaration[] {a, b});
        if (a.kind() == TagDeclaration.Kind.ENUM) {
            // The size check must come first, because sameEnumerators indexes b with a's indices.
            return a.enumerators().size() == b.enumerators().size()
                    && sameEnumerators(a, b)
                    && a.underlyingType().isCompatibleWith(b.underlyingType());
        }
        final List<TagDeclaration.Member> ma = a.members();
        final List<TagDeclaration.Member> mb = b.members();
        // Equal sizes are required before the loop, which indexes mb by positions in ma.
        if (ma.size() != mb.size()) return false;
        for (int i = 0; i < ma.size(); i++) {
            final TagDeclaration.Member x = ma.get(i);
            final TagDeclaration.Member y = mb.get(i);
            // Objects.equals tolerates a null member name on either side.
            if (!Objects.equals(x.name(), y.name())
                    || x.bitWidth() != y.bitWidth()
                    || !compatible(x.type(), y.type(), assumed)) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameEnumerators(TagDeclaration a, TagDeclaration b) {
        for (int i = 0; i < a.enumerators().size(); i++) {
            final TagDeclaration.Enumerator x = a.enumerators().get(i);
            final TagDeclaration.Enumerator y = b.enumerators().get(i);
            if (!x.name().equals(y.name()) || x.value() != y.value()) return false;
        }
        return true;
    }

    /**
     * The parameter-type tail of {@link #compatible}: the same arity was already checked, so this
     * compares the parameters position by position, ignoring top-level qualifiers.
     *
     * @param f the first function type
     * @param g the second function type, with the same number of parameters
     * @param assumed pairs already being compared up the stack
     * @return {@code true} when all parameters are pairwise compatible
     */
    private static boolean paramsMatch(final FunctionType f, final FunctionType g, final List<TagDeclaration[]> assumed) {
        for (int i = 0; i < f.parameters().size(); i++) {
            // Only top-level qualifiers are dropped, so a const int parameter matches an int
            // parameter. A pointer's own qualifiers are still compared in the pointer case.
            if (!compatible(
                    f.parameters().get(i).type().unqualified(),
                    g.parameters().get(i).type().unqualified(),
                    assumed)) {
                return false;
            }
        }
        return true;
    }
}
