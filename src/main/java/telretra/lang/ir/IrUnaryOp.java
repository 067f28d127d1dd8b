/*
 * Lists the one-operand operations; supports accepts NEG at every type but NOT only at I32 or I64,
 * so NOT at F32 is refused.
 */
package telretra.lang.ir;

/** A one-operand operation whose result has the operand's type. */
public enum IrUnaryOp {
    /** Arithmetic negation, for every type. */
    NEG,
    /** Bitwise complement, for integers. */
    NOT;

    /** Whether the operation accepts an operand of {@code type}. */
    public boolean supports(IrType type) {
        return this == NEG || type.isInteger();
    }
}
