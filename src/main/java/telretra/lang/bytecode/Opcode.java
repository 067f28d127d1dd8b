/*
 * Defines the VM's instruction set. Each constant gives its opcode word, a private Shape that
 * tells tools which operand is written and whether execution falls through, and its operand kinds
 * in encoding order. The constructor sums the operand word counts into a fixed length, and length
 * adds SWITCH_I32's table size read from the code array. decode maps a word back to its constant
 * by indexing values(), so it relies on each word equalling the constant's declaration position.
 */
package telretra.lang.bytecode;

import static telretra.lang.bytecode.OperandKind.CONSTANT;
import static telretra.lang.bytecode.OperandKind.COUNT;
import static telretra.lang.bytecode.OperandKind.FUNCTION;
import static telretra.lang.bytecode.OperandKind.GLOBAL;
import static telretra.lang.bytecode.OperandKind.IMM32;
import static telretra.lang.bytecode.OperandKind.IMM64;
import static telretra.lang.bytecode.OperandKind.OFFSET;
import static telretra.lang.bytecode.OperandKind.PC;
import static telretra.lang.bytecode.OperandKind.REGISTER;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

/**
 * The instruction set: each opcode's code word and its operands in encoding order.
 *
 * <p>An instruction is its opcode word followed by its operands, {@link OperandKind#words()}
 * words each. Registers are relative to the frame's window; jump targets are absolute code
 * indices. Only {@link #SWITCH_I32} has a variable length, given by its case count.
 */
public enum Opcode {

    // Moves and constants.
    NOP(0, Shape.EFFECT),
    /**
     * Like every VALUE opcode, MOV writes its first register operand.
     */
    MOV(1, Shape.VALUE, REGISTER, REGISTER),
    /**
     * At each width the integer and float constants share an immediate kind, so one encoding
     * carries both.
     */
    CONST_I32(2, Shape.VALUE, REGISTER, IMM32),
    CONST_I64(3, Shape.VALUE, REGISTER, IMM64),
    CONST_F32(4, Shape.VALUE, REGISTER, IMM32),
    CONST_F64(5, Shape.VALUE, REGISTER, IMM64),

    // Integer arithmetic; the signed forms warn on overflow in pedagogical mode, a zero divisor faults.
    ADD_I32(6, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    SUB_I32(7, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    MUL_I32(8, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    /**
     * Three-register arithmetic writes operand 0, as Shape.VALUE makes destinationOperand return
     * 0.
     */
    DIV_I32(9, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    REM_I32(10, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    /**
     * Division and remainder come in signed and unsigned forms, while 32-bit add, sub and mul have
     * one form each.
     */
    DIV_U32(11, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    REM_U32(12, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    ADD_I64(13, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    SUB_I64(14, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    MUL_I64(15, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    DIV_I64(16, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    REM_I64(17, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    DIV_U64(18, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    REM_U64(19, Shape.VALUE, REGISTER, REGISTER, REGISTER),

    // Bitwise operations.
    AND_I32(20, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    OR_I32(21, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    XOR_I32(22, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    AND_I64(23, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    OR_I64(24, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    XOR_I64(25, Shape.VALUE, REGISTER, REGISTER, REGISTER),

    // Shifts: SHR is arithmetic, SHR_U logical.
    SHL_I32(26, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    SHR_I32(27, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    SHR_U32(28, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    SHL_I64(29, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    SHR_I64(30, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    SHR_U64(31, Shape.VALUE, REGISTER, REGISTER, REGISTER),

    // Negation and complement.
    NEG_I32(32, Shape.VALUE, REGISTER, REGISTER),
    NEG_I64(33, Shape.VALUE, REGISTER, REGISTER),
    NOT_I32(34, Shape.VALUE, REGISTER, REGISTER),
    NOT_I64(35, Shape.VALUE, REGISTER, REGISTER),

    // Integer comparisons, giving 1 or 0.
    EQ_I32(36, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    NE_I32(37, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    /**
     * There are no GT or GE opcodes, and only LT and LE have unsigned forms.
     */
    LT_I32(38, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    LT_U32(39, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    LE_I32(40, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    LE_U32(41, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    EQ_I64(42, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    NE_I64(43, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    LT_I64(44, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    LT_U64(45, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    LE_I64(46, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    LE_U64(47, Shape.VALUE, REGISTER, REGISTER, REGISTER),

    // Floating-point arithmetic on the raw bits held in registers.
    ADD_F32(48, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    SUB_F32(49, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    MUL_F32(50, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    DIV_F32(51, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    NEG_F32(52, Shape.VALUE, REGISTER, REGISTER),
    ADD_F64(53, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    SUB_F64(54, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    MUL_F64(55, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    DIV_F64(56, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    NEG_F64(57, Shape.VALUE, REGISTER, REGISTER),

    // Floating-point comparisons; any comparison with NaN except NE is false.
    EQ_F32(58, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    NE_F32(59, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    /**
     * Float comparisons have no unsigned forms and, like the integer ones, no GT or GE.
     */
    LT_F32(60, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    LE_F32(61, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    EQ_F64(62, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    NE_F64(63, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    LT_F64(64, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    LE_F64(65, Shape.VALUE, REGISTER, REGISTER, REGISTER),

    // Integer widening and narrowing.
    SEXT_I8(66, Shape.VALUE, REGISTER, REGISTER),
    /**
     * Extensions, truncation and TO_BOOL all take a destination register and a source register.
     */
    SEXT_I16(67, Shape.VALUE, REGISTER, REGISTER),
    ZEXT_I8(68, Shape.VALUE, REGISTER, REGISTER),
    ZEXT_I16(69, Shape.VALUE, REGISTER, REGISTER),
    SEXT_I32(70, Shape.VALUE, REGISTER, REGISTER),
    ZEXT_I32(71, Shape.VALUE, REGISTER, REGISTER),
    TRUNC_I32(72, Shape.VALUE, REGISTER, REGISTER),
    TO_BOOL(73, Shape.VALUE, REGISTER, REGISTER),

    // Integer to floating point.
    I32_TO_F32(74, Shape.VALUE, REGISTER, REGISTER),
    I32_TO_F64(75, Shape.VALUE, REGISTER, REGISTER),
    U32_TO_F32(76, Shape.VALUE, REGISTER, REGISTER),
    U32_TO_F64(77, Shape.VALUE, REGISTER, REGISTER),
    I64_TO_F32(78, Shape.VALUE, REGISTER, REGISTER),
    I64_TO_F64(79, Shape.VALUE, REGISTER, REGISTER),
    U64_TO_F32(80, Shape.VALUE, REGISTER, REGISTER),
    U64_TO_F64(81, Shape.VALUE, REGISTER, REGISTER),

    // Floating point to integer, and between float and double.
    F32_TO_I32(82, Shape.VALUE, REGISTER, REGISTER),
    F32_TO_I64(83, Shape.VALUE, REGISTER, REGISTER),
    F64_TO_I32(84, Shape.VALUE, REGISTER, REGISTER),
    F64_TO_I64(85, Shape.VALUE, REGISTER, REGISTER),
    F32_TO_U32(86, Shape.VALUE, REGISTER, REGISTER),
    F32_TO_U64(87, Shape.VALUE, REGISTER, REGISTER),
    F64_TO_U32(88, Shape.VALUE, REGISTER, REGISTER),
    F64_TO_U64(89, Shape.VALUE, REGISTER, REGISTER),
    F32_TO_F64(90, Shape.VALUE, REGISTER, REGISTER),
    F64_TO_F32(91, Shape.VALUE, REGISTER, REGISTER),

    // Loads: destination, address register, offset.
    LOAD_I8(92, Shape.VALUE, REGISTER, REGISTER, OFFSET),
    LOAD_U8(93, Shape.VALUE, REGISTER, REGISTER, OFFSET),
    LOAD_I16(94, Shape.VALUE, REGISTER, REGISTER, OFFSET),
    LOAD_U16(95, Shape.VALUE, REGISTER, REGISTER, OFFSET),
    LOAD_I32(96, Shape.VALUE, REGISTER, REGISTER, OFFSET),
    LOAD_I64(97, Shape.VALUE, REGISTER, REGISTER, OFFSET),
    LOAD_F32(98, Shape.VALUE, REGISTER, REGISTER, OFFSET),
    LOAD_F64(99, Shape.VALUE, REGISTER, REGISTER, OFFSET),

    // Stores: address register, value register, offset.
    STORE_I8(100, Shape.EFFECT, REGISTER, REGISTER, OFFSET),
    /**
     * Stores are EFFECT: the address register comes first but is only read, so destinationOperand
     * returns -1 for them.
     */
    STORE_I16(101, Shape.EFFECT, REGISTER, REGISTER, OFFSET),
    STORE_I32(102, Shape.EFFECT, REGISTER, REGISTER, OFFSET),
    STORE_I64(103, Shape.EFFECT, REGISTER, REGISTER, OFFSET),
    STORE_F32(104, Shape.EFFECT, REGISTER, REGISTER, OFFSET),
    STORE_F64(105, Shape.EFFECT, REGISTER, REGISTER, OFFSET),

    // Addresses of the frame, globals, constants and functions.
    FRAME_ADDR(106, Shape.VALUE, REGISTER, OFFSET),
    /**
     * The address group writes its first register; the second operand's kind tells which area or
     * table it refers to.
     */
    GLOBAL_ADDR(107, Shape.VALUE, REGISTER, GLOBAL),
    CONST_ADDR(108, Shape.VALUE, REGISTER, CONSTANT),
    FUNC_ADDR(109, Shape.VALUE, REGISTER, FUNCTION),

    // Block copy and fill: destination register, source or byte register, byte count.
    MEMCPY(110, Shape.EFFECT, REGISTER, REGISTER, COUNT),
    /**
     * MEMCPY and MEMSET are EFFECT, so destinationOperand gives -1 although they write memory
     * through their first register.
     */
    MEMSET(111, Shape.EFFECT, REGISTER, REGISTER, COUNT),

    // Control flow. SWITCH_I32 is followed by count (value, target) pairs and a default target.
    JUMP(112, Shape.ENDS, PC),
    /**
     * Conditional jumps are EFFECT, not ENDS, so isTerminator is false for them. Only JUMP,
     * SWITCH_I32, the returns and the traps end straight-line code.
     */
    JUMP_IF(113, Shape.EFFECT, REGISTER, PC),
    JUMP_IFNOT(114, Shape.EFFECT, REGISTER, PC),
    /**
     * length reads the count at pc + 2, which assumes the register operand takes one word. If
     * REGISTER and COUNT take one word each, a switch with 3 cases spans 3 + 2 × 3 + 1 = 10 words.
     */
    SWITCH_I32(115, Shape.TABLE, REGISTER, COUNT),

    // Calls: callee, first register of the argument window, destination.
    CALL(116, Shape.EFFECT, FUNCTION, REGISTER, REGISTER),
    /**
     * Unlike SYSCALL, calls report no destination operand, though their last operand names one.
     * CALL_INDIRECT takes its callee from its first register.
     */
    CALL_INDIRECT(117, Shape.EFFECT, REGISTER, REGISTER, REGISTER),

    // Returns.
    RET(118, Shape.ENDS, REGISTER),
    /**
     * RET_VOID has no operands, so its fixed length is 1.
     */
    RET_VOID(119, Shape.ENDS),

    // Syscalls: import, first register of the argument window, destination.
    SYSCALL(120, Shape.VALUE_LAST, OperandKind.SYSCALL, REGISTER, REGISTER),

    // Traps: an abort with a reason code, and unreachable code.
    TRAP(121, Shape.ENDS, IMM32),
    /**
     * TRAP and UNREACHABLE are ENDS, so tools treat the instruction after them as unreachable by
     * fall-through.
     */
    UNREACHABLE(122, Shape.ENDS),

    // 64-bit arithmetic that wraps silently.
    ADD_U64(123, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    /**
     * The U64 add, sub and mul are separate from the I64 forms, which may warn on signed overflow
     * per the arithmetic group's comment.
     */
    SUB_U64(124, Shape.VALUE, REGISTER, REGISTER, REGISTER),
    MUL_U64(125, Shape.VALUE, REGISTER, REGISTER, REGISTER);

    /** What an instruction does with its operands, as far as the tools around the VM need to know. */
    private enum Shape {
        /** Writes its first operand. */
        VALUE,
        /** Writes its last operand. */
        VALUE_LAST,
        /** Writes no register, or one only later (a call's destination is written by the return). */
        EFFECT,
        /** Never falls through to the next instruction. */
        ENDS,
        /** A terminator followed by a variable-length table. */
        TABLE
    }

    /**
     * Holds the constants in declaration order. decode indexes this array by word, which works
     * only while each word equals its constant's position, as words 0 through 125 do here.
     */
    private static final Opcode[] BY_WORD = values();

    private final int word;
    private final List<OperandKind> operands;
    private final int fixedLength;
    private final Shape shape;

    Opcode(int word, Shape shape, OperandKind... operands) {
        this.word = word;
        this.shape = shape;
        this.operands = RuntimeCompat.listOf(operands);
        // The length starts at 1 for the opcode word; ADD_I32, for instance, adds the words of
        // three REGISTER operands.
        int length = 1;
        for (OperandKind operand : operands) {
            length += operand.words();
        }
        this.fixedLength = length;
    }

    /** The opcode a code word holds, or {@code null} when it holds none. */
    public static @Nullable Opcode decode(int word) {
        // Any word outside 0..125, negatives included, gives null rather than an exception.
        return word >= 0 && word < BY_WORD.length ? BY_WORD[word] : null;
    }

    /** The code word of this opcode. */
    public int word() {
        return word;
    }

    /** The operands following the opcode word, in encoding order. */
    public List<OperandKind> operands() {
        return operands;
    }

    /**
     * The words of the opcode and its declared operands; for a variable-length instruction, the
     * part before its table.
     */
    public int fixedLength() {
        return fixedLength;
    }

    /** Whether the instruction's length depends on a count in its operands. */
    public boolean isVariableLength() {
        return shape == Shape.TABLE;
    }

    /**
     * The length of the instruction at {@code pc}: the fixed length, plus for a switch its
     * (value, target) pairs and the default target.
     */
    public int length(int[] code, int pc) {
        // Only a switch reads code, taking code[pc + 2] as its case count; every other opcode
        // ignores the array.
        return isVariableLength() ? fixedLength + 2 * code[pc + 2] + 1 : fixedLength;
    }

    /** Whether execution never falls through to the following instruction. */
    public boolean isTerminator() {
        // TABLE counts as a terminator, so SWITCH_I32 ends straight-line code just as JUMP and RET
        // do.
        return shape == Shape.ENDS || shape == Shape.TABLE;
    }

    /** The index of the operand this instruction writes at once, or {@code -1}. */
    public int destinationOperand() {
        return switch (shape) {
            case VALUE -> 0;
            // For SYSCALL this is operand 2, its destination register.
            case VALUE_LAST -> operands.size() - 1;
            default -> -1;
        };
    }

    /** The lower-case name shown in listings. */
    public String mnemonic() {
        // Locale.ROOT keeps the lowering the same under every default locale, so SHR_U32 always
        // shows as shr_u32.
        return name().toLowerCase(Locale.ROOT);
    }
}
