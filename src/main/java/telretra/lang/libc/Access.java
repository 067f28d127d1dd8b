/*
 * Checked memory access shared by the libc bindings: each helper asks VmMemory whether the access
 * is allowed before touching it, and on refusal raises the memory fault and reports failure
 * through a false, a -1 or a null. Every binding follows the same order: check, fault on refusal,
 * return without a result. The narrowing casts to int happen only after a check has passed. length
 * turns a size_t argument into the int count that these checks take.
 */
package telretra.lang.libc;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.VmMemory;

/**
 * Checked reads and writes of program memory for libc calls. Every check that fails faults the
 * call with the memory's own diagnostic, so a caller only stops on a {@code false} or
 * {@code null} answer.
 */
final class Access {

    private Access() {}

    /** Checks a load of {@code width} bytes, faulting the call when it is refused. */
    static boolean load(SyscallContext context, long address, int width) {
        if (!context.memory().checkLoad(address, width)) {
            context.memoryFault();
            return false;
        }
        return true;
    }

    /** The unsigned byte at {@code address}, or -1 after a fault. */
    static int loadByte(SyscallContext context, long address) {
        // -1 cannot be confused with a real byte, because a byte that was read is masked to 0 to
        // 255.
        return load(context, address, 1) ? context.memory().getByte((int) address) & 0xFF : -1;
    }

    /**
     * The bytes of the string at {@code address}, without its terminator. With a {@code limit} of
     * 0 or more, at most that many bytes are read and no terminator is needed past them; -1 reads
     * up to the terminator. Returns null after a fault.
     */
    static byte @Nullable [] readString(SyscallContext context, long address, long limit) {
        VmMemory memory = context.memory();
        byte[] bytes = new byte[16];
        int length = 0;
        // The limit is tested before each load, so a byte past the limit is never checked or read;
        // a limit of 0 returns an empty array without touching memory.
        while (limit < 0 || length < limit) {
            long at = address + length;
            // Each byte is checked on its own, so a string that runs off its object faults at the
            // first byte outside it, even after earlier bytes were read.
            if (!memory.checkLoad(at, 1)) {
                context.memoryFault();
                return null;
            }
            byte value = memory.getByte((int) at);
            if (value == 0) {
                break;
            }
            // The buffer starts at 16 bytes and doubles when full, so a 40-byte string grows it to
            // 32 and then to 64.
            if (length == bytes.length) {
                bytes = Arrays.copyOf(bytes, bytes.length * 2);
            }
            bytes[length++] = value;
        }
        return Arrays.copyOf(bytes, length);
    }

    /** Writes {@code length} bytes of {@code bytes} from {@code offset} to {@code address}. */
    static boolean write(SyscallContext context, long address, byte[] bytes, int offset, int length) {
        VmMemory memory = context.memory();
        // The target check runs even for a length of 0, so a bad address still faults on an empty
        // write.
        if (!memory.checkCopyTarget(address, length)) {
            context.memoryFault();
            return false;
        }
        if (length > 0) {
            memory.copyIn((int) address, bytes, offset, length);
            // The written range is marked initialised so that later checked loads of these bytes
            // pass.
            memory.markInitialised((int) address, length);
        }
        return true;
    }

    /** Writes the bytes followed by a terminating NUL. */
    static boolean writeString(SyscallContext context, long address, byte[] bytes) {
        // Arrays.copyOf pads with a zero byte, which becomes the terminator written with the rest
        // in one checked write.
        byte[] terminated = Arrays.copyOf(bytes, bytes.length + 1);
        return write(context, address, terminated, 0, terminated.length);
    }

    static boolean storeInt(SyscallContext context, long address, int value) {
        if (!context.memory().checkStore(address, 4)) {
            context.memoryFault();
            return false;
        }
        // A store goes through checkStore, not the copy-target check that write uses.
        context.memory().putInt((int) address, value);
        return true;
    }

    static boolean storeLong(SyscallContext context, long address, long value) {
        if (!context.memory().checkStore(address, 8)) {
            context.memoryFault();
            return false;
        }
        context.memory().putLong((int) address, value);
        return true;
    }

    /**
     * A {@code size_t} count as an int length: counts past the int range, including those that
     * were negative before the conversion to {@code size_t}, become Integer.MAX_VALUE so that the
     * memory check refuses them.
     */
    static int length(long count) {
        // A count of (size_t)-1 arrives as -1 and becomes Integer.MAX_VALUE, which no object can
        // hold, so the following memory check faults instead of a negative length being used.
        return count < 0 || count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) count;
    }
}
