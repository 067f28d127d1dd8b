/*
 * Keeps the C errno value in a heap cell that the runtime allocates, recording the cell's address
 * as eight big-endian bytes in host state under KEY. Errno.set calls address, which reuses the
 * stored address or allocates, zeroes and records a new cell. The program reads the same cell
 * through __telretra_errno, so stores here are visible to C code.
 */
package telretra.lang.libc;

import java.nio.ByteBuffer;

import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.VmMemory;

/**
 * {@code errno}: one int cell in the heap, owned by the runtime, allocated on first use and
 * holding 0 until a call sets it. Its address is kept in the VM's host state, so it survives a
 * snapshot. {@code <errno.h>} reaches it through {@code __telretra_errno}.
 */
final class Errno {

    /** A math argument outside the function's domain. */
    static final int EDOM = 33;

    /** A math result too large for its type. */
    static final int ERANGE = 34;

    /** A formatted output longer than an int can count. */
    static final int EOVERFLOW = 75;

    /** An invalid multibyte sequence. */
    static final int EILSEQ = 84;

    static final String KEY = "libc.errno";

    private Errno() {}

    /** The address of the errno cell, allocating it on first use; 0 when the heap has no room. */
    static long address(SyscallContext context) {
        byte[] state = context.hostState(KEY);
        // Any stored state that is not exactly eight bytes, including none at all, counts as no
        // cell yet.
        if (state.length == Long.BYTES) {
            return ByteBuffer.wrap(state).getLong();
        }
        VmMemory memory = context.memory();
        long address = memory.allocateRuntimeCell(Integer.BYTES);
        if (address == 0) {
            // Nothing is recorded when allocation fails, so the next call tries to allocate again.
            return 0;
        }
        memory.putInt((int) address, 0);
        // Marking the cell initialised lets a program read errno before any call has set it
        // without an uninitialised-read fault.
        memory.markInitialised((int) address, Integer.BYTES);
        context.hostState(KEY, ByteBuffer.allocate(Long.BYTES).putLong(address).array());
        return address;
    }

    /** Sets errno; with no room for its cell the value is dropped. */
    static void set(SyscallContext context, int value) {
        long address = address(context);
        if (address != 0) {
            // A value of 0 from address means no cell could be made, so the store is skipped
            // rather than writing to address 0.
            context.memory().putInt((int) address, value);
        }
    }
}
