/*
 * Names the kinds of operand an instruction can carry and how many code words each takes. Only
 * IMM64 takes two, so a reader steps through an instruction's operands by adding each kind's
 * words().
 */
package telretra.lang.bytecode;

/** What one operand of an instruction encodes, and how many code words it takes. */
public enum OperandKind {
    /** A register of the current frame's window. */
    REGISTER(1),
    /** A 32-bit immediate. */
    IMM32(1),
    /** A 64-bit immediate, low word first. */
    IMM64(2),
    /** A signed byte offset added to an address. */
    OFFSET(1),
    /** A non-negative count: bytes to copy or fill, or switch cases. */
    COUNT(1),
    /** An absolute code index that must start an instruction of the same function. */
    PC(1),
    /** An index into the program's function table. */
    FUNCTION(1),
    /** An index into the program's constant table. */
    CONSTANT(1),
    /** An index into the program's global table. */
    GLOBAL(1),
    /** An index into the program's syscall imports. */
    SYSCALL(1);

    /**
     * Fixed per constant; a reader of the code array advances by this many ints for the operand.
     */
    private final int words;

    OperandKind(int words) {
        this.words = words;
    }

    /** The number of code words the operand occupies. */
    public int words() {
        return words;
    }
}
