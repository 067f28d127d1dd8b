package telretra.lang.bytecode;

import java.util.List;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/**
 * The description of one function: where its first instruction sits in the
 * code array, how many instructions it owns, how many registers it needs, and
 * how many of those registers are incoming parameters.
 *
 * @param name           the function's demangled source name
 * @param entryPc        the code index of the function's first instruction
 * @param codeLength     the number of instructions the function owns
 * @param registerCount  the number of registers the function uses
 * @param parameterCount how many of those registers carry incoming arguments
 * @param frameBytes     the size of the stack frame region the function declares
 * @param frameRegions   the named regions packed into that frame
 * @param spanTable      the instruction → source span mapping
 * @param registerDebug  the registers the function's source names
 * @param span           the function's declaration span
 */
@RecordInfo({"name", "entryPc", "codeLength", "registerCount", "parameterCount",
        "frameBytes", "frameRegions", "spanTable", "registerDebug", "span"})
public record FunctionInfo(
        String name, int entryPc, int codeLength, int registerCount, int parameterCount,
        int frameBytes,
        List<FrameRegion> frameRegions,
        SpanTable spanTable, List<RegisterDebugInfo> registerDebug, Span span){

    /** The most registers a single function may use. */
    private static final int MAX_REGISTER_COUNT = 4096;

    /** The most stack-frame bytes a single function may declare (1 MiB). */
    private static final int MAX_FRAME_BYTES = 1024 * 1024;

    /**
     * Constructs a function description.
     *
     * <p>The region and debug lists are defensively copied; the code range,
     * register count, parameter count and frame size are validated.</p>
     */
    public FunctionInfo {
        frameRegions = RuntimeCompat
                .listCopyOf(frameRegions);
        registerDebug = RuntimeCompat
                .listCopyOf(
                registerDebug);
        if (entryPc < 0
                || codeLength < 0
                || (long) entryPc + codeLength
                > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    name + ": function range [entryPc=" + entryPc
                            + ", codeLength=" + codeLength
                            + "] is not a valid region of the code array");
        }
        if (registerCount < 0 || registerCount > MAX_REGISTER_COUNT) {
            throw new IllegalArgumentException(
                    name + ": register count " + registerCount
                            + " is outside [0, " + MAX_REGISTER_COUNT + "]");
        }
        if (parameterCount < 0 || parameterCount > registerCount) {
            throw new IllegalArgumentException(
                    name + ": parameter count " + parameterCount
                            + " is outside [0, registerCount=" + registerCount
                            + "]");
        }
        if (frameBytes < 0 || frameBytes > MAX_FRAME_BYTES) {
            throw new IllegalArgumentException(
                    name + ": frame bytes " + frameBytes
                            + " is outside [0, " + MAX_FRAME_BYTES + "]");
        }
    }

    /**
     * The pc range {@code [entryPc(), endPc())} the function occupies in the
     * code array.
     *
     * @return the exclusive end pc
     */
    public int endPc(){
        return entryPc + codeLength;
    }

    /**
     * The source span of the instruction at the given pc, looked up in the
     * function's span table.
     *
     * @param pc the absolute code index
     * @return the source span of that instruction
     */
    public Span spanAt(
            int pc){
        return spanTable.spanAt(pc);
    }
}
