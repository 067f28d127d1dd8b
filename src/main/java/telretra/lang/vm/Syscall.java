package telretra.lang.vm;

/** The host code that serves one syscall. */
@FunctionalInterface
public interface Syscall {
    /** Serves one call: reads the arguments from {@code context} and sets its result or outcome. */
    void invoke(SyscallContext context);
}
