/*
 * Lists the two-operand operations of the register code, each tagged with the class of operand
 * types it takes and whether it compares. A checker can ask supports whether a given IrType is
 * allowed, and IrInstruction.Binary asks resultType for the type of the register it writes.
 */
package telretra.lang.ir;

/**
 * A two-operand operation. Both operands have the instruction's type; a comparison yields an
 * {@link IrType#I32} 0 or 1, every other operation a value of the operand type.
 *
 * <p>{@code ADD}, {@code SUB} and {@code MUL} apply to every type (the signed integer forms report
 * overflow in pedagogical mode); {@code ADD_U}, {@code SUB_U} and {@code MUL_U} wrap silently and
 * exist at 64 bits only.
 */
public enum IrBinaryOp {
    ADD(Operands.ALL, false),
    SUB(Operands.ALL, false),
    MUL(Operands.ALL, false),
    /** Floating division. */
    DIV(Operands.FLOATING, false),
    DIV_S(Operands.INTEGER, false),
    DIV_U(Operands.INTEGER, false),
    REM_S(Operands.INTEGER, false),
    REM_U(Operands.INTEGER, false),
    AND(Operands.INTEGER, false),
    OR(Operands.INTEGER, false),
    XOR(Operands.INTEGER, false),
    SHL(Operands.INTEGER, false),
    SHR_S(Operands.INTEGER, false),
    SHR_U(Operands.INTEGER, false),
    EQ(Operands.ALL, true),
    NE(Operands.ALL, true),
    /** Floating less-than. */
    LT(Operands.FLOATING, true),
    /** Floating less-or-equal. */
    LE(Operands.FLOATING, true),
    LT_S(Operands.INTEGER, true),
    LT_U(Operands.INTEGER, true),
    LE_S(Operands.INTEGER, true),
    LE_U(Operands.INTEGER, true),
    ADD_U(Operands.WIDE, false),
    SUB_U(Operands.WIDE, false),
    MUL_U(Operands.WIDE, false);

    /** The operand types an operation accepts. */
    private enum Operands { ALL, INTEGER, FLOATING, WIDE }

    /**
     * The class of operand types the operation takes. supports maps it onto IrType, so WIDE admits
     * I64 alone.
     */
    private final Operands operands;
    private final boolean comparison;

    IrBinaryOp(Operands operands, boolean comparison) {
        this.operands = operands;
        this.comparison = comparison;
    }

    /** Whether the operation accepts operands of {@code type}. */
    public boolean supports(IrType type) {
        // The switch covers every Operands constant, so adding one without a case fails to
        // compile. For example ADD_U at I32 falls under WIDE and is refused, while ADD at F32
        // falls under ALL and is accepted.
        return switch (operands) {
            case ALL -> true;
            case INTEGER -> type.isInteger();
            case FLOATING -> type.isFloating();
            case WIDE -> type == IrType.I64;
        };
    }

    /** Whether the operation compares, yielding an {@link IrType#I32} truth value. */
    public boolean isComparison() {
        return comparison;
    }

    /** The type of the result for operands of {@code type}. */
    public IrType resultType(IrType type) {
        // Only comparisons change the type: LT_S at I64 yields I32, while SHL at I64 yields I64.
        return comparison ? IrType.I32 : type;
    }
}
