/*
 * Holds one basic block: the index by which terminators name it, its instructions and the
 * terminator that ends them.
 */
package telretra.lang.ir;

import java.util.List;

import telretra.compat.RuntimeCompat;

/** A basic block: straight-line instructions ended by exactly one terminator. */
public record IrBlock(int index, List<IrInstruction> instructions, IrTerminator terminator) {

    /** Copies the instruction list. */
    public IrBlock {
        instructions = RuntimeCompat.listCopyOf(instructions);
    }
}
