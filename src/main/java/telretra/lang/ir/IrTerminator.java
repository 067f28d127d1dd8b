/*
 * Defines the block-ending instructions as records of a sealed interface. Each reports, through
 * successors, the block indexes control may reach and, through uses, the registers it reads. Trap
 * and Unreachable keep both defaults, so they end a path with no successor and no read.
 * UninitializedReadAnalysis follows successors to find reachable blocks and predecessors.
 */
package telretra.lang.ir;

import java.util.ArrayList;
import java.util.List;

import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/** The instruction that ends a basic block and names the blocks control may pass to. */
public sealed interface IrTerminator {

    /** The blocks control may continue in, by index. */
    default List<Integer> successors() {
        return RuntimeCompat.listOf();
    }

    /** The registers read. */
    default List<Integer> uses() {
        return RuntimeCompat.listOf();
    }

    /** The source the terminator was lowered from. */
    Span span();

    /** Continues in {@code ifTrue} when the integer {@code condition} is nonzero, else in {@code ifFalse}. */
    record Branch(int condition, int ifTrue, int ifFalse, Span span) implements IrTerminator {
        /**
         * The true target is listed first; when both targets are the same block, that block
         * appears twice.
         */
        @Override public List<Integer> successors() { return RuntimeCompat.listOf(ifTrue, ifFalse); }
        @Override public List<Integer> uses() { return RuntimeCompat.listOf(condition); }
    }

    /** Continues in the target of the case equal to the {@code I32} {@code value}, else in {@code defaultTarget}. */
    record Switch(int value, List<Integer> caseValues, List<Integer> targets, int defaultTarget, Span span)
            implements IrTerminator {
        public Switch {
            caseValues = RuntimeCompat.listCopyOf(caseValues);
            targets = RuntimeCompat.listCopyOf(targets);
            // Each case value pairs with the target at the same position, so lists of unequal
            // length are refused at construction.
            if (caseValues.size() != targets.size()) {
                throw new IllegalArgumentException("Switch has " + caseValues.size() + " values but "
                        + targets.size() + " targets");
            }
        }

        @Override public List<Integer> successors() {
            // Targets keep their case order and the default comes last. Several cases may share a
            // block, which then repeats in the list.
            List<Integer> successors = new ArrayList<>(targets);
            successors.add(defaultTarget);
            return successors;
        }

        @Override public List<Integer> uses() { return RuntimeCompat.listOf(value); }
    }

    /** Aborts the program with a reason code. */
    record Trap(int reason, Span span) implements IrTerminator {
    }

    /** Continues in {@code target}. */
    record Jump(int target, Span span) implements IrTerminator {
        @Override public List<Integer> successors() { return RuntimeCompat.listOf(target); }
    }

    /** Returns {@code value}, or nothing when it is {@code -1}. */
    record Return(int value, Span span) implements IrTerminator {
        @Override public List<Integer> uses() {
            // A value of -1 is the no-value marker, not a register, so it is kept out of the
            // reads.
            return value == -1 ? RuntimeCompat.listOf() : RuntimeCompat.listOf(value);
        }
    }

    /** Marks a point control never reaches; reaching it faults. */
    record Unreachable(Span span) implements IrTerminator {
    }
}
