/*
 * Translates C expression trees into IR instructions for one function, using the semantic model
 * for types, folded constants, symbols and initializations. Callers enter through value,
 * condition, discard, address or aggregate, which pick a path by the expression's type. Void forms
 * are evaluated only for their effects, record forms yield the address of their storage, and
 * scalars go through rvalue and are then converted to the type the context expects. Lvalues
 * resolve to a Place, either a register or memory plus offset, which load, store and addressOf
 * then act on. Logical operators, conditionals, noreturn calls and intrinsics create blocks and
 * terminate the current one, so later instructions land in whichever block was switched to last.
 */
package telretra.lang.lower;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AlignofExpression;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.BinaryExpression;
import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.CastExpression;
import telretra.lang.ast.CommaExpression;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.ConditionalExpression;
import telretra.lang.ast.Constant;
import telretra.lang.ast.Expression;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IncrementOperator;
import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SizeofTypeExpression;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Phrase;
import telretra.lang.ir.IrBinaryOp;
import telretra.lang.ir.IrConversion;
import telretra.lang.ir.IrFunctionBuilder;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrMemoryType;
import telretra.lang.ir.IrTerminator;
import telretra.lang.ir.IrType;
import telretra.lang.ir.IrUnaryOp;
import telretra.lang.sema.AddressValue;
import telretra.lang.sema.ConstantValue;
import telretra.lang.sema.FloatingValue;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.InitialValue;
import telretra.lang.sema.InitialWrite;
import telretra.lang.sema.Initialization;
import telretra.lang.sema.IntegerValue;
import telretra.lang.sema.MemberPath;
import telretra.lang.sema.NullPointerValue;
import telretra.lang.sema.SemanticModel;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.NullptrType;
import telretra.lang.types.PointerType;
import telretra.lang.types.VoidType;

/**
 * Lowers expressions to IR, emitting instructions in evaluation order and
 * applying the implicit conversions the semantic model records.
 */
final class ExpressionLowering {

    /** A value in a register together with the C type its semantics carry. */
    private record Val(int register, CType type) {
    }

    /**
     * The owning function lowering; it hands out temporaries and frame locals, and maps each
     * variable to where it lives.
     */
    private final FunctionLowering function;
    private final ModuleLowering module;
    private final SemanticModel model;
    private final Representation representation;
    private final IrFunctionBuilder fn;
    private final ScalarConversions conversions;
    /**
     * Keyed by node identity, so each compound literal node gets exactly one frame local, reused
     * every time the node is evaluated, for example on each pass through a loop. The memory is
     * initialized again on every evaluation.
     */
    private final IdentityHashMap<CompoundLiteral, Integer> literalLocals = new IdentityHashMap<>();

    /**
     * Copies the shared module, model, representation and builder references from the owning
     * function lowering. The scalar conversion helper is built fresh, but over that same function.
     */
    ExpressionLowering(FunctionLowering function) {
        this.function = function;
        this.module = function.module;
        this.model = function.model;
        this.representation = function.representation;
        this.fn = function.fn;
        this.conversions = new ScalarConversions(function);
    }

    /**
     * Lowers an expression with the implicit conversions its context applies.
     * A void expression yields the register {@code -1}, a record yields the
     * address of its storage.
     */
    int value(Expression expression) {
        // Uses the converted type, the one left after implicit conversions, not the written type,
        // because that is the type the caller receives. A void result returns the -1 sentinel
        // instead of a register.
        CType target = model.convertedType(expression).unqualified();
        if (target.isVoid()) {
            evaluateVoid(expression);
            return -1;
        }
        if (target.isRecord()) {
            return aggregate(expression);
        }
        // rvalue produces the operand at its own type and convert brings it to the context's type.
        // For example, a char operand promoted to int is loaded at char and then widened.
        Val value = rvalue(expression);
        return conversions.convert(value.register(), value.type(), target, expression.span());
    }

    /** Lowers a controlling expression; a floating value is compared against zero. */
    int condition(Expression expression) {
        // Integer and pointer conditions come back unchanged for the branch to test directly. Only
        // floating values need an explicit comparison to produce an integer truth value.
        int r = value(expression);
        CType type = model.convertedType(expression).unqualified();
        if (!type.isFloating()) {
            return r;
        }
        IrType irType = representation.registerType(type);
        int zero = function.temporary();
        fn.emit(new IrInstruction.Const(zero, irType, 0L, expression.span()));
        int truth = function.temporary();
        // The truth value is a NE against zero at the operand's register type, so 0.5 yields 1 and
        // 0.0 yields 0.
        fn.emit(new IrInstruction.Binary(truth, IrBinaryOp.NE, irType, r, zero, expression.span()));
        return truth;
    }

    /** Evaluates an expression whose value is unused, as a discarded value. */
    void discard(Expression expression) {
        // Chooses the path by the expression's own type rather than its converted type. A record
        // result is lowered for its effects, and the returned address is dropped.
        CType type = model.typeOf(expression).unqualified();
        if (type.isVoid()) {
            evaluateVoid(expression);
        } else if (type.isRecord()) {
            aggregate(expression);
        } else {
            value(expression);
        }
    }

    /** Evaluates forms of the void type for their side effect. */
    private void evaluateVoid(Expression expression) {
        // Only the listed forms are expected to have void type; any other form reaching here
        // throws. For calls and conditionals the returned Val is ignored.
        switch (expression) {
            case ParenthesizedExpression parenthesized -> evaluateVoid(parenthesized.expression());
            case CommaExpression comma -> {
                discard(comma.left());
                discard(comma.right());
            }
            case CastExpression cast -> discard(cast.operand());
            case ConditionalExpression conditional -> conditional(conditional);
            case CallExpression call -> call(call);
            case GenericSelection generic -> discard(model.genericChoiceOf(generic));
            // Dereferencing a void pointer evaluates only the pointer operand; nothing is loaded.
            case UnaryExpression unary when unary.operator() == UnaryOperator.DEREFERENCE ->
                    value(unary.operand());
            default -> throw new IllegalStateException("Unexpected void expression " + expression);
        }
    }

    /** Produces the address of an object, or a function's code address. */
    int address(Expression expression) {
        // A function designator has no Place, so it is caught before place is called. unparen lets
        // (f) and generic selections that choose f take this path too.
        Expression bare = unparen(expression);
        if (bare instanceof IdentifierExpression identifier
                && model.symbolOf(identifier).orElse(null) instanceof FunctionSymbol callee) {
            return functionAddress(callee, expression.span());
        }
        // A register-resident variable has no memory address, and addressOf throws for it.
        return addressOf(place(expression), expression.span());
    }

    /**
     * Produces the address of the storage holding a record-valued expression:
     * an object's address, or the storage of a call result, an assignment
     * target or a record-valued conditional.
     */
    int aggregate(Expression expression) {
        // Each case returns a register holding an address. Calls return their result slot,
        // assignments their destination, and conditionals move the chosen branch's address into a
        // shared register. Everything else must be an lvalue and goes through address.
        return switch (expression) {
            case ParenthesizedExpression parenthesized -> aggregate(parenthesized.expression());
            case CallExpression call -> call(call).register();
            case AssignmentExpression assignment -> assignment(assignment).register();
            case ConditionalExpression conditional -> conditional(conditional).register();
            case CommaExpression comma -> {
                discard(comma.left());
                yield aggregate(comma.right());
            }
            case GenericSelection generic -> aggregate(model.genericChoiceOf(generic));
            default -> address(expression);
        };
    }

    /** Lowers a non-void expression to a value with its own type. */
    private Val rvalue(Expression expression) {
        // A folded constant replaces the whole subtree, so none of its operands are evaluated.
        // Records are excluded because a constant cannot stand for their storage.
        CType type = valueTypeOf(expression);
        Optional<ConstantValue> constant = model.constantValue(expression);
        if (constant.isPresent() && !type.isRecord()) {
            return materialize(constant.get(), expression.span());
        }
        return switch (expression) {
            case IdentifierExpression identifier -> identifier(identifier, expression.span());
            case ParenthesizedExpression parenthesized -> rvalue(parenthesized.expression());
            // Literals, sizeof and alignof are expected to be folded already. Reaching them here
            // means the model recorded no constant, and lowering stops with an exception.
            case Constant literal ->
                    throw new IllegalStateException("Constant without a folded value: " + literal);
            case StringLiteral literal -> fromPlace(place(literal), literal, literal.span());
            case UnaryExpression unary -> unary(unary);
            case PrefixIncrementExpression prefix -> increment(prefix.operand(), prefix.operator(),
                    true, prefix.span());
            case PostfixIncrementExpression postfix -> increment(postfix.operand(), postfix.operator(),
                    false, postfix.span());
            case BinaryExpression binary -> binary(binary);
            case AssignmentExpression assignment -> assignment(assignment);
            case CastExpression cast -> cast(cast);
            case ConditionalExpression conditional -> conditional(conditional);
            case CommaExpression comma -> {
                discard(comma.left());
                yield rvalue(comma.right());
            }
            case CallExpression call -> call(call);
            case SubscriptExpression subscript -> fromPlace(place(subscript), subscript, subscript.span());
            case MemberExpression member -> fromPlace(place(member), member, member.span());
            case SizeofExpression sizeof ->
                    throw new IllegalStateException("sizeof without a constant value: " + sizeof);
            case SizeofTypeExpression sizeof ->
                    throw new IllegalStateException("sizeof without a constant value: " + sizeof);
            case AlignofExpression alignof ->
                    throw new IllegalStateException("alignof without a constant value: " + alignof);
            case GenericSelection generic ->
                    rvalue(model.genericChoiceOf(generic));
            case CompoundLiteral literal -> fromPlace(place(literal), literal, literal.span());
        };
    }

    /** A form's type as seen by value: arrays and functions decay to pointers. */
    private CType valueTypeOf(Expression expression) {
        // Applies the decay rules to the written type, so an int[4] operand is seen as int* and a
        // function as a pointer to it.
        return valueType(model.typeOf(expression));
    }

    /**
     * Any other type is returned with its qualifiers removed. Arrays and functions are replaced
     * with pointer types.
     */
    private static CType valueType(CType type) {
        return switch (type) {
            case ArrayType array -> PointerType.to(array.element());
            case FunctionType function -> PointerType.to(function);
            default -> type.unqualified();
        };
    }

    /** Strips parentheses and resolves generic selections to their choice. */
    private Expression unparen(Expression expression) {
        // Loops so that nested wrappers such as ((_Generic(...))) are all removed, whatever order
        // they come in.
        Expression current = expression;
        while (true) {
            if (current instanceof ParenthesizedExpression parenthesized) {
                current = parenthesized.expression();
            } else if (current instanceof GenericSelection generic) {
                current = model.genericChoiceOf(generic);
            } else {
                return current;
            }
        }
    }

    /** Materializes a constant value. */
    private Val materialize(ConstantValue constant, Span span) {
        // Emits the instructions that build a folded constant. Each kind of constant is built with
        // its own instruction form.
        int result = function.temporary();
        switch (constant) {
            case IntegerValue integer -> {
                CType type = integer.type().unqualified();
                IrType irType = representation.registerType(type);
                // For 32-bit registers, the value is cut to its low 32 bits and sign-extended into
                // the long. For example, a longValue of 4294967295 becomes -1, which has the same
                // 32-bit pattern.
                long bits = irType == IrType.I32 ? (int) integer.longValue() : integer.longValue();
                fn.emit(new IrInstruction.Const(result, irType, bits, span));
                return new Val(result, type);
            }
            case FloatingValue floating -> {
                CType type = floating.type().unqualified();
                if (ScalarConversions.isSingle(type)) {
                    // A single-precision constant is narrowed with a Java float cast before it is
                    // emitted as f32. All other floating constants stay f64.
                    fn.emit(IrInstruction.Const.f32(result, (float) floating.value(), span));
                } else {
                    fn.emit(IrInstruction.Const.f64(result, floating.value(), span));
                }
                return new Val(result, type);
            }
            case NullPointerValue nullPointer -> {
                // A null pointer constant is always a 64-bit zero, whatever pointer type it
                // carries.
                fn.emit(IrInstruction.Const.i64(result, 0L, span));
                return new Val(result, nullPointer.type().unqualified());
            }
            case AddressValue address -> {
                Symbol symbol = address.symbol();
                // Each kind emits its own base address. GLOBAL and FUNCTION need the symbol;
                // STRING_CONSTANT uses the pool index instead.
                switch (address.kind()) {
                    case GLOBAL -> fn.emit(new IrInstruction.GlobalAddress(result,
                            module.globalIndex((VariableSymbol) requireSymbol(symbol)), span));
                    case STRING_CONSTANT -> fn.emit(new IrInstruction.StringAddress(result,
                            address.stringConstantIndex(), span));
                    case FUNCTION -> fn.emit(new IrInstruction.FunctionAddress(result,
                            module.functionAddressIndex((FunctionSymbol) requireSymbol(symbol), span),
                            span));
                }
                int located = result;
                // The constant's offset is added only when it is nonzero. For example, a constant
                // at byte offset 12 inside a global becomes GlobalAddress followed by an add of
                // 12.
                if (address.offset() != 0) {
                    located = offsetBy(result, address.offset(), span);
                }
                return new Val(located, address.type().unqualified());
            }
        }
    }

    /**
     * Throws if an address constant that must name a global or function has no symbol.
     */
    private static Symbol requireSymbol(@Nullable Symbol symbol) {
        if (symbol == null) {
            throw new IllegalStateException("Address constant without a symbol");
        }
        return symbol;
    }

    /** Lowers a named object or a function designator. */
    private Val identifier(IdentifierExpression identifier, Span span) {
        // A variable is read through its home, and fromPlace either loads it or yields its address
        // when it is an array or record. A function name becomes its code address, typed as a
        // pointer to the function.
        Symbol symbol = model.symbolOf(identifier).orElse(null);
        return switch (symbol) {
            case null -> throw new IllegalStateException("Unresolved identifier " + identifier.name());
            case VariableSymbol variable ->
                    fromPlace(placeOf(function.homeOf(variable), span), identifier, span);
            case FunctionSymbol callee ->
                    new Val(functionAddress(callee, span), PointerType.to(callee.type()));
            default -> throw new IllegalStateException("Identifier without a value: " + symbol);
        };
    }

    /**
     * Allocates a fresh temporary and fills it with the function's code address, as indexed by the
     * module.
     */
    private int functionAddress(FunctionSymbol callee, Span span) {
        int result = function.temporary();
        fn.emit(new IrInstruction.FunctionAddress(result, module.functionAddressIndex(callee, span), span));
        return result;
    }

    /** Applies the decay rules to a designated object's type. */
    private Val fromPlace(Place place, Expression expression, Span span) {
        // Uses the written type, not the converted one, to decide between loading and taking the
        // address. Arrays and functions decay to pointers; a record keeps its own type but is
        // still represented by its address.
        CType written = model.typeOf(expression).unqualified();
        if (written.isArray() || written.isRecord() || written.isFunction()) {
            return new Val(addressOf(place, span), valueType(written));
        }
        return new Val(load(place, span), written);
    }

    /** Resolves an lvalue expression to its storage. */
    private Place place(Expression expression) {
        // Maps each lvalue form to a Place. Nothing is loaded yet, but any address computation the
        // form needs is emitted now.
        Span span = expression.span();
        return switch (expression) {
            case IdentifierExpression identifier -> {
                Symbol symbol = model.symbolOf(identifier).orElse(null);
                if (symbol instanceof VariableSymbol variable) {
                    yield placeOf(function.homeOf(variable), span);
                }
                throw new IllegalStateException("Not an object: " + identifier.name());
            }
            case ParenthesizedExpression parenthesized -> place(parenthesized.expression());
            // For *p the pointer's value is the address, with offset 0.
            case UnaryExpression unary when unary.operator() == UnaryOperator.DEREFERENCE ->
                    new Place.InMemory(value(unary.operand()), 0, model.typeOf(unary).unqualified());
            case SubscriptExpression subscript ->
                    new Place.InMemory(elementAddress(subscript), 0, model.typeOf(subscript).unqualified());
            case MemberExpression member -> memberPlace(member);
            // A string literal's place is its pooled constant, addressed by the index the model
            // assigned to it.
            case StringLiteral literal -> {
                int address = function.temporary();
                fn.emit(new IrInstruction.StringAddress(address,
                        model.stringConstantIndexOf(literal), span));
                yield new Place.InMemory(address, 0, model.typeOf(literal).unqualified());
            }
            case CompoundLiteral literal -> new Place.InMemory(compoundLiteral(literal),
                    0, model.typeOf(literal).unqualified());
            case GenericSelection generic -> place(model.genericChoiceOf(generic));
            // Calls, assignments, conditionals and commas are lvalue-like only when they are
            // record-valued, as in f().field. aggregatePlace rejects every other type.
            case CallExpression call -> aggregatePlace(call);
            case AssignmentExpression assignment -> aggregatePlace(assignment);
            case ConditionalExpression conditional -> aggregatePlace(conditional);
            case CommaExpression comma -> aggregatePlace(comma);
            default -> throw new IllegalStateException("Not an lvalue: " + expression);
        };
    }

    /**
     * Names a record-valued expression that is not yet an address as a place:
     * lowers it with {@link #aggregate} and points at the result's storage.
     */
    private Place aggregatePlace(Expression expression) {
        // Rejects anything that is not a record, since only a record result has storage to point
        // at.
        CType type = model.typeOf(expression).unqualified();
        if (!type.isRecord()) {
            throw new IllegalStateException("Not an lvalue: " + expression);
        }
        return new Place.InMemory(aggregate(expression), 0, type);
    }

    /** Names an object's storage as a place. */
    private Place placeOf(Home home, Span span) {
        // Register-resident variables stay in their register. Frame and global homes emit a fresh
        // address instruction every time the variable is named.
        return switch (home) {
            case Home.InRegister register -> new Place.InRegister(register.register(), register.type());
            case Home.InFrame frame -> {
                int address = function.temporary();
                fn.emit(new IrInstruction.LocalAddress(address, frame.local(), span));
                yield new Place.InMemory(address, 0, frame.type());
            }
            case Home.InGlobal global -> {
                int address = function.temporary();
                fn.emit(new IrInstruction.GlobalAddress(address, global.global(), span));
                yield new Place.InMemory(address, 0, global.type());
            }
        };
    }

    /** Produces a place's address; rejects places with no memory address. */
    private int addressOf(Place place, Span span) {
        // Adds a nonzero offset to the base with offsetBy. Offset 0 reuses the base register as it
        // is.
        return switch (place) {
            case Place.InMemory memory -> memory.offset() == 0 ? memory.address()
                    : offsetBy(memory.address(), memory.offset(), span);
            case Place.InRegister register ->
                    throw new IllegalStateException("Address of a register-resident object");
        };
    }

    /** Reads a place's value into a register. */
    private int load(Place place, Span span) {
        // A register place returns the variable's own register, not a copy. A caller that loads
        // and then stores to the same place must copy first, as increment does.
        return switch (place) {
            case Place.InRegister register -> register.register();
            case Place.InMemory memory -> {
                CType type = memory.type();
                int result = function.temporary();
                // The memory type and the signed flag come from the representation, so narrow
                // integers are widened correctly when loaded.
                fn.emit(new IrInstruction.Load(result, representation.memoryType(type),
                        representation.loadsSigned(type), memory.address(), memory.offset(), span));
                yield result;
            }
        };
    }

    /** Writes a register value to a place. */
    private void store(Place place, int value, Span span) {
        // A register place is written with a Move into the variable's own register. A memory place
        // is written with a Store at its base address and offset.
        switch (place) {
            case Place.InRegister register -> fn.emit(new IrInstruction.Move(
                    register.register(), representation.registerType(register.type()), value, span));
            case Place.InMemory memory -> fn.emit(new IrInstruction.Store(
                    representation.memoryType(memory.type()), memory.address(), value, memory.offset(), span));
        }
    }

    /** Computes the address of an array subscript. */
    private int elementAddress(SubscriptExpression subscript) {
        // C allows both a[i] and i[a], so whichever operand converts to a pointer is the base. For
        // 2[p], p is the pointer and 2 is the index. The pointer is evaluated first whatever the
        // source order.
        boolean arrayIsPointer = model.convertedType(subscript.array()).unqualified().isPointer();
        Expression pointerExpression = arrayIsPointer ? subscript.array() : subscript.index();
        Expression indexExpression = arrayIsPointer ? subscript.index() : subscript.array();
        int pointer = value(pointerExpression);
        int index = value(indexExpression);
        CType indexType = model.convertedType(indexExpression);
        // The element size comes from the subscript's own type, which is the element type. For
        // example, an int with a 4-byte size scales the index by 4.
        long elementSize = representation.sizeOf(model.typeOf(subscript));
        return pointerOffset(pointer, index, indexType, elementSize, 1, subscript.span());
    }

    /** Names a member access as a place. */
    private Place memberPlace(MemberExpression member) {
        // Computes the place of a member access from the model's member path. The path gives the
        // member's byte offset within the record.
        MemberPath path = model.memberOf(member);
        CType type = model.typeOf(member).unqualified();
        // toIntExact throws if the member offset does not fit in an int.
        int offset = Math.toIntExact(path.offset());
        if (member.operator() == MemberAccessOperator.ARROW) {
            // For p->m, the pointer's value is the base and the member offset goes straight into
            // the place.
            return new Place.InMemory(value(member.object()), offset, type);
        }
        Place object = place(member.object());
        if (object instanceof Place.InMemory memory) {
            // For s.m, the member offset is added to the object's existing offset without emitting
            // an add. For example, s.a.b with member offsets 8 and 4 gives one place at offset 12
            // from s's base.
            return new Place.InMemory(memory.address(), memory.offset() + offset, type);
        }
        throw new IllegalStateException("Member access on a register-resident object");
    }

    /** Returns the address of a compound literal's object, initializing it when automatic. */
    private int compoundLiteral(CompoundLiteral literal) {
        // Returns the address of a compound literal's object. The literal's symbol decides whether
        // it has static or automatic storage.
        Span span = literal.span();
        Symbol symbol = model.symbolOf(literal).orElse(null);
        // A literal with static storage lives in a global, which is not initialized here.
        if (symbol instanceof VariableSymbol variable && variable.hasStaticStorage()) {
            int address = function.temporary();
            fn.emit(new IrInstruction.GlobalAddress(address, module.globalIndex(variable), span));
            return address;
        }
        Initialization initialization = model.initializationOf(literal)
                .orElseThrow(() -> new IllegalStateException("Compound literal without initializer"));
        Integer local = literalLocals.get(literal);
        if (local == null) {
            CType type = initialization.type();
            // The local gets at least one byte, so a zero-size initialization still has an
            // address. It is scoped to the block that encloses the literal.
            local = fn.addLocal("<literal>", type.spelling(), Math.max(1, initialization.size()),
                    representation.alignmentOf(type), span, function.blockScope(span));
            literalLocals.put(literal, local);
        }
        int address = function.temporary();
        fn.emit(new IrInstruction.LocalAddress(address, local, span));
        // Initialization runs on every evaluation, so the object gets fresh values each time, even
        // though the local itself is reused.
        initializeMemory(address, initialization, span);
        return address;
    }

    /** Materializes an initialization's stores into memory at an address. */
    void initializeMemory(int address, Initialization initialization, Span span) {
        // When zero filling is needed, the whole object is cleared first and the explicit writes
        // are then laid over it. The zero register is created before any mark, so it survives the
        // per-write releases and string writes can reuse it.
        int size = Math.toIntExact(initialization.size());
        int zero = -1;
        if (initialization.zeroFilled() && size > 0) {
            zero = function.temporary();
            fn.emit(IrInstruction.Const.i32(zero, 0, span));
            fn.emit(new IrInstruction.MemoryFill(address, zero, size, span));
        }
        for (InitialWrite write : initialization.writes()) {
            // Temporaries created for one write are freed once that write is done, so long
            // initializer lists do not use up registers.
            int mark = function.temporaryMark();
            initialWrite(address, initialization, write, zero, span);
            function.releaseTemporaries(mark);
        }
    }

    private void initialWrite(int address, Initialization initialization, InitialWrite write,
            int zeroIn, Span span) {
        // zero starts from the caller's register, or -1 when none exists yet, and is created here
        // only when needed.
        int zero = zeroIn;
        int offset = Math.toIntExact(write.offset());
        CType type = write.type().unqualified();
        switch (write.value()) {
            case InitialValue.StringValue string -> {
                int unit = StaticData.unitSize(string.literal().prefix());
                // Bytes copied equal the units copied times the unit size. For example, 3 units of
                // 2 bytes copy 6 bytes.
                int bytes = Math.toIntExact(string.copiedUnits() * unit);
                int target = offset == 0 ? address : offsetBy(address, offset, span);
                // Without a whole-object zero fill, the target range is zeroed first whenever the
                // string is shorter than the field, so the bytes past the copied units read as
                // zero.
                if (!initialization.zeroFilled() && bytes < write.size()) {
                    if (zero == -1) {
                        zero = function.temporary();
                        fn.emit(IrInstruction.Const.i32(zero, 0, span));
                    }
                    fn.emit(new IrInstruction.MemoryFill(target, zero,
                            Math.toIntExact(write.size()), span));
                }
                if (bytes > 0) {
                    int source = function.temporary();
                    int index = model.stringConstants().indexOf(string.literal());
                    // The literal must already be in the model's string pool; an index of -1
                    // throws.
                    if (index < 0) {
                        throw new IllegalStateException("String initializer not in the pool");
                    }
                    fn.emit(new IrInstruction.StringAddress(source, index, span));
                    fn.emit(new IrInstruction.MemoryCopy(target, source, bytes, span));
                }
            }
            case InitialValue.ExpressionValue expression -> {
                Span at = expression.expression().span();
                if (type.isRecord()) {
                    // A record member is copied byte for byte from the source's storage, using the
                    // write's size.
                    int source = aggregate(expression.expression());
                    int target = offset == 0 ? address : offsetBy(address, offset, at);
                    fn.emit(new IrInstruction.MemoryCopy(target, source,
                            Math.toIntExact(write.size()), at));
                } else {
                    int result = value(expression.expression());
                    // A scalar member is stored with its offset carried in the Store instruction
                    // itself, so no address add is needed.
                    fn.emit(new IrInstruction.Store(representation.memoryType(type),
                            address, result, offset, at));
                }
            }
        }
    }

    /**
     * Lowers a unary operator. The result type comes from valueTypeOf, except for LOGICAL_NOT,
     * which is always int.
     */
    private Val unary(UnaryExpression unary) {
        Span span = unary.span();
        Expression operand = unary.operand();
        return switch (unary.operator()) {
            case ADDRESS_OF -> new Val(address(operand), valueTypeOf(unary));
            case DEREFERENCE -> {
                int pointer = value(operand);
                CType pointee = model.typeOf(unary).unqualified();
                // A void pointee yields the -1 sentinel without loading. Otherwise fromPlace loads
                // scalars and yields an address for array or record pointees.
                yield pointee.isVoid() ? new Val(-1, VoidType.VOID)
                        : fromPlace(new Place.InMemory(pointer, 0, pointee), unary, span);
            }
            // Unary plus adds nothing beyond the conversion value already applies to the operand.
            case PLUS -> new Val(value(operand), valueTypeOf(unary));
            case MINUS -> {
                CType type = valueTypeOf(unary);
                int register = value(operand);
                yield new Val(negate(register, type, span), type);
            }
            case BITWISE_NOT -> {
                CType type = valueTypeOf(unary);
                int register = value(operand);
                int result = function.temporary();
                fn.emit(new IrInstruction.Unary(result, IrUnaryOp.NOT,
                        representation.registerType(type), register, span));
                // NOT works at the full register width, so wrap then cuts the result back to the
                // type's own width and signedness.
                yield new Val(conversions.wrap(result, representation.shape(type), span), type);
            }
            case LOGICAL_NOT -> {
                int register = value(operand);
                CType type = model.convertedType(operand).unqualified();
                // The zero test uses the operand's converted type, so pointers and floating values
                // are compared with a zero of their own register type.
                yield new Val(isZero(register, type, span), IntegerType.INT);
            }
        };
    }

    /** Two's-complement negation; unsigned negation is modular, not undefined. */
    private int negate(int register, CType type, Span span) {
        // Floating and signed values use NEG at register width; unsigned values use a 64-bit
        // subtraction instead.
        IrType irType = representation.registerType(type);
        if (type.isFloating()) {
            int result = function.temporary();
            fn.emit(new IrInstruction.Unary(result, IrUnaryOp.NEG, irType, register, span));
            return result;
        }
        Representation.IntegerShape shape = representation.shape(type);
        if (!shape.signed()) {
            // Unsigned negation is computed as 0 minus x at 64 bits. For unsigned int 1, 0 - 1 is
            // all ones in 64 bits, and narrow keeps the low 32 bits, giving 4294967295.
            int zero = function.temporary();
            fn.emit(IrInstruction.Const.i64(zero, 0L, span));
            int wide = conversions.widenToI64(register, shape, span);
            int difference = function.temporary();
            fn.emit(new IrInstruction.Binary(difference, IrBinaryOp.SUB_U, IrType.I64, zero, wide, span));
            return narrow(difference, shape, span);
        }
        // Signed NEG is followed by wrap to the type's width and signedness.
        int result = function.temporary();
        fn.emit(new IrInstruction.Unary(result, IrUnaryOp.NEG, irType, register, span));
        return conversions.wrap(result, shape, span);
    }

    /** Narrows a 64-bit value to the shape's register width and wraps it to the type. */
    private int narrow(int wide, Representation.IntegerShape shape, Span span) {
        // A 32-bit shape needs an explicit truncation before wrapping; a 64-bit value is only
        // wrapped.
        if (shape.registerBits() == 32) {
            int result = function.temporary();
            fn.emit(new IrInstruction.Convert(result, IrConversion.TRUNC_I32, wide, span));
            return conversions.wrap(result, shape, span);
        }
        return conversions.wrap(wide, shape, span);
    }

    /** Whether a scalar equals zero (for {@code !}). */
    private int isZero(int register, CType type, Span span) {
        // Returns 1 when the value equals zero, comparing at the value's own register type.
        IrType irType = representation.registerType(type);
        int zero = function.temporary();
        fn.emit(new IrInstruction.Const(zero, irType, 0L, span));
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result, IrBinaryOp.EQ, irType, register, zero, span));
        return result;
    }

    private Val increment(Expression operand, IncrementOperator operator, boolean prefix, Span span) {
        // The place is resolved once, so side effects in the operand's address happen only once.
        Place place = place(operand);
        CType type = model.typeOf(operand).unqualified();
        int old = load(place, span);
        // For a register place, load returns the variable's own register, and the later Move would
        // overwrite it. Without this copy, x++ would return the updated value.
        if (place instanceof Place.InRegister) {
            // Copy the old value: the store overwrites the variable's register.
            int copy = function.temporary();
            fn.emit(new IrInstruction.Move(copy, representation.registerType(
                    ((Place.InRegister) place).type()), old, span));
            old = copy;
        }
        int sign = operator == IncrementOperator.INCREMENT ? 1 : -1;
        int updated;
        if (type instanceof PointerType pointer) {
            // A pointer moves by sign times the pointee size in bytes. For example, ++ on an int*
            // with 4-byte ints adds 4.
            updated = offsetBy(old, sign * representation.sizeOf(pointer.pointee()), span);
        } else if (type.isFloating()) {
            IrType irType = representation.registerType(type);
            int one = function.temporary();
            if (irType == IrType.F32) {
                fn.emit(IrInstruction.Const.f32(one, 1.0f, span));
            } else {
                fn.emit(IrInstruction.Const.f64(one, 1.0, span));
            }
            updated = function.temporary();
            fn.emit(new IrInstruction.Binary(updated, sign > 0 ? IrBinaryOp.ADD : IrBinaryOp.SUB,
                    irType, old, one, span));
        } else {
            // Integers are promoted, for example char to int, then incremented and converted back
            // to the operand's type. The arithmetic therefore runs at the promoted width.
            CType promoted = representation.layout().promote(type);
            int operandValue = conversions.convert(old, type, promoted, span);
            int one = function.temporary();
            fn.emit(new IrInstruction.Const(one, representation.registerType(promoted), 1L, span));
            int sum = arithmetic(sign > 0 ? BinaryOperator.ADD : BinaryOperator.SUBTRACT,
                    promoted, operandValue, one, span);
            updated = conversions.convert(sum, promoted, type, span);
        }
        store(place, updated, span);
        // Prefix returns the new value and postfix returns the old one; the store has already been
        // emitted either way.
        return new Val(prefix ? updated : old, type);
    }

    /**
     * Lowers a binary operator, dispatching on the operator. Logical operators get their own
     * control flow in logical.
     */
    private Val binary(BinaryExpression binary) {
        Span span = binary.span();
        BinaryOperator operator = binary.operator();
        CType resultType = valueTypeOf(binary);
        return switch (operator) {
            case LOGICAL_AND, LOGICAL_OR -> logical(binary);
            case EQUAL, NOT_EQUAL, LESS, GREATER, LESS_EQUAL, GREATER_EQUAL -> {
                int left = value(binary.left());
                int right = value(binary.right());
                // Both operands have already been converted to a common type, so the left
                // operand's converted type decides signedness and register type.
                CType operandType = model.convertedType(binary.left()).unqualified();
                yield new Val(compare(operator, operandType, left, right, span), IntegerType.INT);
            }
            case ADD, SUBTRACT -> {
                CType leftType = model.convertedType(binary.left()).unqualified();
                CType rightType = model.convertedType(binary.right()).unqualified();
                boolean leftPointer = leftType.isPointer();
                boolean rightPointer = rightType.isPointer();
                // Two pointers can only be subtracted. The result counts elements, not bytes.
                if (leftPointer && rightPointer) {
                    yield pointerDifference(binary, (PointerType) leftType, span);
                } else if (!leftPointer && !rightPointer) {
                    int left = value(binary.left());
                    int right = value(binary.right());
                    yield new Val(arithmetic(operator, leftType, left, right, span), resultType);
                } else {
                    Expression pointerExpression = leftPointer ? binary.left() : binary.right();
                    Expression indexExpression = leftPointer ? binary.right() : binary.left();
                    // Pointer plus integer works in either order, as in p + i or i + p.
                    // Subtraction sets sign to -1 so the scaled index is subtracted.
                    PointerType pointerType = (PointerType) (leftPointer ? leftType : rightType);
                    int pointer = value(pointerExpression);
                    int index = value(indexExpression);
                    long elementSize = representation.sizeOf(pointerType.pointee());
                    int sign = operator == BinaryOperator.ADD ? 1 : -1;
                    yield new Val(pointerOffset(pointer, index, model.convertedType(indexExpression),
                            elementSize, sign, span), resultType);
                }
            }
            default -> {
                // The shift count keeps its own value by the integer promotions;
                // every other operand joins the usual arithmetic conversions.
                if (operator == BinaryOperator.SHIFT_LEFT || operator == BinaryOperator.SHIFT_RIGHT) {
                    CType leftType = model.convertedType(binary.left()).unqualified();
                    int left = value(binary.left());
                    int count = shiftCount(binary.right(), leftType, span);
                    yield new Val(arithmetic(operator, leftType, left, count, span), resultType);
                }
                // Every other operator uses the left operand's converted type, which is the common
                // type of the usual arithmetic conversions.
                CType common = model.convertedType(binary.left()).unqualified();
                int left = value(binary.left());
                int right = value(binary.right());
                yield new Val(arithmetic(operator, common, left, right, span), resultType);
            }
        };
    }

    /** A shift count at the width of its promoted left operand. */
    private int shiftCount(Expression countExpression, CType shiftedType, Span span) {
        // Returns the count unchanged when its register width already matches. Otherwise it is
        // sign-extended to 64 bits or truncated to 32. For example, int x << (long long)n
        // truncates the count to 32 bits.
        int count = value(countExpression);
        IrType countType = representation.registerType(model.convertedType(countExpression));
        IrType wanted = representation.registerType(shiftedType);
        if (countType == wanted) {
            return count;
        }
        int result = function.temporary();
        fn.emit(new IrInstruction.Convert(result,
                wanted == IrType.I64 ? IrConversion.SEXT_I32 : IrConversion.TRUNC_I32, count, span));
        return result;
    }

    private Val pointerDifference(BinaryExpression binary, PointerType pointerType, Span span) {
        int left = value(binary.left());
        int right = value(binary.right());
        int difference = function.temporary();
        // The byte difference is taken with an unsigned 64-bit subtraction, then divided by the
        // element size with signed division. For int* with 4-byte ints, (p + 3) - p is 12 bytes,
        // which gives 3.
        fn.emit(new IrInstruction.Binary(difference, IrBinaryOp.SUB_U, IrType.I64, left, right, span));
        long elementSize = representation.sizeOf(pointerType.pointee());
        // With 1-byte elements the byte difference is already the element count, so no division is
        // emitted.
        if (elementSize == 1) {
            return new Val(difference, representation.layout().pointerDifferenceType());
        }
        int size = function.temporary();
        fn.emit(IrInstruction.Const.i64(size, elementSize, span));
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result, IrBinaryOp.DIV_S, IrType.I64, difference, size, span));
        return new Val(result, representation.layout().pointerDifferenceType());
    }

    /** Offsets a pointer by an index, scaled by the element size. */
    private int pointerOffset(int pointer, int index, CType indexType,
            long elementSize, int sign, Span span) {
        // The index is widened to 64 bits according to its signedness, scaled unless the size is
        // 1, then added or subtracted. For example, p + 5 on an int* with 4-byte ints adds 20.
        // Unsigned indexes use the _U forms throughout.
        Representation.IntegerShape shape = representation.shape(indexType);
        boolean unsigned = !shape.signed();
        int wide = conversions.widenToI64(index, shape, span);
        int scaled = wide;
        if (elementSize != 1) {
            int size = function.temporary();
            fn.emit(IrInstruction.Const.i64(size, elementSize, span));
            scaled = function.temporary();
            fn.emit(new IrInstruction.Binary(scaled, unsigned ? IrBinaryOp.MUL_U : IrBinaryOp.MUL,
                    IrType.I64, wide, size, span));
        }
        int result = function.temporary();
        IrBinaryOp op = sign > 0
                ? (unsigned ? IrBinaryOp.ADD_U : IrBinaryOp.ADD)
                : (unsigned ? IrBinaryOp.SUB_U : IrBinaryOp.SUB);
        fn.emit(new IrInstruction.Binary(result, op, IrType.I64, pointer, scaled, span));
        return result;
    }

    /** Offsets an address by a constant byte offset. */
    private int offsetBy(int address, long offset, Span span) {
        // The constant is the offset's absolute value and the sign picks ADD or SUB. A -8 offset
        // emits SUB of 8.
        int constant = function.temporary();
        fn.emit(IrInstruction.Const.i64(constant, Math.abs(offset), span));
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result, offset < 0 ? IrBinaryOp.SUB : IrBinaryOp.ADD,
                IrType.I64, address, constant, span));
        return result;
    }

    /** An arithmetic, shift, or bitwise operation at a common type. */
    private int arithmetic(BinaryOperator operator, CType type, int left, int right, Span span) {
        // Floating types accept only the four basic operators; any other operator throws. Integer
        // division, remainder and right shift choose their signed or unsigned form from the type.
        IrType irType = representation.registerType(type);
        if (type.isFloating()) {
            IrBinaryOp op = switch (operator) {
                case ADD -> IrBinaryOp.ADD;
                case SUBTRACT -> IrBinaryOp.SUB;
                case MULTIPLY -> IrBinaryOp.MUL;
                case DIVIDE -> IrBinaryOp.DIV;
                default -> throw new IllegalStateException(operator + " on a floating type");
            };
            int result = function.temporary();
            fn.emit(new IrInstruction.Binary(result, op, irType, left, right, span));
            return result;
        }
        Representation.IntegerShape shape = representation.shape(type);
        IrBinaryOp op = switch (operator) {
            case ADD -> IrBinaryOp.ADD;
            case SUBTRACT -> IrBinaryOp.SUB;
            case SHIFT_LEFT -> IrBinaryOp.SHL;
            case SHIFT_RIGHT -> shape.signed() ? IrBinaryOp.SHR_S : IrBinaryOp.SHR_U;
            case MULTIPLY -> IrBinaryOp.MUL;
            case DIVIDE -> shape.signed() ? IrBinaryOp.DIV_S : IrBinaryOp.DIV_U;
            case REMAINDER -> shape.signed() ? IrBinaryOp.REM_S : IrBinaryOp.REM_U;
            case BITWISE_AND -> IrBinaryOp.AND;
            case BITWISE_OR -> IrBinaryOp.OR;
            case BITWISE_XOR -> IrBinaryOp.XOR;
            default -> throw new IllegalStateException(operator + " is not arithmetic");
        };
        // Unsigned C arithmetic wraps; compute at 64 bits and narrow to the
        // type's width.
        if (!shape.signed()) {
            IrBinaryOp wrapping = switch (op) {
                case ADD -> IrBinaryOp.ADD_U;
                case SUB -> IrBinaryOp.SUB_U;
                case MUL -> IrBinaryOp.MUL_U;
                default -> null;
            };
            if (wrapping != null) {
                int wideLeft = conversions.widenToI64(left, shape, span);
                int wideRight = conversions.widenToI64(right, shape, span);
                int wide = function.temporary();
                fn.emit(new IrInstruction.Binary(wide, wrapping, IrType.I64, wideLeft, wideRight, span));
                return narrow(wide, shape, span);
            }
        }
        // Signed and remaining operations run at register width and are then wrapped to the type's
        // width.
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result, op, irType, left, right, span));
        return conversions.wrap(result, shape, span);
    }

    private int compare(BinaryOperator operator, CType type, int left, int right, Span span) {
        IrType irType = representation.registerType(type);
        // Signed ordering applies only to signed integer types. Pointers and unsigned integers use
        // the unsigned comparisons, and floating values use LT and LE.
        boolean signed = type.isInteger() && representation.shape(type).signed();
        boolean floating = type.isFloating();
        int result = function.temporary();
        int lhs = left;
        int rhs = right;
        IrBinaryOp op;
        switch (operator) {
            case LESS -> op = floating ? IrBinaryOp.LT : (signed ? IrBinaryOp.LT_S : IrBinaryOp.LT_U);
            case GREATER -> {
                op = floating ? IrBinaryOp.LT : (signed ? IrBinaryOp.LT_S : IrBinaryOp.LT_U);
                // Greater-than reuses less-than with its operands swapped, so a > b is emitted as
                // b < a. Greater-or-equal likewise reuses LE.
                lhs = right;
                rhs = left;
            }
            case LESS_EQUAL -> op = floating ? IrBinaryOp.LE : (signed ? IrBinaryOp.LE_S : IrBinaryOp.LE_U);
            case GREATER_EQUAL -> {
                op = floating ? IrBinaryOp.LE : (signed ? IrBinaryOp.LE_S : IrBinaryOp.LE_U);
                lhs = right;
                rhs = left;
            }
            // Equality uses EQ and NE whatever the operand type.
            case EQUAL -> op = IrBinaryOp.EQ;
            case NOT_EQUAL -> op = IrBinaryOp.NE;
            default -> throw new IllegalStateException(operator + " is not a comparison");
        }
        fn.emit(new IrInstruction.Binary(result, op, irType, lhs, rhs, span));
        return result;
    }

    private Val logical(BinaryExpression binary) {
        Span span = binary.span();
        boolean isAnd = binary.operator() == BinaryOperator.LOGICAL_AND;
        // One result register is written in both the right block and the short block, and join
        // reads it. The blocks are created before the left operand is lowered.
        int result = function.temporary();
        int rightBlock = fn.newBlock();
        int shortBlock = fn.newBlock();
        int join = fn.newBlock();
        // condition may open blocks of its own, so the branch below terminates whichever block is
        // current after the left operand has been lowered.
        int left = condition(binary.left());
        // && evaluates its right operand only when the left is true; || only
        // when the left is false.
        fn.terminate(isAnd
                ? new IrTerminator.Branch(left, rightBlock, shortBlock, span)
                : new IrTerminator.Branch(left, shortBlock, rightBlock, span));
        fn.switchTo(rightBlock);
        int right = value(binary.right());
        // The right operand is normalized to 0 or 1, so a right value of 5 still yields 1.
        int truth = nonZero(right, model.convertedType(binary.right()).unqualified(), span);
        fn.emit(new IrInstruction.Move(result, IrType.I32, truth, span));
        fn.terminate(new IrTerminator.Jump(join, span));
        fn.switchTo(shortBlock);
        // The short path gives 0 for && and 1 for ||. No right-side effects happen on this path.
        fn.emit(IrInstruction.Const.i32(result, isAnd ? 0 : 1, span));
        fn.terminate(new IrTerminator.Jump(join, span));
        fn.switchTo(join);
        return new Val(result, IntegerType.INT);
    }

    /**
     * Returns 1 when the value differs from zero, comparing at the value's own register type.
     */
    private int nonZero(int register, CType type, Span span) {
        IrType irType = representation.registerType(type);
        int zero = function.temporary();
        fn.emit(new IrInstruction.Const(zero, irType, 0L, span));
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result, IrBinaryOp.NE, irType, register, zero, span));
        return result;
    }

    /**
     * Lowers simple and compound assignment. The target's written type decides whether a record
     * copy or a scalar store is emitted.
     */
    private Val assignment(AssignmentExpression assignment) {
        Span span = assignment.span();
        CType targetType = model.typeOf(assignment.target()).unqualified();
        BinaryOperator operator = assignment.operator().binaryOperator().orElse(null);
        if (operator == null) {
            if (targetType.isRecord()) {
                // The source value is lowered before the target's place, and the record is copied
                // byte for byte at the target type's size. The destination address serves as the
                // expression's result.
                int source = aggregate(assignment.value());
                Place target = place(assignment.target());
                // Copy the record into the target's storage.
                int destination = addressOf(target, span);
                fn.emit(new IrInstruction.MemoryCopy(destination, source,
                        Math.toIntExact(representation.sizeOf(targetType)), span));
                return new Val(destination, targetType);
            }
            // The right side is evaluated before the target's place. The stored register is also
            // the expression's value.
            int value = value(assignment.value());
            Place target = place(assignment.target());
            store(target, value, span);
            return new Val(value, targetType);
        }
        // Compound assignment evaluates the target's address and its value once.
        Place target = place(assignment.target());
        int old = load(target, span);
        int updated;
        // p += n and p -= n reuse pointer arithmetic, scaling by the pointee size.
        if (targetType instanceof PointerType pointer) {
            int index = value(assignment.value());
            updated = pointerOffset(old, index, model.convertedType(assignment.value()),
                    representation.sizeOf(pointer.pointee()),
                    operator == BinaryOperator.ADD ? 1 : -1, span);
        } else if (operator == BinaryOperator.SHIFT_LEFT || operator == BinaryOperator.SHIFT_RIGHT) {
            // A shift promotes the target first and resizes the count to the promoted width. The
            // result is then converted back to the target type.
            CType promoted = representation.layout().promote(targetType);
            int operand = conversions.convert(old, targetType, promoted, span);
            int count = shiftCount(assignment.value(), promoted, span);
            int shifted = arithmetic(operator, promoted, operand, count, span);
            updated = conversions.convert(shifted, promoted, targetType, span);
        } else {
            // The common type is read from the right operand's converted type. The old value is
            // converted to it before the right side is evaluated, the operation runs at that type,
            // and the result goes back to the target type.
            CType common = model.convertedType(assignment.value()).unqualified();
            int operand = conversions.convert(old, targetType, common, span);
            int value = value(assignment.value());
            int computed = arithmetic(operator, common, operand, value, span);
            updated = conversions.convert(computed, common, targetType, span);
        }
        store(target, updated, span);
        return new Val(updated, targetType);
    }

    /**
     * A cast to void evaluates its operand and returns the -1 sentinel.
     */
    private Val cast(CastExpression cast) {
        CType target = model.typeOf(cast).unqualified();
        if (target.isVoid()) {
            discard(cast.operand());
            return new Val(-1, VoidType.VOID);
        }
        // value applies the conversion the model records for the operand; the register is then
        // labeled with the cast's type.
        return new Val(value(cast.operand()), target);
    }

    /**
     * Lowers a conditional operator into then, else and join blocks that meet at one result
     * register.
     */
    private Val conditional(ConditionalExpression conditional) {
        Span span = conditional.span();
        CType type = model.typeOf(conditional).unqualified();
        int thenBlock = fn.newBlock();
        int elseBlock = fn.newBlock();
        int join = fn.newBlock();
        // Both branches move into one shared result register. Records share their storage address
        // as I64, and a void conditional gets no register.
        int result = type.isVoid() ? -1 : function.temporary();
        IrType irType = type.isRecord() ? IrType.I64
                : type.isVoid() ? null : representation.registerType(type);
        int condition = condition(conditional.condition());
        fn.terminate(new IrTerminator.Branch(condition, thenBlock, elseBlock, span));
        fn.switchTo(thenBlock);
        branch(conditional.thenExpression(), type, result, irType, span);
        fn.terminate(new IrTerminator.Jump(join, span));
        fn.switchTo(elseBlock);
        branch(conditional.elseExpression(), type, result, irType, span);
        fn.terminate(new IrTerminator.Jump(join, span));
        fn.switchTo(join);
        return new Val(result, type);
    }

    /**
     * irType is null only for void, which returns above, so the check only catches an inconsistent
     * call.
     */
    private void branch(Expression expression, CType type, int result, @Nullable IrType irType, Span span) {
        if (type.isVoid()) {
            discard(expression);
            return;
        }
        if (irType == null) {
            throw new IllegalStateException("Conditional branch without a register type");
        }
        int value = type.isRecord() ? aggregate(expression) : value(expression);
        fn.emit(new IrInstruction.Move(result, irType, value, span));
    }

    /**
     * Arguments are evaluated left to right after the callee. Record results use a caller-owned
     * slot whose address goes first in the argument list.
     */
    private Val call(CallExpression call) {
        Span span = call.span();
        // A call names its function directly or goes through a function pointer.
        Expression callee = unparen(call.callee());
        FunctionSymbol direct = callee instanceof IdentifierExpression identifier
                && model.symbolOf(identifier).orElse(null) instanceof FunctionSymbol named ? named : null;
        // A function's name is only checked against the intrinsic names when the module does not
        // define a body for it. A defined __telretra_trap is called like any other function.
        if (direct != null && !module.isDefined(direct) && intrinsic(direct, call)) {
            return new Val(-1, VoidType.VOID);
        }
        FunctionType type;
        int calleeRegister = -1;
        // A direct call takes its signature from the symbol. Otherwise the callee must convert to
        // a pointer to a function, and that pointer is evaluated before any argument.
        if (direct != null) {
            type = direct.type();
        } else if (model.convertedType(call.callee()).unqualified()
                instanceof PointerType pointer && pointer.pointee() instanceof FunctionType functionType) {
            type = functionType;
            calleeRegister = value(call.callee());
        } else {
            throw new IllegalStateException("Call through " + model.convertedType(call.callee()).unqualified());
        }
        CType returnType = type.returnType().unqualified();
        List<Integer> arguments = new ArrayList<>();
        int resultAddress = -1;
        // The record result slot is a frame local. The call gets its address as a leading argument
        // and the expression later returns that same address.
        if (returnType.isRecord()) {
            int local = function.addTemporaryLocal("result", returnType,
                    representation.sizeOf(returnType), representation.alignmentOf(returnType));
            resultAddress = function.temporary();
            fn.emit(new IrInstruction.LocalAddress(resultAddress, local, span));
            arguments.add(resultAddress);
        }
        List<FunctionType.Parameter> parameters = type.parameters();
        List<Integer> variadicValues = new ArrayList<>();
        List<CType> variadicTypes = new ArrayList<>();
        for (int index = 0; index < call.arguments().size(); index++) {
            Expression argument = call.arguments().get(index);
            // Arguments beyond the named parameters become variadic values; named ones match their
            // parameter by position.
            if (index < parameters.size()) {
                CType parameterType = parameters.get(index).type().unqualified();
                if (parameterType.isRecord()) {
                    // By value: pass the address of a copy made by the caller.
                    int source = aggregate(argument);
                    int copy = function.addTemporaryLocal("arg", parameterType,
                            representation.sizeOf(parameterType), representation.alignmentOf(parameterType));
                    int copyAddress = function.temporary();
                    fn.emit(new IrInstruction.LocalAddress(copyAddress, copy, argument.span()));
                    fn.emit(new IrInstruction.MemoryCopy(copyAddress, source,
                            Math.toIntExact(representation.sizeOf(parameterType)), argument.span()));
                    arguments.add(copyAddress);
                } else {
                    arguments.add(value(argument));
                }
            } else {
                // Arguments past the named parameters are collected for the
                // variadic spill area.
                variadicValues.add(value(argument));
                variadicTypes.add(model.convertedType(argument).unqualified());
            }
        }
        // The spill runs for variadic callees only, and appends its count and area address after
        // the named arguments.
        if (type.isVariadic()) {
            spillVariadicArguments(variadicValues, variadicTypes, arguments, span);
        }
        int destination = -1;
        IrType resultType = null;
        // Void and record returns have no destination register and leave resultType null.
        if (!returnType.isVoid() && !returnType.isRecord()) {
            destination = function.temporary();
            resultType = representation.registerType(returnType);
        }
        // A defined function gets a direct Call, and a declared-only direct function becomes a
        // Syscall by index. A call through a pointer becomes an IndirectCall.
        if (direct != null && module.isDefined(direct)) {
            fn.emit(new IrInstruction.Call(destination, resultType,
                    module.functionIndex(direct), arguments, span));
        } else if (direct != null) {
            fn.emit(new IrInstruction.Syscall(destination, resultType,
                    module.syscallIndex(direct), arguments, span));
        } else {
            fn.emit(new IrInstruction.IndirectCall(destination, resultType,
                    calleeRegister, arguments, span));
        }
        // After a noreturn call the block ends in Unreachable, and a fresh block is opened so that
        // any later instructions still have a block to go into.
        if (direct != null && direct.isNoreturn()) {
            fn.terminate(new IrTerminator.Unreachable(span));
            fn.switchTo(fn.newBlock());
        }
        return returnType.isRecord() ? new Val(resultAddress, returnType)
                : new Val(destination, returnType);
    }

    /**
     * Recognizes {@code __telretra_trap} and {@code __telretra_unreachable} and
     * lowers them to their terminators. Returns whether it handled the call.
     */
    private boolean intrinsic(FunctionSymbol callee, CallExpression call) {
        // Handles a trap or unreachable call by name. Returns false for any other name, so the
        // call is lowered normally.
        Span span = call.span();
        if (callee.name().equals("__telretra_trap")) {
            int reason = 0;
            Object constant;
            // A constant integer first argument becomes the trap reason, with negative values
            // clamped to 0. In that case no argument is evaluated.
            if (!call.arguments().isEmpty()
                    && (constant = model.constantValue(call.arguments().getFirst()).orElse(null))
                    instanceof IntegerValue value) {
                reason = Math.max(0, (int) value.longValue());
            } else {
                // Without a constant reason, every argument is evaluated for effects and the
                // reason stays 0.
                for (Expression argument : call.arguments()) {
                    discard(argument);
                }
            }
            fn.terminate(new IrTerminator.Trap(reason, span));
            fn.switchTo(fn.newBlock());
            return true;
        }
        if (callee.name().equals("__telretra_unreachable")) {
            for (Expression argument : call.arguments()) {
                discard(argument);
            }
            fn.terminate(new IrTerminator.Unreachable(span));
            fn.switchTo(fn.newBlock());
            return true;
        }
        return false;
    }

    /** Spills variadic arguments into a frame area and appends the count and area address. */
    private void spillVariadicArguments(List<Integer> values, List<CType> types,
            List<Integer> arguments, Span span) {
        // Each extra argument gets an 8-byte slot. For example, three arguments use a 24-byte
        // local with slots at 0, 8 and 16. With no extras, no local is made and the base is the
        // constant 0.
        int count = values.size();
        int base = function.temporary();
        if (count == 0) {
            fn.emit(IrInstruction.Const.i64(base, 0L, span));
        } else {
            int local = function.addTemporaryLocal("va",
                    ArrayType.of(IntegerType.LONG_LONG, count), 8L * count, 8);
            fn.emit(new IrInstruction.LocalAddress(base, local, span));
            for (int slot = 0; slot < count; slot++) {
                // Each slot's temporaries are freed after its store, while base stays live because
                // it was allocated before the mark.
                int mark = function.temporaryMark();
                CType type = types.get(slot);
                int value = values.get(slot);
                if (type.isFloating()) {
                    fn.emit(new IrInstruction.Store(IrMemoryType.F64, base, value, 8 * slot, span));
                } else if (type.isInteger()) {
                    Representation.IntegerShape shape = representation.shape(type);
                    // Integers are widened to 64 bits according to their signedness before
                    // storing, so every slot holds a full 8-byte value.
                    int wide = conversions.widenToI64(value, shape, span);
                    fn.emit(new IrInstruction.Store(IrMemoryType.I64, base, wide, 8 * slot, span));
                } else if (type.isPointer() || type instanceof NullptrType) {
                    fn.emit(new IrInstruction.Store(IrMemoryType.I64, base, value, 8 * slot, span));
                } else {
                    // Any other type, such as a record, is reported as unsupported and its slot is
                    // not written.
                    module.sink.report(DiagnosticCode.UNSUPPORTED_CONSTRUCT, span,
                            "construct", Phrase.AGGREGATE_VARIADIC_ARGUMENT);
                }
                function.releaseTemporaries(mark);
            }
        }
        // The count goes in as an i32, followed by the area's base address, in that order.
        int countRegister = function.temporary();
        fn.emit(IrInstruction.Const.i32(countRegister, count, span));
        arguments.add(countRegister);
        arguments.add(base);
    }

}
