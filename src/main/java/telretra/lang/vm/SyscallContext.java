/*
 * Defines the machine's view that a syscall gets for one call. A call typically reads its
 * arguments, checks and then touches memory, and may write the console or charge cycles. It then
 * ends in one of the outcomes the interface names, and that choice decides whether the machine
 * continues, stops or waits. A suspended call is either resumed or issued again, so its effects
 * must wait until it goes ahead; that is why suspension allows no charge and no output. Host state
 * is exchanged as copies, keyed by subsystem name.
 */
package telretra.lang.vm;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.source.Span;

/**
 * What a {@link Syscall} sees of the machine during one call: its arguments, the guest memory,
 * the result it returns, the console, the cycle account and the host state (where libc keeps
 * {@code errno} and stdin).
 *
 * <p>A call ends in one of four ways: it sets a {@link #result}, {@link #fault}s, {@link #halt}s
 * the program, or {@link #suspend}s it until the host answers. A suspending call must leave no
 * side effect: no charge and no console output.
 */
public interface SyscallContext {

    /** The number of arguments the syscall's descriptor declares. */
    int argumentCount();

    /**
     * The raw 64-bit register value of one argument.
     *
     * @throws IndexOutOfBoundsException outside {@code [0, argumentCount())}
     */
    long argument(int index);

    /** One argument as a C {@code int}: the low 32 bits of its register. */
    default int intArgument(int index) {
        // The cast keeps the low 32 bits as a signed value: a register holding 0xFFFFFFFF reads as
        // -1, and 0x100000005 reads as 5.
        return (int) argument(index);
    }

    /** Sets the value the syscall returns into its destination register. */
    void result(long value);

    /** The guest memory; accesses must pass its checks first, or end the call with {@link #memoryFault()}. */
    VmMemory memory();

    /** The source span of the calling instruction. */
    Span span();

    VmOptions options();

    /** Stops the machine with a fault at the calling instruction; only the first fault of a call counts. */
    void fault(DiagnosticCode code, Object... namesAndValues);

    /** Stops the machine with the given fault; only the first fault of a call counts. */
    void fault(Diagnostic diagnostic);

    /** Faults with the memory's description of the check that just failed. */
    void memoryFault();

    /** Delivers a warning and carries on. */
    void warn(Diagnostic diagnostic);

    /** Appends bytes to the console; faults once the configured limit would be passed. */
    void writeConsole(byte[] source, int offset, int length);

    /** Appends one byte to the console. */
    void writeConsole(int value);

    /** The number of bytes written to the console so far. */
    int consoleLength();

    /** Ends the program with an exit code. */
    void halt(int code);

    /** Suspends the machine; the call is answered by {@code resume} or issued again after {@code retry}. */
    void suspend();

    /** The next value of the machine's seeded random sequence. */
    long nextRandom();

    /** The cycles executed before this call. */
    long cycles();

    /** Charges extra cycles on top of the descriptor's cost; non-positive charges are ignored. */
    void charge(long cycles);

    /** A copy of one subsystem's host state, empty when it has none. */
    byte[] hostState(String subsystem);

    /** Replaces one subsystem's host state with a copy of {@code value}. */
    void hostState(String subsystem, byte[] value);
}
