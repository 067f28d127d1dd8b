/*
 * Checks each function for named locals that are read before they are written. The Flow
 * constructor finds the reachable blocks and their predecessors, then iterates the
 * written-on-some-path and written-on-every-path sets to a fixed point. reads then replays each
 * block's instructions starting from those sets. analyze turns reads written on no path into one
 * warning per register, while readBeforeWritten returns every register with any read not covered
 * on every path.
 */
package telretra.lang.ir;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.List;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.diag.Severity;
import telretra.lang.source.Span;

/**
 * Finds reads of register locals that come before their writes.
 *
 * <p>A forward data-flow over each function tracks, for every named local register (parameters
 * excluded), whether it has been written on some path and on every path to each point. A read
 * with no write on any path before it is reported as a warning; a read not preceded by a write on
 * every path counts as read before written.
 */
public final class UninitializedReadAnalysis {

    private UninitializedReadAnalysis() {
    }

    /** Reports, once per local, the first read of a local that no path has written yet. */
    public static void analyze(IrModule module, DiagnosticSink sink) {
        for (IrFunction function : module.functions()) {
            Flow flow = new Flow(function);
            BitSet reported = new BitSet();
            for (Read read : flow.reads()) {
                // Reads written on some but not every path are skipped here. Only reads written on
                // no path produce a warning, and only the first such read in block order.
                if (read.never() && !reported.get(read.register())) {
                    reported.set(read.register());
                    sink.report(diagnostic(function, read));
                }
            }
        }
    }

    /** The named local registers of {@code function} that some path reads before writing them. */
    public static BitSet readBeforeWritten(IrFunction function) {
        BitSet registers = new BitSet();
        // Unlike analyze, this keeps reads whose never is false as well, so a local written on
        // only one branch is included.
        for (Read read : new Flow(function).reads()) {
            registers.set(read.register());
        }
        return registers;
    }

    private static Diagnostic diagnostic(IrFunction function, Read read) {
        IrRegisterName name = nameOf(function, read.register());
        // The width follows the register type, 8 bytes for I64 and F64 and 4 otherwise, and it
        // feeds both the message and the note.
        int bytes = name.type() == IrType.I64 || name.type() == IrType.F64 ? 8 : 4;
        Diagnostic diagnostic = Diagnostic.of(DiagnosticCode.UNINITIALIZED_READ, read.span(),
                "name", name.name(), "type", name.typeSpelling(), "size", bytes)
                .withSeverity(Severity.WARNING);
        // The note is added only when the name has a declaration span to point at.
        if (!name.declaration().isNone()) {
            diagnostic = diagnostic.withNote(new DiagnosticNote("declared_here", name.declaration(),
                    java.util.Map.of("name", name.name(), "type", name.typeSpelling(), "width", bytes,
                            "offset", 0)));
        }
        return diagnostic;
    }

    private static IrRegisterName nameOf(IrFunction function, int register) {
        for (IrRegisterName name : function.registerNames()) {
            if (name.register() == register) {
                return name;
            }
        }
        // Only tracked registers are ever reported, and they are taken from registerNames, so
        // analyze never reaches this throw.
        throw new IllegalStateException("Register " + register + " has no name");
    }

    /** A read of a tracked register not written on every path; {@code never} when written on none. */
    private record Read(int register, boolean never, Span span) {
    }

    /** The fixed point of the written-on-some-path and written-on-every-path sets. */
    private static final class Flow {
        private final IrFunction function;
        /**
         * The registers the analysis follows: named registers from parameterCount up to
         * temporaryBase. Arguments and temporaries are never tracked.
         */
        private final BitSet tracked = new BitSet();
        /**
         * For each block, by index, the tracked registers written on at least one path into it;
         * everyIn holds those written on every path.
         */
        private final List<BitSet> someIn = new ArrayList<>();
        private final List<BitSet> everyIn = new ArrayList<>();
        private final BitSet reachable = new BitSet();

        Flow(IrFunction function) {
            this.function = function;
            for (IrRegisterName name : function.registerNames()) {
                if (name.register() >= function.parameterCount() && name.register() < function.temporaryBase()) {
                    tracked.set(name.register());
                }
            }
            int count = function.blocks().size();
            List<List<Integer>> predecessors = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                predecessors.add(new ArrayList<>());
                someIn.add(new BitSet());
                BitSet every = new BitSet();
                // Every block but the entry starts at the top of the must lattice.
                if (i != 0) {
                    // An intersection over predecessors needs a full starting set. With an empty
                    // one, a loop header whose back-edge predecessor is not yet computed would
                    // lose every local. The entry starts empty because nothing is written before
                    // it.
                    every.or(tracked);
                }
                everyIn.add(every);
            }
            Deque<Integer> pending = new ArrayDeque<>();
            if (count > 0) {
                reachable.set(0);
                pending.add(0);
            }
            while (!pending.isEmpty()) {
                int block = pending.poll();
                // Predecessors are recorded only for reachable blocks, since only those are
                // polled, so an unreachable block never feeds its sets into a reachable one.
                for (int successor : function.blocks().get(block).terminator().successors()) {
                    predecessors.get(successor).add(block);
                    if (!reachable.get(successor)) {
                        reachable.set(successor);
                        pending.add(successor);
                    }
                }
            }
            // With nothing tracked the fixed point is skipped, and reads also returns at once.
            if (tracked.isEmpty()) {
                return;
            }
            // someIn starts empty and everyIn full, so across passes the first only grows and the
            // second only shrinks. The loop ends once a pass changes nothing.
            for (boolean changed = true; changed; ) {
                changed = false;
                // The entry is skipped, so its sets stay empty even when a loop jumps back to it.
                for (int i = 1; i < count; i++) {
                    if (!reachable.get(i)) {
                        continue;
                    }
                    BitSet some = new BitSet();
                    BitSet every = (BitSet) tracked.clone();
                    for (int predecessor : predecessors.get(i)) {
                        BitSet written = writtenIn(predecessor);
                        // A predecessor's out-set is its in-set plus every tracked register any of
                        // its instructions writes, whatever their order in the block.
                        BitSet someOut = (BitSet) someIn.get(predecessor).clone();
                        someOut.or(written);
                        BitSet everyOut = (BitSet) everyIn.get(predecessor).clone();
                        everyOut.or(written);
                        some.or(someOut);
                        // Example: r3 is written in block 1 only, and blocks 1 and 2 both jump to
                        // block 3. someIn of 3 gains r3 through block 1, but everyIn of 3 loses it
                        // through block 2.
                        every.and(everyOut);
                    }
                    if (!some.equals(someIn.get(i)) || !every.equals(everyIn.get(i))) {
                        someIn.set(i, some);
                        everyIn.set(i, every);
                        changed = true;
                    }
                }
            }
        }

        private BitSet writtenIn(int block) {
            BitSet written = new BitSet();
            for (IrInstruction instruction : function.blocks().get(block).instructions()) {
                if (instruction.destination() >= 0) {
                    written.set(instruction.destination());
                }
            }
            written.and(tracked);
            return written;
        }

        /** The reads of tracked registers that not every path has written, in block order. */
        List<Read> reads() {
            List<Read> reads = new ArrayList<>();
            if (tracked.isEmpty()) {
                return reads;
            }
            for (int i = 0; i < function.blocks().size(); i++) {
                if (!reachable.get(i)) {
                    continue;
                }
                IrBlock block = function.blocks().get(i);
                BitSet some = (BitSet) someIn.get(i).clone();
                BitSet every = (BitSet) everyIn.get(i).clone();
                for (IrInstruction instruction : block.instructions()) {
                    // Reads are checked before the instruction's own write, so an instruction that
                    // reads and writes the same local still counts as reading it first.
                    check(instruction.uses(), instruction.span(), some, every, reads);
                    if (instruction.destination() >= 0) {
                        some.set(instruction.destination());
                        every.set(instruction.destination());
                    }
                }
                check(block.terminator().uses(), block.terminator().span(), some, every, reads);
            }
            return reads;
        }

        private void check(List<Integer> uses, Span span, BitSet some, BitSet every, List<Read> reads) {
            for (int use : uses) {
                // A read is recorded when not every path has written the register; never is set
                // when no path has, which is the case analyze reports.
                if (tracked.get(use) && !every.get(use)) {
                    reads.add(new Read(use, !some.get(use), span));
                }
            }
        }
    }
}
