package telretra.lang.lower;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.TypeofSpecifier;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.diag.Phrase;
import telretra.lang.ir.IrFunction;
import telretra.lang.ir.IrFunctionBuilder;
import telretra.lang.ir.IrGlobal;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrLinkage;
import telretra.lang.ir.IrModule;
import telretra.lang.ir.IrString;
import telretra.lang.ir.IrSyscall;
import telretra.lang.ir.IrTerminator;
import telretra.lang.ir.IrType;
import telretra.lang.lex.EncodingPrefix;
import telretra.lang.lex.StringLiteral;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.Initialization;
import telretra.lang.sema.SemanticModel;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.FunctionType;

/**
 * Lowers a validated translation unit to an {@link IrModule}: global objects
 * with their encoded static initializers, string constants in data units of
 * the width their encoding demands, one trampoline per external function whose
 * address is taken, the entry function that calls a defined {@code main}, and
 * every defined function through a per-body {@link FunctionLowering}.
 */
public final class ModuleLowering {

    /** The name of the generated entry function. */
    static final String ENTRY_NAME = "__telretra_start";
    /** The prefix of the generated trampolines of external functions. */
    public static final String TRAMPOLINE_PREFIX = "__telretra_trampoline.";
    /** The name of the trap intrinsic. */
    static final String TRAP_INTRINSIC = "__telretra_trap";
    /** The name of the unreachable intrinsic. */
    static final String UNREACHABLE_INTRINSIC = "__telretra_unreachable";
    /** The cap on one static object; larger objects are a diagnostic. */
    static final long MAX_STATIC_OBJECT_BYTES = 0x1000000;

    /** The validated model being lowered. */
    final SemanticModel model;
    /** The object representation shared by every part of the lowering. */
    final Representation representation;
    /** The options configuring the lowering. */
    final LoweringOptions options;
    /** The sink the diagnostics are reported to. */
    final DiagnosticSink sink;

    /** The global index of each global symbol, identity-compared. */
    private final IdentityHashMap<VariableSymbol, Integer> globalIndices = new IdentityHashMap<>();
    /**
     * The function index of each defined function; undefined externals are
     * absent from the map and reached through a trampoline when their address
     * is taken.
     */
    private final IdentityHashMap<FunctionSymbol, Integer> functionIndices = new IdentityHashMap<>();
    /** The syscall index of each external function, identity-compared. */
    private final IdentityHashMap<FunctionSymbol, Integer> syscallIndices = new IdentityHashMap<>();

    /** The syscalls, in index order. */
    private final List<IrSyscall> syscalls = new ArrayList<>();
    /** The string pool, in index order. */
    private final List<IrString> strings = new ArrayList<>();
    /** The globals, in index order. */
    private final List<IrGlobal> globals = new ArrayList<>();
    /** The functions, in index order; entries fill up by index. */
    private final List<@Nullable IrFunction> functions = new ArrayList<>();
    /** The external functions whose address is taken, in name order. */
    private final TreeMap<String, FunctionSymbol> trampolines = new TreeMap<>();
    /** The function index of each collected trampoline, by the external's name. */
    private final Map<String, Integer> trampolineIndices = new HashMap<>();

    /** The index of the entry function. */
    private final int entryIndex;

    /**
     * Creates the module lowering over a validated {@code model}.
     *
     * @param model   the semantic model
     * @param options the lowering options
     * @param sink    the diagnostic sink
     */
    ModuleLowering(SemanticModel model, LoweringOptions options, DiagnosticSink sink) {
        this.model = model;
        this.representation = new Representation(model.layout());
        this.options = options;
        this.sink = sink;
        for (FunctionSymbol function : model.functions()) {
            // Defined functions take dense indices 0 to n-1 in model order, and the entry takes n.
            // Trampoline indices are assigned later, above n.
            functionIndices.put(function, functionIndices.size());
        }
        this.entryIndex = functionIndices.size();
    }

    /**
     * Lowers the translation unit.
     *
     * @param unit the validated translation unit
     * @return the lowered module
     */
    IrModule lower(TranslationUnit unit) {
        // This must run before the trampoline indices are fixed below and before any global or
        // body is lowered, because functionAddressIndex needs the index of every trampoline the
        // walk finds.
        collectAddressTaken(unit);
        // Trampolines take the slots right after the entry, in name order. With three defined
        // functions, which take 0 to 2, the entry takes 3, and trampolines for "a" and "b" take
        // 4 and 5.
        for (String name : trampolines.keySet()) {
            trampolineIndices.put(name, entryIndex + 1 + trampolineIndices.size());
        }
        lowerStrings();
        lowerGlobals(unit);
        // Slots 0 to entryIndex are filled with nulls first so bodies and the entry can be set by
        // index in any declaration order.
        for (int index = 0; index <= entryIndex; index++) {
            functions.add(null);
        }
        for (ExternalDeclaration declaration : unit.declarations()) {
            if (declaration instanceof FunctionDefinition definition) {
                Symbol resolved = model.symbolOf(definition).orElse(null);
                if (resolved instanceof FunctionSymbol function) {
                    Integer index = functionIndices.get(function);
                    if (index == null) {
                        throw new IllegalStateException("Defined function not in the model: " + function);
                    }
                    functions.set(index, new FunctionLowering(this, definition, function, index).lower()
                            .withLinkage(linkageOf(function.linkage())));
                }
            }
        }
        functions.set(entryIndex, entryFunction());
        // This loop walks the same TreeMap order as the index loop above, so functions.size() here
        // equals the index already handed out for each trampoline. Syscalls it registers come
        // after those the bodies registered.
        for (FunctionSymbol external : trampolines.values()) {
            functions.add(trampoline(external, functions.size()));
        }
        // A slot left null means a function of model.functions() had no definition in the unit.
        List<IrFunction> built = new ArrayList<>(functions.size());
        for (IrFunction function : functions) {
            if (function == null) {
                throw new IllegalStateException("A function of the model was not lowered");
            }
            built.add(function);
        }
        return new IrModule(globals, strings, syscalls, built, entryIndex, options.sourcePaths());
    }

    /** Lowers the string constants into the pool, in registration order. */
    private void lowerStrings() {
        for (StringLiteral literal : model.stringConstants()) {
            int unit = StaticData.unitSize(literal.prefix());
            int[] units = literal.codeUnits();
            // Each code unit takes the prefix's unit width, little-endian. Three units of width 2
            // give 6 bytes.
            byte[] bytes = new byte[units.length * unit];
            for (int i = 0; i < units.length; i++) {
                StaticData.putLittleEndian(bytes, i * unit, units[i], unit);
            }
            // The pool index is the position in model.stringConstants().
            strings.add(new IrString(strings.size(), bytes, unit));
        }
    }

    /**
     * The data-unit width a string literal's encoding prefix demands.
     *
     * @param prefix the literal's encoding prefix
     * @return the unit width in bytes
     */
    static int stringAlignment(EncodingPrefix prefix) {
        return StaticData.unitSize(prefix);
    }

    /** Lowers the globals and their static initializers, declaration-ordered. */
    private void lowerGlobals(TranslationUnit unit) {
        IdentityHashMap<VariableSymbol, String> owners = staticLocalOwners(unit);
        Set<String> usedNames = new HashSet<>();
        List<VariableSymbol> symbols = model.globals();
        // Every global index is assigned before any name is mangled. All externally linked names
        // are reserved first, so a mangled internal name never takes an external name, whatever
        // the declaration order.
        for (VariableSymbol symbol : symbols) {
            globalIndices.put(symbol, globalIndices.size());
            if (symbol.linkage() == telretra.lang.sema.Linkage.EXTERNAL) {
                usedNames.add(symbol.name());
            }
        }
        StaticData data = new StaticData(this);
        // Each path of this loop adds exactly one IrGlobal, in the same order as the index pass
        // above. That keeps globalIndices equal to positions in globals.
        for (VariableSymbol symbol : symbols) {
            telretra.lang.types.CType type = symbol.type();
            IrLinkage linkage = linkageOf(symbol.linkage());
            String name = linkage == IrLinkage.EXTERNAL ? symbol.name()
                    : mangle(symbol, owners.get(symbol), usedNames);
            // Only an externally linked non-definition becomes this size-zero, alignment-1
            // declaration flagged external. Other non-definitions fall through and get storage.
            if (!symbol.isDefinition() && linkage == IrLinkage.EXTERNAL) {
                globals.add(new IrGlobal(globals.size(), name, type.spelling(), 0, 1, new byte[0],
                        java.util.List.of(), type.qualifiers().isConst(), symbol.span(), linkage, true));
                continue;
            }
            long size = representation.sizeOf(type);
            // An oversized object is reported but still gets an empty placeholder, so the indices
            // of later globals stay aligned.
            if (size > MAX_STATIC_OBJECT_BYTES) {
                sink.report(DiagnosticCode.PROGRAM_TOO_LARGE, symbol.span(), "limit",
                        "static object size (" + MAX_STATIC_OBJECT_BYTES + " bytes)");
                globals.add(new IrGlobal(globals.size(), name, type.spelling(), 0, 1, new byte[0],
                        java.util.List.of(), type.qualifiers().isConst(), symbol.span(), linkage, false));
                continue;
            }
            // Alignment is capped at 16 bytes, whatever the type asks for.
            int alignment = Math.min(representation.alignmentOf(type), 16);
            byte[] bytes = new byte[0];
            List<telretra.lang.ir.IrRelocation> relocations = java.util.List.of();
            java.util.Optional<Initialization> initialization = model.initializationOf(symbol);
            // With no initializer, or a zero-sized type, the image stays empty and has no
            // relocations.
            if (initialization.isPresent() && size > 0) {
                StaticData.Image image = data.encode(initialization.get());
                bytes = image.bytes;
                relocations = image.relocations;
            }
            globals.add(new IrGlobal(globals.size(), name, type.spelling(), size, alignment, bytes,
                    relocations, type.qualifiers().isConst(), symbol.span(), linkage, false));
        }
    }

    /** Maps a semantic linkage to the IR's mirror enum, by name. */
    private static IrLinkage linkageOf(telretra.lang.sema.Linkage linkage) {
        // This relies on both enums having the same constant names. A semantic linkage without a
        // same-named IR constant throws IllegalArgumentException.
        return IrLinkage.valueOf(linkage.name());
    }

    /**
     * The static locals of the unit, each mapped to the name of its enclosing
     * function, found by walking every body's block-scoped declarations.
     */
    private IdentityHashMap<VariableSymbol, String> staticLocalOwners(TranslationUnit unit) {
        IdentityHashMap<VariableSymbol, String> owners = new IdentityHashMap<>();
        for (ExternalDeclaration declaration : unit.declarations()) {
            if (declaration instanceof FunctionDefinition definition) {
                Symbol resolved = model.symbolOf(definition).orElse(null);
                // A definition whose symbol does not resolve gives its statics an empty owner, so
                // their base becomes "." followed by the name.
                String owner = resolved == null ? "" : resolved.name();
                collectStatics(definition.body(), owner, owners);
            }
        }
        return owners;
    }

    /** Collects the static block-scoped objects beneath {@code node} into {@code owners}. */
    private void collectStatics(AstNode node, String owner, IdentityHashMap<VariableSymbol, String> owners) {
        if (node instanceof InitDeclarator || node instanceof CompoundLiteral) {
            Symbol symbol = model.symbolOf(node).orElse(null);
            if (symbol instanceof VariableSymbol variable && variable.hasStaticStorage()) {
                owners.put(variable, owner);
            }
        }
        for (AstNode child : node.children()) {
            collectStatics(child, owner, owners);
        }
    }

    /**
     * The distinct mangled name of a symbol: its source name, or {@code literal}
     * for an unnamed object, qualified by the owning function for a static
     * local, with a numeric suffix on collision.
     */
    private static String mangle(VariableSymbol symbol, @Nullable String owner, Set<String> used) {
        // Two statics "count" in f become "f.count" and "f.count.2". A file-scope object has a
        // null owner and keeps its bare name until a collision.
        String base = symbol.name().isEmpty() ? "literal" : symbol.name();
        if (owner != null) {
            base = owner + "." + base;
        }
        String candidate = base;
        int suffix = 2;
        // used.add records each chosen name, so later calls in the same pass see it.
        while (!used.add(candidate)) {
            candidate = base + "." + suffix++;
        }
        return candidate;
    }

    /** Returns the global index of a global symbol of the model. */
    int globalIndex(VariableSymbol symbol) {
        Integer index = globalIndices.get(symbol);
        if (index == null) {
            throw new IllegalStateException("Not a global of the model: " + symbol);
        }
        return index;
    }

    /** Returns whether a function has a definition in this module. */
    boolean isDefined(FunctionSymbol function) {
        return functionIndices.containsKey(function);
    }

    /** Returns the function index of a defined function. */
    int functionIndex(FunctionSymbol function) {
        Integer index = functionIndices.get(function);
        if (index == null) {
            throw new IllegalStateException("Not a defined function: " + function);
        }
        return index;
    }

    /**
     * The function index whose address an expression yields: the function itself
     * or, for an external function whose address is taken, its trampoline. The
     * external-function-address error class surfaces only when no trampoline
     * exists.
     *
     * @param function the named function
     * @param span     the span of the function name, for that error
     * @return the function index
     */
    int functionAddressIndex(FunctionSymbol function, Span span) {
        // Defined functions take precedence over trampolines.
        Integer index = functionIndices.get(function);
        if (index != null) {
            return index;
        }
        if (hasTrampoline(function)) {
            Integer trampoline = trampolineIndices.get(function.name());
            // A trampoline that should exist but was not collected means the address-taken walk
            // missed this use.
            if (trampoline == null) {
                throw new IllegalStateException("Address of an uncollected external: " + function);
            }
            return trampoline;
        }
        // With no trampoline, the error is reported and the entry index is returned so lowering
        // can continue with a valid function index.
        sink.report(DiagnosticCode.UNSUPPORTED_CONSTRUCT, span, "construct",
                Phrase.EXTERNAL_FUNCTION_ADDRESS, "name", function.name());
        return entryIndex;
    }

    /** Returns the function index of the entry function. */
    int entryIndex() {
        return entryIndex;
    }

    /**
     * Returns the syscall index of an external function, registering the syscall
     * on first call.
     */
    int syscallIndex(FunctionSymbol function) {
        Integer existing = syscallIndices.get(function);
        if (existing != null) {
            return existing;
        }
        FunctionType type = function.type();
        // The count must match the trampoline's parameter registers. A variadic function with one
        // parameter and a record result has 1 + 1 + 2 = 4.
        int arguments = type.parameters().size();
        if (type.returnType().isRecord()) {
            arguments += 1;
        }
        if (type.isVariadic()) {
            arguments += 2;
        }
        // Syscalls are registered lazily, so their indices follow the order of first use.
        int index = syscalls.size();
        syscalls.add(new IrSyscall(index, function.name(),
                telretra.lang.types.TypePrinter.spellDeclaration(type, function.name()), arguments,
                options.costOf(function.name()), function.span()));
        syscallIndices.put(function, index);
        return index;
    }

    /**
     * Returns whether an undefined function gets a trampoline an address can
     * take: only a variadic function without the configured external definition
     * has none.
     */
    private boolean hasTrampoline(FunctionSymbol function) {
        // Non-variadic externals always have a trampoline. Variadic ones have one only when
        // defined externally.
        return !function.type().isVariadic() || options.isDefinedExternally(function.name());
    }

    // ==================== Address-taken analysis ====================

    /**
     * Walks the unit collecting every undefined function with a trampoline
     * whose address is taken. A direct callee, seen through parentheses and
     * generic selections, is not an address use; a generic selection
     * contributes only its chosen operand, and the operands of {@code sizeof}
     * and {@code typeof} are not walked.
     */
    private void collectAddressTaken(AstNode node) {
        switch (node) {
            // Only the selected association is walked, so names in the unselected branches never
            // create trampolines.
            case GenericSelection generic -> collectAddressTaken(model.genericChoiceOf(generic));
            case CallExpression call -> {
                // A callee that resolves to a function through parentheses and generic selections
                // is skipped whole. Only an indirect callee expression is walked for address uses.
                if (directCallee(call.callee()) instanceof FunctionSymbol) {
                    // The direct callee is not an address use
                } else {
                    collectAddressTaken(call.callee());
                }
                for (Expression argument : call.arguments()) {
                    collectAddressTaken(argument);
                }
            }
            case SizeofExpression sizeof -> {
                // The unevaluated operand's identifiers are not address uses
            }
            case TypeofSpecifier typeof -> {
                // The unevaluated operand's identifiers are not address uses
            }
            case IdentifierExpression identifier -> {
                Object resolved = model.symbolOf(identifier).orElse(null);
                if (resolved instanceof FunctionSymbol function && !isDefined(function)
                        && hasTrampoline(function)) {
                    // Entries are keyed by name, so the first symbol seen for a name is kept.
                    trampolines.putIfAbsent(function.name(), function);
                }
            }
            default -> {
                for (AstNode child : node.children()) {
                    collectAddressTaken(child);
                }
            }
        }
    }

    /**
     * The symbol an expression points at ignoring enclosing parentheses and
     * _Generic selections, or {@code null} when it is not an identifier.
     */
    private @Nullable Symbol directCallee(Expression callee) {
        Expression current = callee;
        while (true) {
            if (current instanceof ParenthesizedExpression parenthesized) {
                current = parenthesized.expression();
            } else if (current instanceof GenericSelection generic) {
                current = model.genericChoiceOf(generic);
            } else {
                break;
            }
        }
        if (current instanceof IdentifierExpression identifier) {
            return model.symbolOf(identifier).orElse(null);
        }
        return null;
    }

    // ==================== Trampolines and the entry function ====================

    /**
     * Builds the trampoline of an external function whose address is taken: it
     * takes a hidden return pointer for a record result, record arguments as
     * addresses and, for a variadic function, two more registers; it issues the
     * syscall and returns its result.
     */
    private IrFunction trampoline(FunctionSymbol external, int index) {
        String name = TRAMPOLINE_PREFIX + external.name();
        FunctionType type = external.type();
        // The qualifiers are dropped so a qualified record or void result is classified the same
        // as an unqualified one.
        telretra.lang.types.CType returnType = type.returnType().unqualified();
        List<IrType> parameterTypes = new ArrayList<>();
        // The hidden return pointer occupies register 0 and comes before the declared parameters.
        if (returnType.isRecord()) {
            parameterTypes.add(IrType.I64);
        }
        for (telretra.lang.types.FunctionType.Parameter parameter : type.parameters()) {
            telretra.lang.types.CType parameterType = parameter.type();
            parameterTypes.add(parameterType.isRecord() ? IrType.I64 : representation.registerType(parameterType));
        }
        if (type.isVariadic()) {
            // These two registers match the 2 extra syscall arguments counted for variadic
            // functions.
            parameterTypes.add(IrType.I32);
            parameterTypes.add(IrType.I64);
        }
        IrFunctionBuilder builder = new IrFunctionBuilder(index, name,
                telretra.lang.types.TypePrinter.spellDeclaration(type, name), parameterTypes, Span.NONE);
        List<Integer> arguments = new ArrayList<>();
        // Parameter registers 0 to n-1 are forwarded unchanged and in order, as the syscall's
        // arguments.
        for (int register = 0; register < parameterTypes.size(); register++) {
            arguments.add(register);
        }
        int registers = parameterTypes.size();
        // A void or record result needs no result register, and Return gets -1. Otherwise the
        // result goes in register n, right after the parameters.
        int result = -1;
        IrType resultType = null;
        if (!returnType.isVoid() && !returnType.isRecord()) {
            result = registers++;
            resultType = representation.registerType(returnType);
        }
        builder.emit(new IrInstruction.Syscall(result, resultType, syscallIndex(external), arguments, Span.NONE));
        builder.terminate(new IrTerminator.Return(result, Span.NONE));
        return builder.build(parameterTypes.size(), registers);
    }

    /**
     * Builds the entry function: a {@code main} with parameters receives a zero
     * argument count and a zero argument pointer; a {@code main} without
     * parameters is called bare; without a defined {@code main} a diagnostic is
     * issued and the entry ends unreachable.
     */
    private IrFunction entryFunction() {
        IrFunctionBuilder builder = new IrFunctionBuilder(entryIndex, ENTRY_NAME, "int " + ENTRY_NAME + "(void)",
                java.util.List.of(), Span.NONE);
        FunctionSymbol main = model.mainFunction().orElse(null);
        int registers = 0;
        if (main != null && isDefined(main)) {
            Span at = main.span();
            List<Integer> arguments = new ArrayList<>();
            // argc is the i32 constant 0 in register 0 and argv is the i64 constant 0 in register
            // 1, so the call result lands in register 2. A main without parameters puts its result
            // in register 0.
            if (!main.type().parameters().isEmpty()) {
                builder.emit(IrInstruction.Const.i32(registers, 0, at));
                builder.emit(IrInstruction.Const.i64(registers + 1, 0L, at));
                arguments.add(registers);
                arguments.add(registers + 1);
                registers += 2;
            }
            int result = registers++;
            // The call is typed as returning I32, which the entry returns unchanged.
            builder.emit(new IrInstruction.Call(result, IrType.I32, functionIndex(main), arguments, at));
            builder.terminate(new IrTerminator.Return(result, at));
        } else {
            // Without a defined main, the entry has no registers and ends unreachable.
            sink.report(DiagnosticCode.NO_MAIN_FUNCTION, Span.NONE);
            builder.terminate(new IrTerminator.Unreachable(Span.NONE));
        }
        return builder.build(0, registers);
    }
}
