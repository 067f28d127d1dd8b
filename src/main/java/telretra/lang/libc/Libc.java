package telretra.lang.libc;

import java.util.ArrayList;
import java.util.List;

import telretra.compat.RuntimeCompat;
import telretra.lang.vm.SyscallDescriptor;
import telretra.lang.vm.SyscallTable;

/**
 * The libc module: the {@code libc.*} syscalls assembled into a
 * {@link SyscallTable}.
 *
 * <p>The table is built once and reused.</p>
 */
public final class Libc
{

    /**
     * Built once at class initialization; an exception from any bind call surfaces as an
     * ExceptionInInitializerError.
     */
    private static final SyscallTable TABLE = build();

    private Libc()
    {
    }

    /**
     * The assembled libc table.
     *
     * @return the libc syscall table
     */
    public static SyscallTable table()
    {
        return TABLE;
    }

    /**
     * A builder pre-populated with the libc table — add your own
     * bindings on top, or {@linkplain SyscallTable.Builder#bindAll(SyscallTable) merge}
     * in other modules.
     *
     * @return a builder seeded with the libc syscalls
     */
    public static SyscallTable.Builder builder()
    {
        // Each call returns a new builder seeded from the shared table.
        return SyscallTable.builder().bindAll(TABLE);
    }

    /**
     * The libc descriptors, in the {@linkplain #table() table}'s binding
     * order, without the impls.
     *
     * @return the libc descriptor list
     */
    public static List<SyscallDescriptor> descriptors()
    {
        // A new list is built on every call.
        List<SyscallDescriptor> descriptors = new ArrayList<>();
        for (SyscallTable.SyscallBinding binding : TABLE.bindings())
        {
            descriptors.add(binding.descriptor());
        }
        return RuntimeCompat.listCopyOf(descriptors);
    }

    private static SyscallTable build()
    {
        // The order of these bind calls sets the table's binding order, which descriptors()
        // follows.
        SyscallTable.Builder builder = SyscallTable.builder();
        Stdio.bind(builder);
        Stdlib.bind(builder);
        Strings.bind(builder);
        Ctype.bind(builder);
        Maths.bind(builder);
        RuntimeHelpers.bind(builder);
        return builder.build();
    }
}
