/*
 * Emits IR that moves a scalar value between C types: pointers, integers of different widths and
 * signedness, bool, float and double. convert strips qualifiers and dispatches on the source and
 * target kinds to the integer, floating and widening helpers. Those helpers append Convert, Const
 * or Binary instructions to the shared builder only when needed and return the register that holds
 * the result. Each new register comes from the owning FunctionLowering's temporary counter, so
 * instructions appear in the order the helpers run. wrap and widenToI64 are also usable outside
 * convert to normalize full-register arithmetic results.
 */
package telretra.lang.lower;

import telretra.lang.ir.IrBinaryOp;
import telretra.lang.ir.IrConversion;
import telretra.lang.ir.IrFunctionBuilder;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrType;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.FloatingType;
import telretra.lang.types.NullptrType;

/** Conversions between lowered scalar representations. */
final class ScalarConversions {
    private final FunctionLowering function;
    private final Representation representation;
    private final IrFunctionBuilder fn;

    ScalarConversions(FunctionLowering function) {
        this.function = function;
        this.representation = function.representation;
        this.fn = function.fn;
    }

    /** Convert an r-value between two C scalar types. */
    int convert(int register, CType from, CType to, Span span) {
        CType source = from.unqualified();
        CType target = to.unqualified();
        // No instruction is emitted here: the input register is returned as is for identical
        // unqualified types, void targets and record targets.
        if (source.equals(target) || target.isVoid()) return register;
        if (target.isRecord()) return register;
        boolean sourcePointer = source.isPointer() || source instanceof NullptrType;
        boolean targetPointer = target.isPointer() || target instanceof NullptrType;

        if (targetPointer) {
            // Pointer -> pointer: no representation change.
            if (sourcePointer) return register;
            // int -> pointer: widen the integer to 64 bits.
            if (source.isInteger()) {
                // A signed 32-bit int is sign-extended with SEXT_I32 and an unsigned one is
                // zero-extended; a source already held in 64 bits passes through.
                return widenToI64(register, representation.shape(source), span);
            }
            throw new IllegalStateException("Cannot convert " + source + " to " + target);
        }

        if (target.isInteger()) {
            Representation.IntegerShape targetShape = representation.shape(target);
            if (sourcePointer) {
                // A pointer is treated as an unsigned 64-bit integer that fills its register, so a
                // 32-bit target truncates it and a narrower target is then wrapped.
                return integerToInteger(register, new Representation.IntegerShape(64, false, false), targetShape,
                        span);
            }
            if (source.isInteger()) {
                return integerToInteger(register, representation.shape(source), targetShape, span);
            }
            if (source.isFloating()) {
                return floatingToInteger(register, isSingle(source), targetShape, span);
            }
            throw new IllegalStateException("Cannot convert " + source + " to " + target);
        }

        if (target.isFloating()) {
            boolean single = isSingle(target);
            if (source.isInteger()) return integerToFloating(register, representation.shape(source), single, span);
            if (source.isFloating()) {
                boolean sourceSingle = isSingle(source);
                // float to float or double to double needs no instruction.
                if (sourceSingle == single) return register;
                return emit(single ? IrConversion.F64_TO_F32
                        : IrConversion.F32_TO_F64, register, span);
            }
            throw new IllegalStateException("Cannot convert " + source + " to " + target);
        }
        throw new IllegalStateException("Cannot convert " + source + " to " + target);
    }

    /** Widen a 32-bit register value to I64. */
    int widenToI64(int register, Representation.IntegerShape shape, Span span) {
        // The source shape's signedness chooses sign extension or zero extension.
        if (shape.registerBits() == 64) return register;
        return emit(shape.signed() ? IrConversion.SEXT_I32 : IrConversion.ZEXT_I32, register, span);
    }

    /** Wrap a full-register arithmetic result to a sub-register integer type. */
    int wrap(int register, Representation.IntegerShape shape, Span span) {
        if (shape.fillsRegister()) return register;
        // bool is normalized with TO_BOOL rather than by masking the low bit.
        if (shape.isBool()) return emit(IrConversion.TO_BOOL, register, span);
        // 8- and 16-bit types kept in a 32-bit register use dedicated extension conversions
        // instead of the shift or mask sequence below.
        if (shape.registerBits() == 32) {
            if (shape.bits() == 8) {
                return emit(shape.signed() ? IrConversion.SEXT_I8
                        : IrConversion.ZEXT_I8, register, span);
            }
            if (shape.bits() == 16) {
                return emit(shape.signed() ? IrConversion.SEXT_I16
                        : IrConversion.ZEXT_I16, register, span);
            }
        }

        IrType type = shape.registerType();
        // For example, a signed 32-bit value in a 64-bit register gets shift 32: shifting left by
        // 32 and then arithmetic-right by 32 copies bit 31 into the upper half.
        int shift = shape.registerBits() - shape.bits();
        if (shape.signed()) {
            int amount = function.temporary();
            fn.emit(new IrInstruction.Const(amount, type, shift, span));
            int shifted = function.temporary();
            fn.emit(new IrInstruction.Binary(shifted, IrBinaryOp.SHL, type, register, amount, span));
            int result = function.temporary();
            fn.emit(new IrInstruction.Binary(result, IrBinaryOp.SHR_S, type, shifted, amount, span));
            return result;
        }
        int mask = function.temporary();
        // 64 is special-cased because Java masks a long shift count to six bits, so 1L << 64 would
        // give 1 and the mask would be 0. For 12 bits the mask is 4095.
        long value = shape.bits() == 64 ? -1L : (1L << shape.bits()) - 1L;
        // An I32 constant is narrowed to int; for 32 bits this gives -1, which has all 32 bits
        // set.
        fn.emit(new IrInstruction.Const(mask, type, type == IrType.I32
                ? (int) value : value, span));
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result, IrBinaryOp.AND, type, register, mask, span));
        return result;
    }

    private int integerToInteger(int register, Representation.IntegerShape from,
            Representation.IntegerShape to, Span span) {
        // bool targets take TO_BOOL directly from the source register, before any width change.
        if (to.isBool()) return emit(IrConversion.TO_BOOL, register, span);
        int current = register;
        if (from.registerBits() != to.registerBits()) {
            // Widening uses the source's signedness. Narrowing to a 32-bit register only
            // truncates, and the wrap below fixes any narrower type.
            current = to.registerBits() == 64 ? widenToI64(current, from, span)
                    : emit(IrConversion.TRUNC_I32, current, span);
        }
        // A wider target fits when both types have the same signedness or the source is unsigned.
        // For example, unsigned char to int fits, but signed char to unsigned int does not. Equal
        // widths fit only when the signedness also matches.
        boolean fits = from.bits() < to.bits()
                ? from.signed() == to.signed() || !from.signed()
                : from.bits() == to.bits() && from.signed() == to.signed();
        // A bool source is already 0 or 1, so it never needs wrapping.
        if (!fits && !from.isBool()) {
            return wrap(current, to, span);
        }
        return current;
    }

    private int integerToFloating(int register, Representation.IntegerShape from, boolean single, Span span) {
        // An unsigned conversion is chosen only for types that fill their register. Narrower
        // unsigned types go through the signed conversion.
        boolean unsigned = !from.signed() && from.fillsRegister();
        IrConversion conversion;
        if (from.registerBits() == 32) {
            conversion = unsigned
                    ? single ? IrConversion.U32_TO_F32 : IrConversion.U32_TO_F64
                    : single ? IrConversion.I32_TO_F32 : IrConversion.I32_TO_F64;
        } else {
            conversion = unsigned
                    ? single ? IrConversion.U64_TO_F32 : IrConversion.U64_TO_F64
                    : single ? IrConversion.I64_TO_F32 : IrConversion.I64_TO_F64;
        }
        return emit(conversion, register, span);
    }

    private int floatingToInteger(int register, boolean single, Representation.IntegerShape to, Span span) {
        // Conversion to bool compares the value with a floating zero using NE instead of
        // converting it to an integer.
        if (to.isBool()) {
            int zero = function.temporary();
            IrType type = single ? IrType.F32 : IrType.F64;
            fn.emit(new IrInstruction.Const(zero, type, 0L, span));
            int result = function.temporary();
            fn.emit(new IrInstruction.Binary(result, IrBinaryOp.NE, type, register, zero, span));
            return result;
        }
        boolean unsigned = !to.signed() && to.fillsRegister();
        IrConversion conversion;
        if (to.registerBits() == 32) {
            conversion = unsigned
                    ? single ? IrConversion.F32_TO_U32 : IrConversion.F64_TO_U32
                    : single ? IrConversion.F32_TO_I32 : IrConversion.F64_TO_I32;
        } else {
            conversion = unsigned
                    ? single ? IrConversion.F32_TO_U64 : IrConversion.F64_TO_U64
                    : single ? IrConversion.F32_TO_I64 : IrConversion.F64_TO_I64;
        }
        int converted = emit(conversion, register, span);
        // A narrower target is first converted at register width and then wrapped. For example,
        // float to short becomes F32_TO_I32 followed by SEXT_I16.
        return to.fillsRegister() ? converted : wrap(converted, to, span);
    }

    private int emit(IrConversion conversion, int operand, Span span) {
        // Each conversion writes a fresh temporary and never overwrites its operand.
        int result = function.temporary();
        fn.emit(new IrInstruction.Convert(result, conversion, operand, span));
        return result;
    }

    /** True only for `float`. */
    static boolean isSingle(CType type) {
        // Any other FloatingKind, and any non-floating type, yields false, so those types take the
        // 64-bit F64 conversions.
        return type.unqualified() instanceof FloatingType f
                && f.kind() == FloatingType.FloatingKind.FLOAT;
    }

}
