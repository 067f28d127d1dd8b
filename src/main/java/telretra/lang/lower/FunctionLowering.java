/*
 * Lowers one C function definition to IR by walking its body and emitting instructions and blocks
 * into an IrFunctionBuilder, with expressions handed to an ExpressionLowering that is given this
 * object. The constructor fixes the register layout before any code is emitted. Parameter
 * registers come first: an optional hidden record-return pointer, then the declared parameters,
 * then the variadic count and base. The named register locals counted over the whole body follow,
 * and above them sit temporaries that are reused through mark and release. Variables get their
 * homes (register, frame local or global) lazily and keep them. lower() then lowers the statements
 * while stacks of scopes and break/continue targets track nesting, adds an implicit return and
 * reports size limits.
 */
package telretra.lang.lower;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.BlockItem;
import telretra.lang.ast.BreakStatement;
import telretra.lang.ast.CaseLabel;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.ContinueStatement;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.ast.DoStatement;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionStatement;
import telretra.lang.ast.ForStatement;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.IfStatement;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.Label;
import telretra.lang.ast.LabeledStatement;
import telretra.lang.ast.ParameterDeclaration;
import telretra.lang.ast.ParameterTypeList;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.ReturnStatement;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.Statement;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.UnlabeledStatement;
import telretra.lang.ast.WhileStatement;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.ir.IrBinaryOp;
import telretra.lang.ir.IrFunction;
import telretra.lang.ir.IrFunctionBuilder;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrTerminator;
import telretra.lang.ir.IrType;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.InitialValue;
import telretra.lang.sema.Initialization;
import telretra.lang.sema.LabelSymbol;
import telretra.lang.sema.SemanticModel;
import telretra.lang.sema.StorageDuration;
import telretra.lang.sema.SwitchTable;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.TypePrinter;

/**
 * Lowers one function body to an {@link IrFunction}: walks statements
 * emitting IR straight into the function builder, allocating a frame
 * local per variable that cannot live in a register and a virtual
 * register per scalar local, and delegating expressions to the
 * {@link ExpressionLowering} it owns. Calling convention is by value;
 * a returned record is passed as a hidden pointer argument (r0) and
 * copy-filled before the return.
 */
final class FunctionLowering {
    /**
     * Names that hiddenParameter looks up in the body's own scope when the function type is
     * variadic; the semantic model must have declared variables under exactly these names.
     */
    static final String VA_COUNT = "__telretra_va_count";
    static final String VA_BASE = "__telretra_va_base";

    /**
     * Package-visible so that ExpressionLowering, which receives this instance, can reach the
     * module, model, layout rules and the builder being filled.
     */
    final ModuleLowering module;
    final SemanticModel model;
    final Representation representation;
    final IrFunctionBuilder fn;
    final ExpressionLowering expressions;

    private final FunctionDefinition definition;
    private final FunctionSymbol symbol;
    /**
     * Where each variable lives. settleParameters fills it for parameters and homeOf fills it on
     * first use for everything else; once set, an entry never changes.
     */
    private final IdentityHashMap<VariableSymbol, Home> homes = new IdentityHashMap<>();
    /**
     * One block per label symbol, made by whichever comes first, a goto or the label itself. A
     * forward goto and its later label therefore share one block.
     */
    private final IdentityHashMap<LabelSymbol, Integer> labelBlocks = new IdentityHashMap<>();
    /**
     * Keyed by the case and default label nodes. switchStatement fills it before lowering the
     * switch body, so label() can find each block when it reaches the label.
     */
    private final IdentityHashMap<AstNode, Integer> caseBlocks = new IdentityHashMap<>();
    /**
     * The top of each stack is the innermost target. A switch pushes only a break target, so a
     * continue inside a switch still reaches the enclosing loop.
     */
    private final Deque<Integer> breakTargets = new ArrayDeque<>();
    private final Deque<Integer> continueTargets = new ArrayDeque<>();
    /** Extents of the lexical scopes (compound statements, for-statements) we are inside. */
    private final Deque<Span> blocks = new ArrayDeque<>();
    /** Set while a for clause's declaration lowers so its binding owns the whole loop range. */
    private boolean forClause;
    /**
     * Decides whether a hidden return pointer is used, how a return statement is lowered and what
     * the implicit return yields.
     */
    private final CType returnType;
    /** Register of the hidden r0 pointer when the return type is a record. */
    private int sretRegister = -1;
    /** First register a named local may take; below it sits r0 and the parameters. */
    private int nextLocalRegister;
    /** First register above every register local: the temporary region starts here. */
    private final int temporaryBase;
    /**
     * nextTemporary is the next free temporary register. maxRegister is one past the highest
     * register ever handed out; it is passed to build and checked against the 4096 limit.
     */
    private int nextTemporary;
    private int maxRegister;
    /**
     * Counter that keeps the names of lowering-created frame locals unique.
     */
    private int temporaryLocals;

    /**
     * Builds the parameter type list so that each entry's index is also its incoming register. For
     * example, a record-returning variadic function with one int parameter gets r0 as the return
     * pointer, r1 for the int, r2 for the count and r3 for the base, which makes nextLocalRegister
     * 4.
     */
    FunctionLowering(
            final ModuleLowering module,
            final FunctionDefinition definition,
            final FunctionSymbol symbol,
            final int index) {
        this.module = module;
        this.model = module.model;
        this.representation = module.representation;
        this.definition = definition;
        this.symbol = symbol;
        this.returnType = symbol.type().returnType().unqualified();
        // The spelled declarations can be fewer than the type's parameters (the list is empty when
        // none are found). Positions without a matching declaration get a null symbol, and
        // settleParameters skips them.
        final List<ParameterDeclaration> parameters = parameterDeclarations();
        final List<IrType> parameterTypes = new ArrayList<>();
        final List<@Nullable VariableSymbol> parameterSymbols = new ArrayList<>();
        // The hidden pointer takes slot 0 with no symbol, which moves every declared parameter up
        // one register.
        if (this.returnType.isRecord()) {
            this.sretRegister = 0;
            parameterTypes.add(IrType.I64);
            parameterSymbols.add(null);
        }
        final FunctionType type = symbol.type();
        for (int position = 0; position < type.parameters().size(); position++) {
            final CType parameterType = type.parameters().get(position).type();
            // A record parameter arrives as a 64-bit address; settleParameters copies the
            // pointed-to object into a local frame slot.
            parameterTypes.add(parameterType.isRecord() ? IrType.I64 : this.representation.registerType(parameterType));
            @Nullable VariableSymbol parameter = null;
            if (position < parameters.size()
                    && this.model.symbolOf(parameters.get(position)).orElse(null) instanceof VariableSymbol declared) {
                parameter = declared;
            }
            parameterSymbols.add(parameter);
        }
        // Hidden variadic parameters: the vararg word count, then the
        // vararg-area base pointer.
        @Nullable VariableSymbol vaCount = null;
        @Nullable VariableSymbol vaBase = null;
        if (type.isVariadic()) {
            vaCount = hiddenParameter(VA_COUNT);
            vaBase = hiddenParameter(VA_BASE);
            parameterTypes.add(IrType.I32);
            parameterSymbols.add(vaCount);
            parameterTypes.add(IrType.I64);
            parameterSymbols.add(vaBase);
        }
        this.fn = new IrFunctionBuilder(
                index,
                symbol.name(),
                TypePrinter.spellDeclaration(type, symbol.name()),
                parameterTypes,
                definition.declarator().span());
        this.nextLocalRegister = parameterTypes.size();
        // The temporary region starts above the parameters plus every register local counted in
        // the body. homeOf throws if it hands out a register at or past this base, so
        // countRegisterLocals and homeOf must use the same eligibility test.
        this.temporaryBase = this.nextLocalRegister + countRegisterLocals(definition.body());
        this.nextTemporary = this.temporaryBase;
        this.maxRegister = this.temporaryBase;
        this.expressions = new ExpressionLowering(this);
        // The body span is the outermost scope, so scopeOf has a block to measure against while
        // parameters settle and for top-level declarations.
        this.blocks.push(definition.body().span());
        // This runs last because it emits code and needs the builder, temporaryBase and the scope
        // stack already in place.
        settleParameters(parameterSymbols);
    }

    /**
     * The parameter declarations from the spelled function declarator
     * that names the defined entity.
     */
    private List<ParameterDeclaration> parameterDeclarations() {
        // When the function type lists no parameters, the spelled list is ignored even if it has
        // entries, so no declaration is matched to a parameter by position.
        final FunctionDeclarator declarator = namingDeclarator(this.definition.declarator());
        final ParameterTypeList list = declarator == null ? null : declarator.parameters();
        if (list != null && !this.symbol.type().parameters().isEmpty()) {
            return list.parameters();
        }
        return List.of();
    }

    /**
     * The function declarator that names the defined entity: the one
     * whose inner declarator is the identifier itself, possibly
     * parenthesized.
     */
    private static @Nullable FunctionDeclarator namingDeclarator(final Declarator declarator) {
        // Descends through wrapping declarators to the function declarator applied directly to the
        // name. For int (*f(int x))(char c), the outer function declarator's inner part is a
        // parenthesized pointer, so the search recurses and returns the declarator holding (int x)
        // rather than (char c).
        return switch (declarator) {
            // A bare identifier has no function declarator, so the caller falls back to an empty
            // parameter list.
            case IdentifierDeclarator id -> null;
            case ParenthesizedDeclarator parenthesized -> namingDeclarator(parenthesized.inner());
            case PointerDeclarator pointer -> namingDeclarator(pointer.inner());
            case ArrayDeclarator array -> namingDeclarator(array.element());
            case FunctionDeclarator function ->
                    namesEntity(function.inner()) ? function : namingDeclarator(function.inner());
        };
    }

    private static boolean namesEntity(final Declarator inner) {
        // True only for the identifier itself, optionally wrapped in parentheses; a pointer or
        // array in between means the function declarator applies to something else.
        return switch (inner) {
            case IdentifierDeclarator _ -> true;
            case ParenthesizedDeclarator parenthesized -> namesEntity(parenthesized.inner());
            default -> false;
        };
    }

    /** The hidden variadic parameter with the given name in the body scope. */
    private VariableSymbol hiddenParameter(final String name) {
        // Searches only the body scope's own entries. It throws when the name is missing or is
        // bound to something that is not a variable.
        final Symbol found = this.model.scopeOf(this.definition.body())
                .flatMap(scope -> scope.lookupLocal(name))
                .orElseThrow(() -> new IllegalStateException("Variadic definition without " + name));
        if (found instanceof VariableSymbol variable) {
            return variable;
        }
        throw new IllegalStateException(name + " is not a variable");
    }

    /**
     * Recursively visits every node under the body, counting each init-declarator whose symbol
     * qualifies. Locals in sibling or nested blocks are all counted, so every register local gets
     * its own register for the whole function and none is reused.
     */
    private int countRegisterLocals(final AstNode node) {
        int count = 0;
        if (node instanceof InitDeclarator
                && this.model.symbolOf(node).orElse(null) instanceof VariableSymbol variable
                && isRegisterLocal(variable)) {
            count++;
        }
        for (final AstNode child : node.children()) {
            count += countRegisterLocals(child);
        }
        return count;
    }

    private static boolean isRegisterLocal(final VariableSymbol variable) {
        // Parameters are excluded because they already have their incoming registers. Static
        // locals are excluded because homeOf gives them a global home.
        return variable.storageDuration() == StorageDuration.AUTOMATIC
                && !variable.isParameter()
                && isRegisterEligible(variable);
    }

    /** By-value scalars the model never observed having their address taken. */
    private static boolean isRegisterEligible(final VariableSymbol variable) {
        return !variable.isAddressTaken() && variable.type().unqualified().isScalar();
    }

    /**
     * Spill parameters that cannot live in a register to a frame slot (an
     * explicit store of the incoming register); record parameters are
     * copied into one by a memory copy; promoted parameters bind their
     * incoming register directly. The temporary region is then released.
     */
    private void settleParameters(final List<@Nullable VariableSymbol> parameters) {
        // Loop index and register number coincide because parameters was built in the same order
        // as the builder's parameter types. Null entries, the hidden return pointer and undeclared
        // positions, are skipped.
        final Span parameterScope = scopeOf(this.definition.declarator().span());
        for (int register = 0; register < parameters.size(); register++) {
            final @Nullable VariableSymbol parameter = parameters.get(register);
            if (parameter == null) {
                continue;
            }
            final CType type = parameter.type();
            final Span span = parameter.span();
            // A parameter without a source location gets no scope range, just like the hidden
            // variadic ones.
            final Span scope = span.isNone() ? Span.NONE : parameterScope;
            // The incoming register holds the address of the caller's object. Copying sizeof bytes
            // into a fresh frame local gives the callee its own by-value copy.
            if (type.isRecord()) {
                final int local = addLocal(parameter.name(), type, span, scope);
                final int address = temporary();
                this.fn.emit(new IrInstruction.LocalAddress(address, local, span));
                this.fn.emit(new IrInstruction.MemoryCopy(
                        address, register, Math.toIntExact(this.representation.sizeOf(type)), span));
                this.homes.put(parameter, new Home.InFrame(local, type));
            } else if (isRegisterEligible(parameter)) {
                this.homes.put(parameter, new Home.InRegister(register, type));
                this.fn.nameRegister(
                        register,
                        parameter.name(),
                        type.spelling(),
                        this.representation.registerType(type),
                        span,
                        scope);
            } else {
                // An address-taken scalar needs memory, so the incoming register is stored into a
                // frame slot at offset 0.
                final int local = addLocal(parameter.name(), type, span, scope);
                final int address = temporary();
                this.fn.emit(new IrInstruction.LocalAddress(address, local, span));
                this.fn.emit(new IrInstruction.Store(this.representation.memoryType(type), address, register, 0, span));
                this.homes.put(parameter, new Home.InFrame(local, type));
            }
        }
        // The address temporaries used above are needed only by their instructions, so the
        // temporary region restarts at temporaryBase for the body.
        releaseTemporaries(this.temporaryBase);
    }

    // ---------------------------------------------------------------
    // temporaries, locals and storage
    // ---------------------------------------------------------------

    int temporary() {
        // maxRegister tracks one past the highest temporary. Handing out registers 10 and 11
        // leaves it at 12.
        final int register = this.nextTemporary++;
        this.maxRegister = Math.max(this.maxRegister, this.nextTemporary);
        return register;
    }

    /**
     * Callers save a mark and later release to it, which reuses the same temporary registers
     * statement after statement. Any value needed after a release must live in a home, not a
     * temporary.
     */
    int temporaryMark() {
        return this.nextTemporary;
    }

    void releaseTemporaries(final int mark) {
        this.nextTemporary = mark;
    }

    private int addLocal(final String name, final CType type, final Span declaration, final Span scope) {
        // The size is clamped to at least 1, so a zero-sized type still gets a slot of its own.
        final long size = Math.max(1L, this.representation.sizeOf(type));
        return this.fn.addLocal(name, type.spelling(), size, this.representation.alignmentOf(type), declaration, scope);
    }

    /**
     * Where a binding governs: the extent of the innermost lexical scope
     * being lowered, from its declaration point forward — or to the
     * scope's start when the declaration precedes it (a for clause) —
     * gated to the binding's own file. A declaration without a source
     * location, or from another file, gets no range.
     */
    private Span scopeOf(final Span declaration) {
        // The innermost pushed span is the governing block. For a block [100,200) and a
        // declaration starting at 140 in the same source, the range is [140,200). Inside a for
        // clause the start is the for statement's own start, 100. Math.min clamps a start past the
        // block's end to an empty range at its end.
        final Span block = this.blocks.getFirst();
        if (declaration.isNone() || declaration.sourceId() != block.sourceId()) {
            return Span.NONE;
        }
        final int start = this.forClause ? block.start() : declaration.start();
        return new Span(block.sourceId(), Math.min(start, block.end()), block.end());
    }

    /** The current innermost lexical block when it is the binding's own file, else none. */
    Span blockScope(final Span literal) {
        final Span block = this.blocks.getFirst();
        return !literal.isNone() && literal.sourceId() == block.sourceId() ? block : Span.NONE;
    }

    /** A spilled stack local the lowering itself needs. */
    int addTemporaryLocal(final String purpose, final CType type, final long size, final int alignment) {
        // Names take the form <purpose#n> with n counting up per function. They carry no
        // declaration span and so no scope range.
        final String name = "<" + purpose + "#" + (this.temporaryLocals++) + ">";
        return this.fn.addLocal(name, type.spelling(), Math.max(1L, size), alignment, Span.NONE);
    }

    Home homeOf(final VariableSymbol variable) {
        return homeOf(variable, variable.span());
    }

    /**
     * The first call fixes the home. declaration() passes the declarator span so the scope range
     * begins at the declaration. The one-argument overload, used when a variable is referenced,
     * falls back to the variable's own span.
     */
    private Home homeOf(final VariableSymbol variable, final Span declarator) {
        Home home = this.homes.get(variable);
        if (home != null) {
            return home;
        }
        final CType type = variable.type();
        // Static storage is checked first, so static scalars never get a register even when
        // register-eligible.
        if (variable.hasStaticStorage()) {
            home = new Home.InGlobal(this.module.globalIndex(variable), type);
        } else if (isRegisterEligible(variable)) {
            // Reaching temporaryBase means the up-front count missed this variable; allocating
            // anyway would collide with temporaries.
            if (this.nextLocalRegister >= this.temporaryBase) {
                throw new IllegalStateException("More register locals than counted: " + variable);
            }
            final int register = this.nextLocalRegister++;
            this.fn.nameRegister(
                    register,
                    variable.name(),
                    type.spelling(),
                    this.representation.registerType(type),
                    variable.span(),
                    scopeOf(declarator),
                    TypePrinter.spellDeclaration(type, variable.name()));
            home = new Home.InRegister(register, type);
        } else {
            final int local = addLocal(variable.name(), type, variable.span(), scopeOf(declarator));
            home = new Home.InFrame(local, type);
        }
        this.homes.put(variable, home);
        return home;
    }

    /** Register of the hidden r0 pointer, or -1 when not in effect. */
    int sretRegister() {
        return this.sretRegister;
    }

    // ---------------------------------------------------------------
    // body
    // ---------------------------------------------------------------

    IrFunction lower() {
        // Block items are lowered in source order into the entry block and the blocks they create.
        for (final BlockItem item : this.definition.body().items()) {
            blockItem(item);
        }
        // Code that can fall off the end gets an implicit return at the closing brace, unless the
        // builder drops the current block as dead.
        if (!this.fn.isTerminated() && !this.fn.dropCurrentBlockIfDead()) {
            implicitReturn(closingBrace(this.definition.body()));
        }
        final IrFunction function = this.fn.build(this.temporaryBase, this.maxRegister);
        // Exceeding either limit is reported as a diagnostic; the built function is still
        // returned.
        if (this.maxRegister + function.callWindow() > 4096) {
            this.module.sink.report(
                    DiagnosticCode.PROGRAM_TOO_LARGE, this.definition.declarator().span(), "limit",
                    "registers per function (4096)");
        }
        if (function.frameBytes() > 1048576L) {
            this.module.sink.report(
                    DiagnosticCode.PROGRAM_TOO_LARGE, this.definition.declarator().span(), "limit",
                    "frame size (1048576 bytes)");
        }
        return function;
    }

    private void implicitReturn(final Span span) {
        // Void and record returns yield no value, which -1 marks. Any other type returns a zero
        // constant of its register type.
        if (this.returnType.isVoid() || this.returnType.isRecord()) {
            this.fn.terminate(new IrTerminator.Return(-1, span));
        } else {
            final int zero = temporary();
            this.fn.emit(new IrInstruction.Const(zero, this.representation.registerType(this.returnType), 0, span));
            this.fn.terminate(new IrTerminator.Return(zero, span));
        }
    }

    /**
     * The closing body brace — the last byte of the body span — as a
     * point anchor; the span itself when it is NONE or empty.
     */
    private static Span closingBrace(final CompoundStatement body) {
        // A body spanning [100,150) gives the point span [149,150).
        final Span span = body.span();
        if (span.isNone() || span.length() == 0) {
            return span;
        }
        return new Span(span.sourceId(), span.end() - 1, span.end());
    }

    // ---------------------------------------------------------------
    // statements
    // ---------------------------------------------------------------

    private void blockItem(final BlockItem item) {
        switch (item) {
            case final Declaration declaration -> declaration(declaration);
            case final Label label -> label(label);
            case final UnlabeledStatement statement -> statement(statement);
        }
    }

    void statement(final Statement statement) {
        // Taking a mark around each statement keeps temporaries from piling up across the body. A
        // labeled statement lowers its label first, so the statement lands in the label's block.
        final int mark = temporaryMark();
        switch (statement) {
            case final LabeledStatement labeled -> {
                label(labeled.label());
                statement(labeled.statement());
            }
            case final UnlabeledStatement unlabeled -> unlabeled(unlabeled);
        }
        releaseTemporaries(mark);
    }

    private void unlabeled(final UnlabeledStatement statement) {
        switch (statement) {
            case final ExpressionStatement expression -> {
                if (expression.expression() != null) {
                    this.expressions.discard(expression.expression());
                }
            }
            case final CompoundStatement compound -> {
                // Pushing the compound's span makes it the scope for declarations inside, until
                // the matching pop.
                this.blocks.push(compound.span());
                for (final BlockItem item : compound.items()) {
                    blockItem(item);
                }
                this.blocks.pop();
            }
            case final IfStatement ifStatement -> ifStatement(ifStatement);
            case final SwitchStatement switchStatement -> switchStatement(switchStatement);
            case final WhileStatement whileStatement -> whileStatement(whileStatement);
            case final DoStatement doStatement -> doStatement(doStatement);
            case final ForStatement forStatement -> forStatement(forStatement);
            case final GotoStatement gotoStatement -> {
                // A label not yet seen gets its block now; when the label is reached later,
                // label() switches into this same block.
                final int target = labelBlock(this.model.labelOf(gotoStatement));
                this.fn.terminate(new IrTerminator.Jump(target, gotoStatement.span()));
                // After an unconditional jump, code that follows goes into a fresh block with no
                // predecessors instead of after a terminator. The same happens after continue,
                // break and return.
                this.fn.switchTo(this.fn.newBlock());
            }
            case final ContinueStatement continueStatement -> {
                // An empty stack means a continue outside any loop, which throws.
                final @Nullable Integer target = this.continueTargets.peek();
                if (target == null) {
                    throw new IllegalStateException("continue outside a loop");
                }
                this.fn.terminate(new IrTerminator.Jump(target, continueStatement.span()));
                this.fn.switchTo(this.fn.newBlock());
            }
            case final BreakStatement breakStatement -> {
                final @Nullable Integer target = this.breakTargets.peek();
                if (target == null) {
                    throw new IllegalStateException("break outside a loop or switch");
                }
                this.fn.terminate(new IrTerminator.Jump(target, breakStatement.span()));
                this.fn.switchTo(this.fn.newBlock());
            }
            case final ReturnStatement returnStatement -> returnStatement(returnStatement);
        }
    }

    private void ifStatement(final IfStatement statement) {
        this.blocks.push(statement.span());
        final int thenBlock = this.fn.newBlock();
        final @Nullable Statement elseBranch = statement.elseBranch();
        // Without an else branch no else block is made, and the false edge goes straight to the
        // join block.
        final int elseBlock = elseBranch == null ? -1 : this.fn.newBlock();
        final int join = this.fn.newBlock();
        // All three blocks exist before the condition is lowered, so the branch can name its
        // targets at once.
        final int condition = this.expressions.condition(statement.condition());
        this.fn.terminate(
                new IrTerminator.Branch(condition, thenBlock, elseBranch == null ? join : elseBlock, statement.span()));
        this.fn.switchTo(thenBlock);
        statement(statement.thenBranch());
        // jumpTo adds a jump only while the block is open, so a branch ending in return or break
        // is not given a second terminator.
        jumpTo(join, statement.span());
        if (elseBranch != null) {
            this.fn.switchTo(elseBlock);
            statement(elseBranch);
            jumpTo(join, statement.span());
        }
        this.fn.switchTo(join);
        this.blocks.pop();
    }

    private void whileStatement(final WhileStatement statement) {
        this.blocks.push(statement.span());
        // The condition block is entered first and again after each pass of the body; continue
        // also targets it.
        final int conditionBlock = this.fn.newBlock();
        final int body = this.fn.newBlock();
        final int exit = this.fn.newBlock();
        jumpTo(conditionBlock, statement.span());
        this.fn.switchTo(conditionBlock);
        final int condition = this.expressions.condition(statement.condition());
        this.fn.terminate(new IrTerminator.Branch(condition, body, exit, statement.span()));
        this.fn.switchTo(body);
        loopBody(statement.body(), exit, conditionBlock);
        jumpTo(conditionBlock, statement.span());
        this.fn.switchTo(exit);
        this.blocks.pop();
    }

    private void doStatement(final DoStatement statement) {
        this.blocks.push(statement.span());
        // The body runs once before any test. continue goes to the condition block, whose true
        // edge loops back to the body.
        final int body = this.fn.newBlock();
        final int conditionBlock = this.fn.newBlock();
        final int exit = this.fn.newBlock();
        jumpTo(body, statement.span());
        this.fn.switchTo(body);
        loopBody(statement.body(), exit, conditionBlock);
        jumpTo(conditionBlock, statement.span());
        this.fn.switchTo(conditionBlock);
        final int condition = this.expressions.condition(statement.condition());
        this.fn.terminate(new IrTerminator.Branch(condition, body, exit, statement.span()));
        this.fn.switchTo(exit);
        this.blocks.pop();
    }

    private void forStatement(final ForStatement statement) {
        this.blocks.push(statement.span());
        // The clause's declarations lower with forClause set, so their scope range starts at the
        // for statement's start and covers the condition, step and body.
        this.forClause = true;
        if (statement.initDeclaration() != null) {
            declaration(statement.initDeclaration());
        }
        if (statement.initExpression() != null) {
            this.expressions.discard(statement.initExpression());
        }
        this.forClause = false;
        final int conditionBlock = this.fn.newBlock();
        final int body = this.fn.newBlock();
        final int step = this.fn.newBlock();
        final int exit = this.fn.newBlock();
        jumpTo(conditionBlock, statement.span());
        this.fn.switchTo(conditionBlock);
        // A missing condition becomes an unconditional jump to the body; the loop then ends only
        // through break, goto or return.
        if (statement.condition() == null) {
            this.fn.terminate(new IrTerminator.Jump(body, statement.span()));
        } else {
            final int condition = this.expressions.condition(statement.condition());
            this.fn.terminate(new IrTerminator.Branch(condition, body, exit, statement.span()));
        }
        this.fn.switchTo(body);
        // continue targets the step block, so the step expression still runs before the condition
        // is tested again.
        loopBody(statement.body(), exit, step);
        jumpTo(step, statement.span());
        this.fn.switchTo(step);
        if (statement.step() != null) {
            this.expressions.discard(statement.step());
        }
        jumpTo(conditionBlock, statement.span());
        this.fn.switchTo(exit);
        this.blocks.pop();
    }

    private void loopBody(final Statement body, final int breakTarget, final int continueTarget) {
        // Pushed before the body and popped in reverse order afterwards, so nested loops see only
        // their own targets.
        this.breakTargets.push(breakTarget);
        this.continueTargets.push(continueTarget);
        statement(body);
        this.continueTargets.pop();
        this.breakTargets.pop();
    }

    private void switchStatement(final SwitchStatement statement) {
        this.blocks.push(statement.span());
        final SwitchTable table = this.model.switchTableOf(statement);
        final CType controllingType = table.controllingType().unqualified();
        // The controlling value is computed before any case block exists and stays in its
        // temporary through dispatch.
        final int value = this.expressions.value(statement.controllingExpression());
        final List<Integer> targets = new ArrayList<>();
        for (final SwitchTable.Case entry : table.cases()) {
            final int block = this.fn.newBlock();
            // Each case's block is recorded under its label node before the body lowers, so
            // label() finds it when it meets that label.
            this.caseBlocks.put(entry.label(), block);
            targets.add(block);
        }
        final @Nullable DefaultLabel defaultLabel = table.defaultLabel();
        final int exit = this.fn.newBlock();
        final int defaultBlock;
        if (defaultLabel != null) {
            defaultBlock = this.fn.newBlock();
            this.caseBlocks.put(defaultLabel, defaultBlock);
        } else {
            // Without a default label, a value that matches no case jumps straight to the exit.
            defaultBlock = exit;
        }
        dispatch(statement, table, controllingType, value, targets, defaultBlock);
        // The body is entered only by a label.
        final int body = this.fn.newBlock();
        this.fn.switchTo(body);
        this.breakTargets.push(exit);
        statement(statement.body());
        this.breakTargets.pop();
        jumpTo(exit, statement.span());
        this.fn.switchTo(exit);
        this.blocks.pop();
    }

    /**
     * A {@code switch} instruction at width 32; a compare chain for a
     * 64-bit controlling type.
     */
    private void dispatch(
            final SwitchStatement statement,
            final SwitchTable table,
            final CType controllingType,
            final int value,
            final List<Integer> targets,
            final int defaultBlock) {
        final Span span = statement.span();
        final IrType type = this.representation.registerType(controllingType);
        final List<SwitchTable.Case> cases = table.cases();
        // A 32-bit controlling type uses one Switch terminator with the case values narrowed by
        // intValue.
        if (type == IrType.I32) {
            final List<Integer> values = new ArrayList<>();
            for (final SwitchTable.Case entry : cases) {
                values.add(entry.value().intValue());
            }
            this.fn.terminate(new IrTerminator.Switch(value, values, targets, defaultBlock, span));
            return;
        }
        // Any other width becomes a compare chain. For cases 1 and 5: test value == 1 and branch
        // to target 0, otherwise go to a new block; test value == 5 and branch to target 1,
        // otherwise go to another new block, which then jumps to the default. Each compare's
        // temporaries are released after its branch.
        for (int i = 0; i < cases.size(); i++) {
            final int mark = temporaryMark();
            final int constant = temporary();
            final int equal = temporary();
            final long caseValue = cases.get(i).value().longValue();
            this.fn.emit(new IrInstruction.Const(constant, type, caseValue, span));
            this.fn.emit(new IrInstruction.Binary(equal, IrBinaryOp.EQ, type, value, constant, span));
            final int next = this.fn.newBlock();
            this.fn.terminate(new IrTerminator.Branch(equal, targets.get(i), next, span));
            this.fn.switchTo(next);
            releaseTemporaries(mark);
        }
        this.fn.terminate(new IrTerminator.Jump(defaultBlock, span));
    }

    private void returnStatement(final ReturnStatement statement) {
        final Span span = statement.span();
        if (statement.value() == null) {
            this.fn.terminate(new IrTerminator.Return(-1, span));
        } else if (this.returnType.isRecord()) {
            // The value lowers to the address of the source record, and sizeof bytes are copied
            // through the hidden r0 pointer before returning without a value.
            final int source = this.expressions.aggregate(statement.value());
            this.fn.emit(new IrInstruction.MemoryCopy(
                    this.sretRegister, source, Math.toIntExact(this.representation.sizeOf(this.returnType)), span));
            this.fn.terminate(new IrTerminator.Return(-1, span));
        } else if (this.returnType.isVoid()) {
            // A value in a void function is still evaluated for its side effects before the plain
            // return.
            this.expressions.discard(statement.value());
            this.fn.terminate(new IrTerminator.Return(-1, span));
        } else {
            final int result = this.expressions.value(statement.value());
            this.fn.terminate(new IrTerminator.Return(result, span));
        }
        this.fn.switchTo(this.fn.newBlock());
    }

    // ---------------------------------------------------------------
    // labels and declarations
    // ---------------------------------------------------------------

    private void label(final Label label) {
        final int block =
                switch (label) {
                    case final IdentifierLabel identifier -> labelBlock(this.model.labelOf(identifier));
                    case final CaseLabel caseLabel -> caseBlock(caseLabel);
                    case final DefaultLabel defaultLabel -> caseBlock(defaultLabel);
                };
        // Code that reaches a label falls into its block by an explicit jump, unless that code
        // already ended in a terminator.
        jumpTo(block, label.span());
        this.fn.switchTo(block);
    }

    private int caseBlock(final AstNode label) {
        final @Nullable Integer block = this.caseBlocks.get(label);
        if (block == null) {
            // Thrown when the label node was not registered by the switch being lowered.
            throw new IllegalStateException("Case label outside its switch: " + label);
        }
        return block;
    }

    private int labelBlock(final LabelSymbol label) {
        @Nullable Integer block = this.labelBlocks.get(label);
        if (block == null) {
            block = this.fn.newBlock();
            this.labelBlocks.put(label, block);
        }
        return block;
    }

    private void jumpTo(final int block, final Span span) {
        if (!this.fn.isTerminated()) {
            this.fn.terminate(new IrTerminator.Jump(block, span));
        }
    }

    private void declaration(final Declaration declaration) {
        if (!(declaration instanceof final SimpleDeclaration simple)) {
            return; // other declarations have no run-time effect
        }
        for (final InitDeclarator declarator : simple.declarators()) {
            // Only automatic variables are handled here. Static locals are skipped, since
            // initialize() would throw for a global home.
            if (!(this.model.symbolOf(declarator).orElse(null) instanceof final VariableSymbol variable)
                    || variable.storageDuration() != StorageDuration.AUTOMATIC) {
                continue;
            }
            final int mark = temporaryMark();
            // The home is created at the declaration even without an initializer, so the register
            // gets its name or the frame slot its scope range, but no code is emitted.
            final Home home = homeOf(variable, declarator.span());
            final Optional<Initialization> initialization = this.model.initializationOf(declarator);
            if (initialization.isPresent()) {
                initialize(home, initialization.get(), declarator.span());
                // A pointer register local with an initializer is also reported to the builder by
                // register number.
                if (home instanceof final Home.InRegister register
                        && register.type().isPointer()) {
                    this.fn.initialisedByDeclaration(register.register());
                }
            }
            releaseTemporaries(mark);
        }
    }

    private void initialize(final Home home, final Initialization initialization, final Span span) {
        switch (home) {
            case final Home.InRegister register -> {
                final IrType type = this.representation.registerType(register.type());
                // An initialization with no writes sets the register to zero of its register type.
                if (initialization.writes().isEmpty()) {
                    this.fn.emit(new IrInstruction.Const(register.register(), type, 0, span));
                    return;
                }
                // A register local is a scalar, so only the first write is used. A non-expression
                // value such as a string initializer throws.
                final InitialValue value = initialization.writes().getFirst().value();
                switch (value) {
                    case final InitialValue.ExpressionValue expression -> {
                        final int result = this.expressions.value(expression.expression());
                        this.fn.emit(new IrInstruction.Move(register.register(), type, result, span));
                    }
                    default ->
                        throw new IllegalStateException("String initializer for a register local");
                }
            }
            case final Home.InFrame frame -> {
                // The frame slot's address goes into a temporary, and ExpressionLowering writes
                // the whole initialization through it. declaration() releases the temporary
                // afterwards.
                final int address = temporary();
                this.fn.emit(new IrInstruction.LocalAddress(address, frame.local(), span));
                this.expressions.initializeMemory(address, initialization, span);
            }
            // Static objects never reach this point, because declaration() skips every
            // non-automatic variable.
            case final Home.InGlobal _ -> throw new IllegalStateException("Static object initialised at run time");
        }
    }
}
