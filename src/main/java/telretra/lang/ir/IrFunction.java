/*
 * Describes one lowered function: its register layout, frame locals, named registers and blocks,
 * with the entry block first. The compact constructor passes every list through
 * RuntimeCompat.listCopyOf. The shorter constructor sets the linkage to NONE, and withLinkage
 * rebuilds the record with only the linkage changed. callWindow scans every block's calls to size
 * the extra registers their arguments need. parameterCount, derived from parameterTypes, marks
 * where the named locals begin for the uninitialized-read analysis.
 */
package telretra.lang.ir;

import java.util.List;

import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/**
 * A lowered function.
 *
 * <p>Registers {@code 0} to {@code parameterCount() - 1} receive the arguments; the registers
 * below {@code temporaryBase} are named locals and the rest, up to {@code registerCount},
 * temporaries. Locals that need an address live in the frame of {@code frameBytes} bytes.
 *
 * @param index          the function's index in its module
 * @param name           the function's name
 * @param signature      the C declaration, for display
 * @param parameterTypes the register types of the incoming arguments
 * @param temporaryBase  the first temporary register
 * @param registerCount  the number of registers the body uses
 * @param locals         the frame locals
 * @param frameBytes     the frame size in bytes
 * @param registerNames  the registers the source names
 * @param blocks         the basic blocks, the entry first
 * @param span           the declaration span
 * @param linkage        the linkage of the function's name
 */
public record IrFunction(
        int index,
        String name,
        String signature,
        List<IrType> parameterTypes,
        int temporaryBase,
        int registerCount,
        List<IrLocal> locals,
        long frameBytes,
        List<IrRegisterName> registerNames,
        List<IrBlock> blocks,
        Span span,
        IrLinkage linkage) {

    /** Copies the lists. */
    public IrFunction {
        parameterTypes = RuntimeCompat.listCopyOf(parameterTypes);
        locals = RuntimeCompat.listCopyOf(locals);
        registerNames = RuntimeCompat.listCopyOf(registerNames);
        blocks = RuntimeCompat.listCopyOf(blocks);
    }

    /** A function whose name has no linkage. */
    public IrFunction(
            int index, String name, String signature, List<IrType> parameterTypes, int temporaryBase,
            int registerCount, List<IrLocal> locals, long frameBytes, List<IrRegisterName> registerNames,
            List<IrBlock> blocks, Span span) {
        this(index, name, signature, parameterTypes, temporaryBase, registerCount, locals, frameBytes,
                registerNames, blocks, span, IrLinkage.NONE);
    }

    /** The number of incoming argument registers. */
    public int parameterCount() {
        // Derived from parameterTypes rather than stored, so the count and the types always agree.
        return parameterTypes.size();
    }

    /** A copy with another linkage. */
    public IrFunction withLinkage(IrLinkage newLinkage) {
        // Every other component is passed through unchanged, so the lists go through the compact
        // constructor again.
        return new IrFunction(index, name, signature, parameterTypes, temporaryBase, registerCount, locals,
                frameBytes, registerNames, blocks, span, newLinkage);
    }

    /**
     * The registers a call needs past {@link #registerCount()}: its arguments are passed in a window
     * above the body's registers, and a call always has at least one register there to receive
     * an unused result. Zero for a function that calls nothing.
     */
    public int callWindow() {
        // The window is the maximum over all calls, not a sum. A call with no arguments needs 1
        // register and one with 3 arguments needs 3, so a body with both gives 3.
        int window = 0;
        for (IrBlock block : blocks) {
            for (IrInstruction instruction : block.instructions()) {
                List<Integer> arguments = switch (instruction) {
                    case IrInstruction.Call call -> call.arguments();
                    case IrInstruction.IndirectCall call -> call.arguments();
                    case IrInstruction.Syscall call -> call.arguments();
                    // Instructions other than the three call kinds yield null and are skipped.
                    default -> null;
                };
                if (arguments != null) {
                    window = Math.max(window, Math.max(1, arguments.size()));
                }
            }
        }
        return window;
    }
}
