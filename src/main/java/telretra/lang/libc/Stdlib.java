/*
 * Binds the stdlib functions. Heap calls go to VmMemory, which owns the blocks, and charge cycles
 * by size through Costs. Any pointer that free or realloc cannot release goes to notOwned, which
 * chooses between a use-after-free and an invalid-address fault. rand keeps its own state in host
 * state under RAND_KEY once srand has run, and draws from the VM's generator before that. exit
 * halts with the status, and abort faults with ABORTED.
 */
package telretra.lang.libc;

import java.nio.ByteBuffer;

import org.jspecify.annotations.Nullable;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.vm.HeapBlock;
import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.SyscallTable;
import telretra.lang.vm.VmMemory;

/**
 * The general utilities of {@code <stdlib.h>}: the heap, ending the program, {@code atoi},
 * {@code rand} and {@code abs}.
 *
 * <p>The heap is the VM's: allocations that do not fit give a null pointer, and a pointer
 * {@code free} or {@code realloc} does not own faults the call, as a block already freed
 * ({@link DiagnosticCode#USE_AFTER_FREE}, pointing at the first {@code free}) or as an address
 * that starts no block ({@link DiagnosticCode#INVALID_ADDRESS}).
 */
final class Stdlib {

    /** Host-state key of the generator state {@code srand} seeds. */
    static final String RAND_KEY = "libc.rand";

    private Stdlib() {}

    static void bind(SyscallTable.Builder builder) {
        builder.bind("malloc", 1, 4, "void *malloc(size_t size)", Stdlib::malloc);
        builder.bind("calloc", 2, 4, "void *calloc(size_t nmemb, size_t size)", Stdlib::calloc);
        builder.bind("realloc", 2, 4, "void *realloc(void *ptr, size_t size)", Stdlib::realloc);
        builder.bind("free", 1, 2, "void free(void *ptr)", Stdlib::free);
        builder.bind("exit", 1, 1, "_Noreturn void exit(int status)", c -> c.halt(c.intArgument(0)));
        builder.bind("abort", 0, 1, "_Noreturn void abort(void)",
                c -> c.fault(DiagnosticCode.ABORTED, "reason", "abort"));
        builder.bind("atoi", 1, 2, "int atoi(const char *nptr)", Stdlib::atoi);
        builder.bind("rand", 0, 1, "int rand(void)", Stdlib::rand);
        builder.bind("srand", 1, 1, "void srand(unsigned int seed)", Stdlib::srand);
        // Math.abs of Integer.MIN_VALUE returns Integer.MIN_VALUE, and that value is what is
        // returned here.
        builder.bind("abs", 1, 1, "int abs(int j)", c -> c.result(Math.abs(c.intArgument(0))));
    }

    private static void malloc(SyscallContext context) {
        // Access.length turns a size beyond the int range into Integer.MAX_VALUE, which no
        // allocation can satisfy.
        context.result(context.memory().allocate(Access.length(context.argument(0)), context.span()));
    }

    /** Zero-filled; a size whose product overflows gives a null pointer. */
    private static void calloc(SyscallContext context) {
        long count = context.argument(0);
        long size = context.argument(1);
        long total;
        // multiplyHigh is nonzero when the product needs more than 64 bits, for example 2^32 times
        // 2^32; a product from 2^63 to just below 2^64 shows up as a negative low word instead.
        // Both cases give a null pointer.
        if (count < 0 || size < 0 || Math.multiplyHigh(count, size) != 0 || (total = count * size) < 0) {
            context.result(0L);
            return;
        }
        VmMemory memory = context.memory();
        long address = memory.allocate(Access.length(total), context.span());
        // A failed allocation is not filled, and neither is a zero-size one.
        if (address != 0 && total > 0) {
            memory.fill((int) address, (int) total, (byte) 0);
        }
        // The charge follows the requested total even when the allocation failed.
        context.charge(Costs.perBytes(total));
        context.result(address);
    }

    /** A failed reallocation gives a null pointer and leaves the old block as it was. */
    private static void realloc(SyscallContext context) {
        long pointer = context.argument(0);
        long address = context.memory().reallocate(pointer, Access.length(context.argument(1)), context.span());
        // -1 from reallocate means the pointer is not a block the program owns; any other value is
        // returned as the result, including a null pointer.
        if (address == -1L) {
            notOwned(context, pointer, "realloc");
            return;
        }
        // The charge uses the new block's size, and a negative answer from blockSize counts as 0.
        context.charge(Costs.perBytes(Math.max(0, context.memory().blockSize(address))));
        context.result(address);
    }

    private static void free(SyscallContext context) {
        long pointer = context.argument(0);
        // Every outcome other than FREED counts as an unowned pointer.
        if (context.memory().free(pointer, context.span()) != VmMemory.FreeResult.FREED) {
            notOwned(context, pointer, "free");
        }
    }

    /** Faults a call handed a pointer that is not a live block the program allocated. */
    private static void notOwned(SyscallContext context, long pointer, String function) {
        // The range test comes before the int cast, so addresses that do not fit in an int skip
        // the block lookup and are reported as invalid.
        @Nullable HeapBlock block = pointer > 0 && pointer <= Integer.MAX_VALUE
                ? context.memory().blockNear((int) pointer) : null;
        // Only the exact start of a freed block counts as use after free; a pointer into the
        // middle of one, or to a live block, is reported as an invalid address.
        if (block != null && block.address() == pointer && block.isFreed()) {
            context.fault(Diagnostic.of(DiagnosticCode.USE_AFTER_FREE, context.span(),
                            "address", pointer, "size", (long) block.size(), "kind", "freed",
                            "function", function)
                    .withArgument("object", "block #" + block.id())
                    .withArgument("blockSize", block.size())
                    .withArgument("offset", 0L)
                    .withNote(DiagnosticNote.of("freed_here", block.freeSite())));
            return;
        }
        context.fault(DiagnosticCode.INVALID_ADDRESS, "address", pointer, "size", 0L, "function", function);
    }

    /** The decimal prefix after leading white space, as {@code (int) strtol(nptr, NULL, 10)}. */
    private static void atoi(SyscallContext context) {
        byte[] text = Access.readString(context, context.argument(0), -1L);
        if (text == null) {
            return;
        }
        // The charge covers the whole string, not just the digits that were parsed.
        context.charge(Costs.perBytes(text.length));
        // The long that the parse returns is cut to its low 32 bits by the cast.
        context.result((int) NumberParsing.parseInteger(text, 10, false).value());
    }

    /**
     * Until {@code srand} is called, draws from the VM's own seeded generator; after it, from a
     * generator of the seed alone, so one seed always gives the same sequence.
     */
    private static void rand(SyscallContext context) {
        byte[] state = context.hostState(RAND_KEY);
        long bits;
        if (state.length == Long.BYTES) {
            // The state advances by a fixed increment and is stored before mixing, so each call
            // moves one step along a sequence that depends only on the seed.
            long seed = ByteBuffer.wrap(state).getLong() + 0x9E3779B97F4A7C15L;
            context.hostState(RAND_KEY, ByteBuffer.allocate(Long.BYTES).putLong(seed).array());
            bits = mix(seed);
        } else {
            bits = context.nextRandom();
        }
        // The top 31 bits give 0 to RAND_MAX (2147483647).
        context.result(bits >>> 33);
    }

    private static void srand(SyscallContext context) {
        // The seed is masked to 32 bits, so srand(-1) stores 4294967295; any later rand then
        // replays the sequence that begins after that stored seed.
        long seed = context.argument(0) & 0xFFFF_FFFFL;
        context.hostState(RAND_KEY, ByteBuffer.allocate(Long.BYTES).putLong(seed).array());
    }

    /** SplitMix64's output function. */
    private static long mix(long state) {
        long z = state;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
