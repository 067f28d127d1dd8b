package telretra.lang.vm;

/** Listens to every instruction the machine executes. */
@FunctionalInterface
public interface ExecutionTrace {
    /**
     * Reports the instruction at {@code pc} as executed, with the register it wrote and that
     * register's new value; {@code register} is {@code -1} (and {@code value} 0) when it wrote none.
     */
    void executed(int pc, int register, long value);
}
