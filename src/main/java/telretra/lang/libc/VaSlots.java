/*
 * Reads the variadic arguments for the C formatter one 8-byte slot at a time, taken either from
 * the trailing arguments of a syscall or from a va_list in guest memory. Both factories build the
 * same cursor of a base address, a count and a next index. next() loads the slot at base + 8 *
 * next through Access and advances only when that load succeeds. string() reads guest strings
 * through Access in the same way. Nothing in this class writes the advanced index back into a
 * va_list.
 */
package telretra.lang.libc;

import org.jspecify.annotations.Nullable;

import telretra.lang.vm.SyscallContext;

/**
 * The variadic arguments of a call: a count and an area of 8-byte slots, one per argument, with
 * integers widened to 64 bits, floating values stored as doubles and pointers as addresses.
 *
 * <p>A variadic syscall receives them as two trailing arguments, the count then the area's
 * address. A {@code va_list} (see {@code <stdarg.h>}) holds them in memory: the count as an int at
 * offset 0, the index of the next slot as an int at offset 4 and the area's address at offset 8.
 */
final class VaSlots implements CFormatter.Arguments {

    static final int SLOT_BYTES = 8;

    static final int LIST_COUNT = 0;

    static final int LIST_NEXT = 4;

    static final int LIST_BASE = 8;

    private final SyscallContext context;

    private final long base;

    private final int count;

    private int next;

    private VaSlots(SyscallContext context, long base, int count, int next) {
        this.context = context;
        this.base = base;
        this.count = count;
        this.next = next;
    }

    /** The slots passed after the fixed arguments: the count at {@code index}, the area after it. */
    static VaSlots trailing(SyscallContext context, int index) {
        // The count comes first and the area's address second, so for index 2 the count is
        // argument 2 and the base is argument 3. The count is narrowed to int, and reading starts
        // at slot 0.
        return new VaSlots(context, context.argument(index + 1), (int) context.argument(index), 0);
    }

    /** The slots a {@code va_list} at {@code list} has not yet handed out, or null after a fault. */
    static @Nullable VaSlots ofList(SyscallContext context, long list) {
        // All three fields are checked before any of them is read, so a list that faults anywhere
        // gives null rather than a partly read cursor.
        if (!Access.load(context, list + LIST_COUNT, 4)
                || !Access.load(context, list + LIST_NEXT, 4)
                || !Access.load(context, list + LIST_BASE, 8)) {
            return null;
        }
        int count = context.memory().getInt((int) (list + LIST_COUNT));
        int next = context.memory().getInt((int) (list + LIST_NEXT));
        long base = context.memory().getLong((int) (list + LIST_BASE));
        // Reading resumes at the stored next index, so slots an earlier reader already took are
        // skipped, and hasNext compares that index against the stored count.
        return new VaSlots(context, base, count, next);
    }

    @Override
    public boolean hasNext() {
        return next < count;
    }

    /** The next slot's raw 64 bits, or null after a fault, which leaves the slot unread. */
    @Override
    public @Nullable Long next() {
        // The product is taken in long, so for next 3 the slot is at base + 24 and the
        // multiplication cannot overflow int.
        long address = base + (long) SLOT_BYTES * next;
        if (!Access.load(context, address, SLOT_BYTES)) {
            return null;
        }
        // The index advances only after a successful load, so a fault leaves the cursor on the
        // same slot.
        next++;
        return context.memory().getLong((int) address);
    }

    @Override
    public byte @Nullable [] string(long address, int precision) {
        return Access.readString(context, address, precision);
    }
}
