/*
 * Holds every table semantic analysis fills for one translation unit, as mutable package-visible
 * fields that the passes write directly. Node-keyed maps compare nodes by identity, so two
 * structurally equal nodes keep separate entries. String constants go through intern, which keeps
 * the constant list and its private value-to-index map in step. The symbol, global, function and
 * tag lists keep entries in the order the passes add them.
 */
package telretra.lang.sema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.Expression;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.TypeName;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.TagDeclaration;

/// The tables the analysis passes fill for one translation unit; [SemanticModel] copies them
/// once analysis is done. Node-keyed tables compare nodes by identity.
final class ModelTables {
    final TranslationUnit translationUnit;
    final DataLayout layout;
    /**
     * The analysis of each expression, giving its type before value conversions.
     */
    final IdentityHashMap<Expression, ExpressionInfo> expressions = new IdentityHashMap<>();
    final IdentityHashMap<Expression, CType> convertedTypes = new IdentityHashMap<>();
    final IdentityHashMap<IdentifierExpression, Symbol> uses = new IdentityHashMap<>();
    final IdentityHashMap<AstNode, Symbol> declarations = new IdentityHashMap<>();
    final IdentityHashMap<AstNode, TagDeclaration> tagsByNode = new IdentityHashMap<>();
    final IdentityHashMap<TypeName, CType> typeNames = new IdentityHashMap<>();
    final IdentityHashMap<StringLiteral, Integer> stringIndices = new IdentityHashMap<>();
    /// Distinct string values in order of first appearance; see [#intern].
    final List<telretra.lang.lex.StringLiteral> stringConstants = new ArrayList<>();
    final IdentityHashMap<SwitchStatement, SwitchTable> switchTables = new IdentityHashMap<>();
    final IdentityHashMap<AstNode, LabelSymbol> labels = new IdentityHashMap<>();
    final IdentityHashMap<AstNode, Initialization> initializations = new IdentityHashMap<>();
    final IdentityHashMap<VariableSymbol, Initialization> initializationsBySymbol = new IdentityHashMap<>();
    final IdentityHashMap<AstNode, Scope> scopes = new IdentityHashMap<>();
    final IdentityHashMap<MemberExpression, MemberPath> members = new IdentityHashMap<>();
    final IdentityHashMap<GenericSelection, Expression> genericChoices = new IdentityHashMap<>();
    /**
     * The outermost scope; it has no parent.
     */
    final Scope fileScope = new Scope(Scope.Kind.FILE, null);
    final List<Symbol> symbols = new ArrayList<>();
    final List<VariableSymbol> globals = new ArrayList<>();
    final List<FunctionSymbol> functions = new ArrayList<>();
    final List<FunctionSymbol> functionDeclarations = new ArrayList<>();
    final List<TagDeclaration> tags = new ArrayList<>();
    /**
     * Null until a pass sets it.
     */
    @Nullable FunctionSymbol mainFunction;

    /**
     * Maps each distinct string value to its index in stringConstants. Keys compare by value,
     * unlike the identity maps above.
     */
    private final Map<telretra.lang.lex.StringLiteral, Integer> stringIndex = new HashMap<>();

    ModelTables(final TranslationUnit translationUnit, final DataLayout layout) {
        this.translationUnit = translationUnit;
        this.layout = layout;
    }

    /// The index of `value` among the string constants, adding it when no equal value is there.
    int intern(final telretra.lang.lex.StringLiteral value) {
        // computeIfAbsent runs the adder only for a value it has not seen, so the list grows once
        // per distinct string: interning "a", "b", "a" gives 0, 1, 0.
        return stringIndex.computeIfAbsent(value, added -> {
            stringConstants.add(added);
            // The index is read after the add, so the first string gets 0.
            return stringConstants.size() - 1;
        });
    }
}
