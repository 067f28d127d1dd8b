package telretra.lang.vm.debug;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.bytecode.Verifier;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.vm.ExecutionTrace;
import telretra.lang.vm.VirtualMachine;

/**
 * A trace recorder that keeps the most recent source-line transitions in a fixed-size ring.
 *
 * <p>Execution is recorded once per <em>source-line transition</em>, not once per instruction.
 * It also counts calls per function, including the entry function's first instruction on the
 * initial frame.</p>
 */
public final class TraceRing implements ExecutionTrace {

    /** Ring capacity. */
    public static final int LINE_ENTRIES = 4096;
    /** Bits of a packed entry that hold the line; the source id sits above them. */
    public static final int LINE_BITS = 20;
    private static final int LINE_MASK = (1 << LINE_BITS) - 1;

    private final VirtualMachine vm;
    /**
     * Packed {@code (sourceId << 20) | line} for each instruction start that has a source span,
     * {@code -1} for every other pc.
     */
    private final int[] lineOfPc;

    private final int entryFunction;
    private final int entryPc;
    private final int[] callCounts;

    private final int[] pc = new int[LINE_ENTRIES];
    private final int[] sourceId = new int[LINE_ENTRIES];
    private final int[] line = new int[LINE_ENTRIES];
    private final int[] depth = new int[LINE_ENTRIES];
    private final int[] slice = new int[LINE_ENTRIES];
    private final int[] steps = new int[LINE_ENTRIES];

    private long total;
    private int currentSlice;
    private boolean restorable;
    private int stepsInSlice;
    private int lastLine = -1;
    private int depthBefore;
    private boolean entered;

    public TraceRing(BytecodeProgram program, @Nullable SourceManager sources,
                     VirtualMachine vm) {
        this.vm = vm;
        int[] code = program.code();
        lineOfPc = new int[code.length];
        Arrays.fill(lineOfPc, -1);

        // Build the pc -> line table once, off the hot path.
        List<BitSet> starts = Verifier.instructionStarts(program);
        List<FunctionInfo> functions = program.functions();
        callCounts = new int[functions.size()];
        entryFunction = program.entryFunction();
        entryPc = functions.get(entryFunction).entryPc();
        for (int f = 0; f < functions.size(); f += 1) {
            FunctionInfo function = functions.get(f);
            BitSet starting = starts.get(f);
            for (int localPc = starting.nextSetBit(0); localPc >= 0;
                 localPc = starting.nextSetBit(localPc + 1)) {
                int absolutePc = function.entryPc() + localPc;
                Span span = function.spanAt(absolutePc);
                if (span.isNone() || span.sourceId() < 0) {
                    continue;
                }
                int resolvedLine = sources == null
                        ? span.start()
                        : sources.fileOf(span).lineMap().lineOf(span.start());
                lineOfPc[absolutePc] = (span.sourceId() << LINE_BITS) | (resolvedLine & LINE_MASK);
            }
        }
        this.depthBefore = vm.depth();
    }

    /** Opens a new slice. */
    public void beginSlice(boolean restorable) {
        currentSlice += 1;
        this.restorable = restorable;
        stepsInSlice = 0;
        lastLine = -1;
        depthBefore = vm.depth();
    }

    /**
     * Counts calls and appends an entry when {@code pc} starts a different line than the last
     * recorded one. The entry records the call depth from before the instruction ran.
     */
    @Override
    public void executed(int pc, int register, long value) {
        int depthAfter = vm.depth();
        if (depthAfter > depthBefore) {
            callCounts[vm.currentFunction()] += 1;
        }
        if (pc == entryPc && depthBefore == 1 && !entered) {
            entered = true;
            callCounts[entryFunction] += 1;
        }

        int packed = lineOfPc[pc];
        if (packed >= 0 && packed != lastLine) {
            lastLine = packed;
            append(pc, packed);
        }
        stepsInSlice += 1;
        depthBefore = depthAfter;
    }

    private void append(int programCounter, int packed) {
        int slot = (int) (total % LINE_ENTRIES);
        pc[slot] = programCounter;
        sourceId[slot] = packed >>> LINE_BITS;
        line[slot] = packed & LINE_MASK;
        depth[slot] = depthBefore;
        slice[slot] = currentSlice;
        steps[slot] = stepsInSlice;
        total += 1;
    }

    /** Number of surviving entries. */
    public int size() {
        return (int) Math.min(total, LINE_ENTRIES);
    }

    /** Entry {@code i}, oldest first. */
    public LineEntry at(int i) {
        int size = size();
        if (i < 0 || i >= size) {
            throw new IndexOutOfBoundsException(i + "" + size);
        }
        int slot = (int) ((total - size + i) % LINE_ENTRIES);
        return new LineEntry(pc[slot], sourceId[slot], line[slot], depth[slot], steps[slot],
                restorable && slice[slot] == currentSlice);
    }

    /**
     * First index from which all entries belong to the current slice, or {@link #size()} if the
     * current slice is not restorable.
     */
    public int restorableFrom() {
        int size = size();
        if (!restorable) {
            return size;
        }
        int i = size;
        while (i > 0 && slice[(int) ((total - size + i - 1) % LINE_ENTRIES)] == currentSlice) {
            i -= 1;
        }
        return i;
    }

    /** Instructions executed since the current slice began. */
    public int stepsInSlice() {
        return stepsInSlice;
    }

    /** Calls seen per function since construction, indexed by function. */
    public int[] callCounts() {
        return callCounts.clone();
    }

    public int lineOf(int programCounter) {
        return lineOfPc[programCounter];
    }

    /**
     * One recorded line transition.
     *
     * <p>{@code pc} is the first instruction of the new line and {@code depth} the call stack
     * depth before it executed. {@code restorable} is true only for entries of the current slice
     * when that slice is restorable.</p>
     */
    @RecordInfo({"pc", "sourceId", "line", "depth", "steps", "restorable"})
    public record LineEntry(int pc, int sourceId, int line, int depth, int steps,
                            boolean restorable) {}
}
