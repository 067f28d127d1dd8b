/*
 * Defines every straight-line instruction as a record of a sealed interface. Each record reports
 * the register it writes through destination and destinationType, and the registers it reads
 * through uses; UninitializedReadAnalysis relies on both to follow writes and reads. Operand
 * fields hold register numbers, while fields such as local, global, string, function and syscall
 * hold indexes, not registers.
 */
package telretra.lang.ir;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/**
 * One straight-line instruction over virtual registers.
 *
 * <p>An instruction writes at most one register, its {@link #destination()} ({@code -1} when it
 * writes none), and reads the registers listed by {@link #uses()}. Addresses are {@link IrType#I64}
 * registers.
 */
public sealed interface IrInstruction {

    /** The register written, or {@code -1}. */
    default int destination() {
        // Instructions that write nothing, such as Store, MemoryCopy and MemoryFill, keep this
        // default. The analysis tests destination() >= 0 before counting a write.
        return -1;
    }

    /** The type of the register written, or {@code null} when none is written. */
    default @Nullable IrType destinationType() {
        return null;
    }

    /** The registers read, in operand order. */
    List<Integer> uses();

    /** The source the instruction was lowered from. */
    Span span();

    /**
     * A constant: the raw bits of the value; an {@code F32} holds its float bits as an int, an
     * {@code F64} its double bits.
     */
    record Const(int destination, IrType type, long bits, Span span) implements IrInstruction {
        /**
         * The int value widens to long with sign extension, so i32 with -1 stores bits -1L, with
         * all 64 bits set.
         */
        public static Const i32(int destination, int value, Span span) {
            return new Const(destination, IrType.I32, value, span);
        }

        public static Const i64(int destination, long value, Span span) {
            return new Const(destination, IrType.I64, value, span);
        }

        public static Const f32(int destination, float value, Span span) {
            // The raw bits are an int that widens to long with sign extension: -1.0f has bits
            // 0xBF800000 and is stored as 0xFFFFFFFFBF800000, so the float sits in the low 32
            // bits. The raw form also keeps a NaN's exact payload rather than a canonical NaN.
            return new Const(destination, IrType.F32, Float.floatToRawIntBits(value), span);
        }

        public static Const f64(int destination, double value, Span span) {
            // doubleToRawLongBits fills all 64 bits with no extension, and it too keeps NaN
            // payloads.
            return new Const(destination, IrType.F64, Double.doubleToRawLongBits(value), span);
        }

        @Override public IrType destinationType() { return type; }
        @Override public List<Integer> uses() { return RuntimeCompat.listOf(); }
    }

    /** A register copy. */
    record Move(int destination, IrType type, int source, Span span) implements IrInstruction {
        @Override public IrType destinationType() { return type; }
        @Override public List<Integer> uses() { return RuntimeCompat.listOf(source); }
    }

    /** A two-operand operation at {@code type}. */
    record Binary(int destination, IrBinaryOp op, IrType type, int left, int right, Span span)
            implements IrInstruction {
        /**
         * The written type follows the operator, not the operand type: EQ at F64 writes an I32
         * register holding 0 or 1.
         */
        @Override public IrType destinationType() { return op.resultType(type); }
        @Override public List<Integer> uses() { return RuntimeCompat.listOf(left, right); }
    }

    /** A one-operand operation at {@code type}. */
    record Unary(int destination, IrUnaryOp op, IrType type, int operand, Span span) implements IrInstruction {
        @Override public IrType destinationType() { return type; }
        @Override public List<Integer> uses() { return RuntimeCompat.listOf(operand); }
    }

    /** A change of representation. */
    record Convert(int destination, IrConversion conversion, int operand, Span span) implements IrInstruction {
        /**
         * Only the result type is fixed by the conversion; the operand's type can be checked with
         * conversion.accepts.
         */
        @Override public IrType destinationType() { return conversion.result(); }
        @Override public List<Integer> uses() { return RuntimeCompat.listOf(operand); }
    }

    /** Reads {@code type} at {@code address + offset}; narrow integers extend by {@code signed}. */
    record Load(int destination, IrMemoryType type, boolean signed, int address, int offset, Span span)
            implements IrInstruction {
        /**
         * A narrow load fills a wider register: an I8 or I16 access writes an I32 register,
         * extended according to signed.
         */
        @Override public IrType destinationType() { return type.registerType(); }
        @Override public List<Integer> uses() { return RuntimeCompat.listOf(address); }
    }

    /** Writes the low bytes of {@code value} as {@code type} at {@code address + offset}. */
    record Store(IrMemoryType type, int address, int value, int offset, Span span) implements IrInstruction {
        /**
         * A store writes no register, so destination stays -1. The address is listed before the
         * value.
         */
        @Override public List<Integer> uses() { return RuntimeCompat.listOf(address, value); }
    }

    /** The address of a frame local. */
    record LocalAddress(int destination, int local, Span span) implements IrInstruction {
        /**
         * This and the other address kinds write an I64 register and read none, since the address
         * comes from an index rather than from a register.
         */
        @Override public IrType destinationType() { return IrType.I64; }
        @Override public List<Integer> uses() { return RuntimeCompat.listOf(); }
    }

    /** The address of a global. */
    record GlobalAddress(int destination, int global, Span span) implements IrInstruction {
        @Override public IrType destinationType() { return IrType.I64; }
        @Override public List<Integer> uses() { return RuntimeCompat.listOf(); }
    }

    /** The address of a pooled string constant. */
    record StringAddress(int destination, int string, Span span) implements IrInstruction {
        @Override public IrType destinationType() { return IrType.I64; }
        @Override public List<Integer> uses() { return RuntimeCompat.listOf(); }
    }

    /** The code address of a function of the module. */
    record FunctionAddress(int destination, int function, Span span) implements IrInstruction {
        @Override public IrType destinationType() { return IrType.I64; }
        @Override public List<Integer> uses() { return RuntimeCompat.listOf(); }
    }

    /** Copies {@code bytes} bytes from {@code source} to {@code target}. */
    record MemoryCopy(int target, int source, int bytes, Span span) implements IrInstruction {
        /**
         * Both addresses are reads, while the byte count is a fixed number in the instruction, not
         * a register.
         */
        @Override public List<Integer> uses() { return RuntimeCompat.listOf(target, source); }
    }

    /** Fills {@code bytes} bytes at {@code target} with the low byte of {@code value}. */
    record MemoryFill(int target, int value, int bytes, Span span) implements IrInstruction {
        @Override public List<Integer> uses() { return RuntimeCompat.listOf(target, value); }
    }

    /** A direct call of a function of the module; the result, if any, lands in the destination. */
    record Call(int destination, @Nullable IrType resultType, int function, List<Integer> arguments, Span span)
            implements IrInstruction {
        public Call {
            arguments = RuntimeCompat.listCopyOf(arguments);
        }

        /**
         * A call whose result is discarded has destination -1 and reports no written type, even
         * when resultType is set.
         */
        @Override public @Nullable IrType destinationType() { return destination == -1 ? null : resultType; }
        @Override public List<Integer> uses() { return arguments; }
    }

    /** A call through a function pointer held in {@code callee}. */
    record IndirectCall(int destination, @Nullable IrType resultType, int callee, List<Integer> arguments,
            Span span) implements IrInstruction {
        public IndirectCall {
            arguments = RuntimeCompat.listCopyOf(arguments);
        }

        @Override public @Nullable IrType destinationType() { return destination == -1 ? null : resultType; }

        @Override public List<Integer> uses() {
            // The callee register is read too, so it comes first and the arguments follow. A new
            // list is built on every call of this method.
            List<Integer> uses = new ArrayList<>(arguments.size() + 1);
            uses.add(callee);
            uses.addAll(arguments);
            return uses;
        }
    }

    /** A call of a host function through the module's syscall table. */
    record Syscall(int destination, @Nullable IrType resultType, int syscall, List<Integer> arguments, Span span)
            implements IrInstruction {
        public Syscall {
            arguments = RuntimeCompat.listCopyOf(arguments);
        }

        @Override public @Nullable IrType destinationType() { return destination == -1 ? null : resultType; }
        @Override public List<Integer> uses() { return arguments; }
    }
}
