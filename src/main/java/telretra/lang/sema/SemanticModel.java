/*
 * Holds the results of semantic analysis for one translation unit and answers queries about them.
 * The constructor copies every identity table from ModelTables, keyed by AST node or symbol object
 * identity, into maps that no method here changes afterwards. Some queries return Optional for an
 * absent entry; the rest throw IllegalArgumentException with a text naming the node. Those texts
 * come from builders that each link their own concatenation call site on first use, caching it or
 * its LinkageError in one cell of a nine-slot atomic array whose slot 1 holds the bootstrap
 * handle.
 */
package telretra.lang.sema;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.Expression;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeSpecifier;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.TagDeclaration;

public final class SemanticModel {
    private final TranslationUnit translationUnit;
    private final DataLayout layout;
    /**
     * Each entry carries an expression's type, value category, bit-field flag and optional
     * constant; typeOf, valueCategory, isBitField and constantValue all read it through info and
     * fail alike when it is missing.
     */
    private final IdentityHashMap<Expression, ExpressionInfo> expressions;
    /**
     * convertedType falls back to typeOf for any expression without an entry here.
     */
    private final IdentityHashMap<Expression, CType> convertedTypes;
    private final IdentityHashMap<IdentifierExpression, Symbol> uses;
    private final IdentityHashMap<AstNode, Symbol> declarations;
    private final IdentityHashMap<AstNode, TagDeclaration> tagsByNode;
    private final IdentityHashMap<TypeName, CType> typeNames;
    /**
     * Maps each AST string literal to a position in stringConstants, which holds lexer-level
     * literals; both classes are named StringLiteral, hence the fully qualified names.
     */
    private final IdentityHashMap<StringLiteral, Integer> stringIndices;
    private final List<telretra.lang.lex.StringLiteral> stringConstants;
    private final IdentityHashMap<SwitchStatement, SwitchTable> switchTables;
    private final IdentityHashMap<AstNode, LabelSymbol> labels;
    private final IdentityHashMap<AstNode, Initialization> initializations;
    /**
     * Lets an initialization be found by its variable symbol instead of by AST node.
     */
    private final IdentityHashMap<VariableSymbol, Initialization> initializationsBySymbol;
    private final IdentityHashMap<AstNode, Scope> scopes;
    private final IdentityHashMap<MemberExpression, MemberPath> members;
    private final IdentityHashMap<GenericSelection, Expression> genericChoices;
    /**
     * Stored by reference, not copied, and Scope stays mutable through its package-private declare
     * methods.
     */
    private final Scope fileScope;
    private final List<Symbol> symbols;
    private final List<VariableSymbol> globals;
    private final List<FunctionSymbol> functions;
    private final List<FunctionSymbol> functionDeclarations;
    private final List<TagDeclaration> tags;
    /**
     * Null when the tables had no main function; mainFunction() turns that into empty.
     */
    private final @Nullable FunctionSymbol mainFunction;

    /**
     * IdentityHashMap's copy constructor builds a new map with the same entries, so puts made on
     * tables after this point do not reach the model; keys and values themselves are shared, and
     * the lists are whatever RuntimeCompat.listCopyOf returns.
     */
    SemanticModel(ModelTables tables) {
        this.translationUnit = tables.translationUnit;
        this.layout = tables.layout;
        this.expressions = copy(tables.expressions);
        this.convertedTypes = copy(tables.convertedTypes);
        this.uses = copy(tables.uses);
        this.declarations = copy(tables.declarations);
        this.tagsByNode = copy(tables.tagsByNode);
        this.typeNames = copy(tables.typeNames);
        this.stringIndices = copy(tables.stringIndices);
        this.stringConstants = RuntimeCompat.listCopyOf(tables.stringConstants);
        this.switchTables = copy(tables.switchTables);
        this.labels = copy(tables.labels);
        this.initializations = copy(tables.initializations);
        this.initializationsBySymbol = copy(tables.initializationsBySymbol);
        this.scopes = copy(tables.scopes);
        this.members = copy(tables.members);
        this.genericChoices = copy(tables.genericChoices);
        this.fileScope = tables.fileScope;
        this.symbols = RuntimeCompat.listCopyOf(tables.symbols);
        this.globals = RuntimeCompat.listCopyOf(tables.globals);
        this.functions = RuntimeCompat.listCopyOf(tables.functions);
        this.functionDeclarations = RuntimeCompat.listCopyOf(tables.functionDeclarations);
        this.tags = RuntimeCompat.listCopyOf(tables.tags);
        this.mainFunction = tables.mainFunction;
    }

    /**
     * The copy is still an IdentityHashMap, so keys keep being compared with == rather than
     * equals: two structurally equal nodes remain separate entries.
     */
    private static <K, V> IdentityHashMap<K, V> copy(IdentityHashMap<K, V> source) {
        return new IdentityHashMap<K, V>(source);
    }

    public TranslationUnit translationUnit() {
        return translationUnit;
    }

    public DataLayout layout() {
        return layout;
    }

    /**
     * Throws IllegalArgumentException through info when the expression has no entry; matching is
     * by identity, so only the very node instance stored is found.
     */
    public CType typeOf(Expression expression) {
        return info(expression).type();
    }

    public ValueCategory valueCategory(Expression expression) {
        return info(expression).category();
    }

    public boolean isBitField(Expression expression) {
        return info(expression).isBitField();
    }

    /**
     * Still needs an info entry or it throws, but an entry whose constant is null gives empty.
     */
    public Optional<ConstantValue> constantValue(Expression expression) {
        return Optional.ofNullable(info(expression).constant());
    }

    /**
     * Example: an expression with info but no conversion entry returns typeOf's type; one with
     * neither still throws, because the fallback goes through info.
     */
    public CType convertedType(Expression expression) {
        var converted = convertedTypes.get(expression);
        return converted != null ? converted : typeOf(expression);
    }

    /**
     * Gives empty rather than throwing when the use has no resolved symbol.
     */
    public Optional<Symbol> symbolOf(IdentifierExpression use) {
        return Optional.ofNullable(uses.get(use));
    }

    public MemberPath memberOf(MemberExpression access) {
        var path = members.get(access);
        if (path == null) throw new IllegalArgumentException(memberMessage(String.valueOf(access)));
        return path;
    }

    public Expression genericChoiceOf(GenericSelection selection) {
        var choice = genericChoices.get(selection);
        if (choice == null) throw new IllegalArgumentException(genericChoiceMessage(String.valueOf(selection)));
        return choice;
    }

    /**
     * An IdentifierExpression passed with static type AstNode would otherwise miss the uses table,
     * so it is rerouted to the other overload; every other node is looked up among declarations.
     */
    public Optional<Symbol> symbolOf(AstNode declaration) {
        if (declaration instanceof IdentifierExpression use) return symbolOf(use);
        return Optional.ofNullable(declarations.get(declaration));
    }

    public TagDeclaration tagOf(TypeSpecifier specifier) {
        var tag = tagsByNode.get(specifier);
        if (tag == null) throw new IllegalArgumentException(tagMessage(String.valueOf(specifier)));
        return tag;
    }

    public CType typeOf(TypeName name) {
        var type = typeNames.get(name);
        if (type == null) throw new IllegalArgumentException(typeNameMessage(String.valueOf(name)));
        return type;
    }

    public Scope fileScope() {
        return fileScope;
    }

    public Optional<Scope> scopeOf(AstNode node) {
        return Optional.ofNullable(scopes.get(node));
    }

    public List<Symbol> symbols() {
        return symbols;
    }

    public List<VariableSymbol> globals() {
        return globals;
    }

    public List<FunctionSymbol> functions() {
        return functions;
    }

    public List<FunctionSymbol> functionDeclarations() {
        return functionDeclarations;
    }

    public List<TagDeclaration> tags() {
        return tags;
    }

    public Optional<FunctionSymbol> mainFunction() {
        return Optional.ofNullable(mainFunction);
    }

    /**
     * Two steps: the index lookup throws for an unknown literal, and List.get throws
     * IndexOutOfBoundsException if a stored index lies outside stringConstants.
     */
    public telretra.lang.lex.StringLiteral stringLiteralOf(telretra.lang.ast.StringLiteral literal) {
        return stringConstants.get(stringConstantIndexOf(literal));
    }

    public int stringConstantIndexOf(telretra.lang.ast.StringLiteral literal) {
        var index = stringIndices.get(literal);
        if (index == null) {
            throw new IllegalArgumentException(stringIndexMessage(String.valueOf(literal)));
        }
        return index;
    }

    public List<telretra.lang.lex.StringLiteral> stringConstants() {
        return stringConstants;
    }

    public SwitchTable switchTableOf(SwitchStatement statement) {
        var table = switchTables.get(statement);
        if (table == null) throw new IllegalArgumentException(switchTableMessage(String.valueOf(statement)));
        return table;
    }

    /**
     * Goto statements and identifier labels share one labels table and are told apart only by node
     * identity.
     */
    public LabelSymbol labelOf(GotoStatement statement) {
        return label(statement);
    }

    public LabelSymbol labelOf(IdentifierLabel label) {
        return label(label);
    }

    public Optional<Initialization> initializationOf(AstNode node) {
        return Optional.ofNullable(initializations.get(node));
    }

    public Optional<Initialization> initializationOf(VariableSymbol variable) {
        return Optional.ofNullable(initializationsBySymbol.get(variable));
    }

    public String dump() {
        return SemanticDump.print(this);
    }

    /**
     * Shared by the four expression queries. The message builder runs only on the failure path,
     * and if its call site cannot be linked the caller gets that LinkageError rather than
     * IllegalArgumentException.
     */
    private ExpressionInfo info(Expression expression) {
        var info = expressions.get(expression);
        if (info == null) throw new IllegalArgumentException(infoMessage(String.valueOf(expression)));
        return info;
    }

    /**
     * Backs both labelOf overloads and throws when the node has no label entry.
     */
    private LabelSymbol label(AstNode identity) {
        var label = labels.get(identity);
        if (label == null) throw new IllegalArgumentException(labelMessage(String.valueOf(identity)));
        return label;
    }

    // Message builders: string concatenation linked lazily through RuntimeCompat.makeConcatWithConstants.
    private static String memberMessage(String access) {
        // Cell 0 is this builder's call site; the other builders take cells 2 to 8, one each,
        // because cell 1 holds the bootstrap handle. A site is linked on the first failed lookup
        // of its kind, and a LinkageError is cached so later calls rethrow it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Every builder links with the same single-String site type from concatSiteType;
                // call rejects a site whose target type differs.
                linked = Linkage.keep(0, Linkage.call(bootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", concatSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the static shape (String)String, met by the String cast and the
            // one String argument; any throwable is rethrown unchanged via pass.
            return (String) ((CallSite) linked.target()).getTarget().invokeExact(access);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String genericChoiceMessage(String selection) {
        // Cell 2, otherwise the same linking and caching as memberMessage.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.call(bootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", concatSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.target()).getTarget().invokeExact(selection);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String tagMessage(String specifier) {
        // Cell 3, used only by tagOf.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.call(bootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", concatSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.target()).getTarget().invokeExact(specifier);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String typeNameMessage(String name) {
        // Cell 4, used only by typeOf(TypeName).
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.call(bootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", concatSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.target()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringIndexMessage(String literal) {
        // Cell 5, reached from stringConstantIndexOf and so also from stringLiteralOf.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.call(bootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", concatSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.target()).getTarget().invokeExact(literal);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String switchTableMessage(String statement) {
        // Cell 6, used only by switchTableOf.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.call(bootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", concatSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.target()).getTarget().invokeExact(statement);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String infoMessage(String expression) {
        // Cell 7; reached from info, so a failure in any of the four expression queries ends here.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.call(bootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", concatSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.target()).getTarget().invokeExact(expression);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String labelMessage(String identity) {
        // Cell 8 is the last slot of the nine-cell array; another builder would need the array
        // enlarged.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.call(bootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", concatSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.target()).getTarget().invokeExact(identity);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Finds the bootstrap method once through capture; after a failed lookup every call throws the
     * cached LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        return (MethodHandle) Linkage.capture().target();
    }

    /**
     * Shape capture searches for in RuntimeCompat: Lookup, String, MethodType, String and
     * Object[], returning CallSite.
     */
    private static MethodType factoryType() {
        return MethodType.methodType(CallSite.class,
                java.lang.invoke.MethodHandles.Lookup.class,
                String.class,
                java.lang.invoke.MethodType.class,
                String.class, java.lang.Object[].class);
    }

    /**
     * One String parameter, matching the single argument every builder passes to invokeExact.
     */
    private static MethodType concatSiteType() {
        return MethodType.methodType(String.class,
                String.class);
    }

    private static final class Linkage {
        /**
         * Nine cells: index 1 for the bootstrap handle, 0 and 2 to 8 for the eight message
         * builders.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        private final @Nullable Object value;
        private final @Nullable LinkageError error;

        private Linkage(@Nullable Object value, @Nullable LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Writes only into an empty cell and reads it back, so racing threads all use the first
         * stored Linkage.
         */
        private static Linkage keep(int index, @Nullable Object value, @Nullable LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on each request, so a failed link keeps failing the same way.
         */
        private Object target() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Checks that the bootstrap result is a CallSite whose target type equals arguments[2];
         * Errors pass through, and other throwables, including the two thrown here, become
         * BootstrapMethodError, which the builders cache as a LinkageError.
         */
        private static Object call(MethodHandle capture, Object... arguments) {
            try {
                Object site = capture.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Requires at least two parameters with Lookup first; arguments[2] must be a Class, and
         * invoking identity on it converts the result to that class, with a mismatch ending up
         * wrapped in BootstrapMethodError.
         */
        private static Object adapt(MethodHandle capture, Object... arguments) {
            try {
                if (capture.type().parameterCount() < 2
                        || capture.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) arguments[2];
                Object value = capture.invokeWithArguments(arguments);
                return MethodHandles.identity(type).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Cell 1 caches the handle found in RuntimeCompat, or the LinkageError from a failed
         * lookup, so later callers get the same outcome without searching again.
         */
        private static Linkage capture() {
            Linkage current = cells.get(1);
            if (current != null) return current;
            try {
                MethodHandle value = MethodHandles.lookup().findStatic(
                        RuntimeCompat.class, "makeConcatWithConstants", factoryType());
                return keep(1, value, null);
            } catch (ReflectiveOperationException error) {
                return keep(1, null, failure(error));
            } catch (LinkageError error) {
                return keep(1, null, error);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError: a LinkageError cause is
         * reused, otherwise the exception type picks IllegalAccessError, NoSuchMethodError,
         * NoSuchFieldError or, by default, IncompatibleClassChangeError, with the original cause
         * or the exception itself attached.
         */
        private static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError linkage) {
                return linkage;
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException access) {
                result = new IllegalAccessError(access.getMessage());
            }
            if (error instanceof NoSuchMethodException method) {
                result = new NoSuchMethodError(method.getMessage());
            }
            if (error instanceof NoSuchFieldException field) {
                result = new NoSuchFieldError(field.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        // Rethrows any throwable without declaring it.
        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The erased cast leaves thrown unchanged, so checked exceptions leave callers without
            // a throws clause; the return type exists only so callers can write throw pass(...).
            throw (T) thrown;
        }
    }
}
