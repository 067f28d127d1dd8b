/*
 * Binds the runtime entry points that header macros expand to, along with clock and time. errno
 * hands out the cell managed by Errno. va_arg steps a va_list structure in program memory, whose
 * layout VaSlots defines. assert failure formats a message, writes it to stderr through Stdio and
 * faults with ABORTED. clock reports the VM's cycle count, and time reports that no calendar time
 * is available.
 */
package telretra.lang.libc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.SyscallTable;

/**
 * The runtime layer the headers' macros expand to ({@code __telretra_} names, which no profile
 * locks: {@code errno}, {@code va_arg}, {@code assert}), and the two clocks of {@code <time.h>}.
 */
final class RuntimeHelpers {

    private RuntimeHelpers() {}

    static void bind(SyscallTable.Builder builder) {
        builder.bind("__telretra_errno", 0, 1, "int *__telretra_errno(void)",
                c -> c.result(Errno.address(c)));
        builder.bind("__telretra_va_arg", 1, 1, "void *__telretra_va_arg(struct __telretra_va_list *ap)",
                RuntimeHelpers::vaArg);
        builder.bind("__telretra_assert_fail", 4, 2,
                "_Noreturn void __telretra_assert_fail(const char *expression, const char *file, int line, const char *function)",
                RuntimeHelpers::assertFail);
        // The cycle counter of the VM stands in for processor time, so clock depends only on the
        // work done and is the same on every run.
        builder.bind("clock", 0, 1, "clock_t clock(void)", c -> c.result(c.cycles()));
        builder.bind("time", 1, 1, "time_t time(time_t *timer)", RuntimeHelpers::time);
    }

    /**
     * Hands out the address of the {@code va_list}'s next slot and steps past it; past the last
     * slot the call faults.
     */
    private static void vaArg(SyscallContext context) {
        long list = context.argument(0);
        VaSlots slots = VaSlots.ofList(context, list);
        // A null from VaSlots.ofList ends the call without a result.
        if (slots == null) {
            return;
        }
        int count = context.memory().getInt((int) (list + VaSlots.LIST_COUNT));
        int next = context.memory().getInt((int) (list + VaSlots.LIST_NEXT));
        // next is tested on both sides, so a negative value stored in the list faults too, rather
        // than indexing before the base.
        if (next < 0 || next >= count) {
            context.fault(DiagnosticCode.VA_ARG_EXHAUSTED, "conversion", "va_arg", "position", next);
            return;
        }
        // The advanced position is stored before the address is returned; if this store faults, no
        // slot is handed out and the list stays where it was.
        if (!Access.storeInt(context, list + VaSlots.LIST_NEXT, next + 1)) {
            return;
        }
        long base = context.memory().getLong((int) (list + VaSlots.LIST_BASE));
        // Slot n lies SLOT_BYTES * n bytes past the base, and the multiplication is done in long.
        context.result(base + (long) VaSlots.SLOT_BYTES * next);
    }

    /** Writes what failed to stderr, then aborts like {@code abort}. */
    private static void assertFail(SyscallContext context) {
        byte[] expression = Access.readString(context, context.argument(0), -1L);
        byte[] file = Access.readString(context, context.argument(1), -1L);
        byte[] function = Access.readString(context, context.argument(3), -1L);
        // All three strings are read before anything is written, so a bad pointer in any of them
        // faults the call with no partial message on stderr.
        if (expression == null || file == null || function == null) {
            return;
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        text.writeBytes("Assertion failed: ".getBytes(StandardCharsets.US_ASCII));
        text.writeBytes(expression);
        text.writeBytes(", function ".getBytes(StandardCharsets.US_ASCII));
        text.writeBytes(function);
        text.writeBytes(", file ".getBytes(StandardCharsets.US_ASCII));
        text.writeBytes(file);
        text.writeBytes((", line " + context.intArgument(2) + ".\n").getBytes(StandardCharsets.US_ASCII));
        byte[] bytes = text.toByteArray();
        Stdio.write(context, Stdio.STDERR, bytes, 0, bytes.length);
        context.fault(DiagnosticCode.ABORTED, "reason", "assert");
    }

    /** No calendar time is kept, so the result is (time_t)(-1), stored through a non-null timer too. */
    private static void time(SyscallContext context) {
        long timer = context.argument(0);
        // The store through the timer comes first; if it faults, no result is set.
        if (timer != 0 && !Access.storeLong(context, timer, -1L)) {
            return;
        }
        context.result(-1L);
    }
}
