/*
 * Names the four register types. isInteger and isFloating split them into two pairs, which the
 * operation and conversion checks use to accept operands.
 */
package telretra.lang.ir;

/** The type of a virtual register: a 32- or 64-bit integer, or a single or double float. */
public enum IrType {
    I32,
    I64,
    F32,
    F64;

    /** Whether registers of this type hold integers (and pointers). */
    public boolean isInteger() {
        return this == I32 || this == I64;
    }

    /** Whether registers of this type hold floating values. */
    public boolean isFloating() {
        return this == F32 || this == F64;
    }
}
