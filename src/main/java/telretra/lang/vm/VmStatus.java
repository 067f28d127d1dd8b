package telretra.lang.vm;

/** Where a {@link VirtualMachine} stands after a run. */
public enum VmStatus {
    /** Can run on; a run that spent its cycle budget also stops here. */
    RUNNING,
    /** The entry function returned or the program exited. */
    HALTED,
    /** Stopped for good on a fault; {@link VirtualMachine#fault()} tells which. */
    FAULTED,
    /** A syscall waits for the host: {@link VirtualMachine#resume} or {@link VirtualMachine#retry}. */
    SUSPENDED
}
