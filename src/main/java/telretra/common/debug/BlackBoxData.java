/*
 * Holds one debug snapshot and its parts (frames, variables, counters, trace lines, breakpoints, a
 * loop span, call counts) as final-field value classes whose constructors cut every string and
 * list to the MAX_ limits and clamp indexes. Consumers can therefore rely on bounded sizes and
 * in-range positions, whatever the producer passed in. Each of the eight types routes toString,
 * hashCode and equals through call sites built from RuntimeCompat.recordBootstrap and cached in
 * one 32-cell Linkage table. The first call of an operation on a type links its site, and later
 * calls reuse it. A linkage failure is cached too and is rethrown on every later call.
 */
package telretra.common.debug;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.common.Numbers;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.vm.debug.PointerTarget;

/**
 * Lists the same component names, in the same order, as the fields and as the semicolon-separated
 * string handed to the record bootstrap in toStringSite, hashCodeSite and equalsSite below.
 */
@RecordInfo({"cause", "code", "detail", "sources", "sourceId", "line", "frames", "globals", "counters", "trace", "viewIndex", "breakpoints", "loop", "slow"})
public final class BlackBoxData {
    // Stored as given; the constructor makes no null check on cause, counters or loop, unlike the
    // strings and lists, which fail on null when they are bounded.
    private final Cause cause;

    private final String code;

    private final String detail;

    private final List<String> sources;

    // Index into sources, clamped at construction into 0..sources.size()-1, or 0 when sources is
    // empty.
    private final int sourceId;

    // Never negative; a negative argument becomes 0.
    private final int line;

    // At most MAX_FRAMES frames, the last ones of the input, holding no more than
    // MAX_TOTAL_VARIABLES locals in all.
    private final List<Frame> frames;

    // At most MAX_VARIABLES entries, the first ones of the input; the MAX_TOTAL_VARIABLES budget
    // covers frame locals only, not these.
    private final List<Variable> globals;

    // Counters bounds its own call list, so nothing is clamped here.
    private final Counters counters;

    // At most MAX_TRACE entries, the first ones of the input.
    private final List<Line> trace;

    // Either -1 or a valid index into trace; with an empty trace it is always -1.
    private final int viewIndex;

    // At most MAX_ROWS entries, the first ones of the input; the positions inside each entry are
    // not checked.
    private final List<Breakpoint> breakpoints;

    // Not clamped against sources or trace; LoopSpan.NONE is the shared value with every component
    // zero.
    private final LoopSpan loop;

    private final boolean slow;

    public enum Cause {
        PAUSED, BREAKPOINT, STEP, FAULTED, OVERHEATED, SNAPSHOT
    }

    /**
     * Counters gathered for a snapshot.
     *
     * @param cycles          cycles consumed so far.
     * @param memoryPeakBytes peak memory in bytes.
     * @param calls           per-function call counts, at most MAX_ROWS.
     */
    @RecordInfo({"cycles", "memoryPeakBytes", "calls"})
    public static final class Counters {
        private final long cycles;

        private final long memoryPeakBytes;

        private final List<Call> calls;

        // Only calls is bounded; cycles and memoryPeakBytes are stored unchecked, including
        // negative values.
        public Counters(long cycles, long memoryPeakBytes, List<Call> calls) {
            // Keeps the first MAX_ROWS entries, so with 100 calls entries 64 to 99 are dropped.
            calls = bounded(calls, MAX_ROWS);
            this.cycles = cycles;
            this.memoryPeakBytes = memoryPeakBytes;
            this.calls = calls;
        }

        @Override
        public final String toString() {
            return toStringSite(this);
        }

        @Override
        public final int hashCode() {
            return hashCodeSite(this);
        }

        @Override
        public final boolean equals(Object o) {
            return equalsSite(this, o);
        }

        public long cycles() {
            return cycles;
        }

        public long memoryPeakBytes() {
            return memoryPeakBytes;
        }

        public List<Call> calls() {
            return calls;
        }

        // Resolves and caches the toString call site for Counters in cell 4, then invokes its
        // target on this record; the first call pays for linking and later calls only read the
        // cell.
        private static String toStringSite(Counters record) {
            // A plain volatile read with no lock: two threads may both see null and both link, but
            // keep lets only the first result into the cell.
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    // The bootstrap receives this class's lookup, the operation name, the exact
                    // method type, the record class and the component names joined by semicolons.
                    linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), Counters.class, "cycles;memoryPeakBytes;calls"), null);
                } catch (LinkageError error) {
                    // Only LinkageError is cached; site turns every non-Error failure into
                    // BootstrapMethodError, which is one, and other Errors pass through uncached
                    // so a later call tries again.
                    linked = Linkage.keep(4, null, error);
                }
            }
            try {
                // invokeExact needs the call-site type to be exactly (Counters)String; the String
                // cast and the Counters-typed argument provide that, and site has already checked
                // the target type.
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(record);
            } catch (Throwable thrown) {
                // Rethrows the cached LinkageError from get, or anything the target throws,
                // unchanged and without wrapping.
                throw Linkage.pass(thrown);
            }
        }

        // Looks up RuntimeCompat.recordBootstrap once and caches the handle in cell 5; all three
        // Counters site methods link through it.
        private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    // findStatic needs a static method with exactly the bootstrapType signature,
                    // or it throws.
                    linked = Linkage.keep(5, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    // A missing or inaccessible method is mapped to the matching LinkageError and
                    // cached, so every later get on cell 5 throws the same error.
                    linked = Linkage.keep(5, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(5, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        // Bootstrap signature (Lookup, String, MethodType, Object[]) returning CallSite;
        // findStatic matches it exactly.
        private static MethodType bootstrapType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        // Type (Counters)String: the shape site checks the returned target against and that
        // toStringSite invokes exactly.
        private static MethodType toStringType() {
            Class<?>[] parameters = {Counters.class};
            return MethodType.methodType(String.class, parameters);
        }

        // Same scheme as toStringSite, using cell 6 and an (Counters)int target.
        private static int hashCodeSite(Counters record) {
            Linkage linked = Linkage.cells.get(6);
            if (linked == null) {
                try {
                    linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), Counters.class, "cycles;memoryPeakBytes;calls"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(6, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(record);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {Counters.class};
            return MethodType.methodType(int.class, parameters);
        }

        // Same scheme using cell 7; the target takes the record and the other object, which may be
        // of any type or null.
        private static boolean equalsSite(Counters record, Object other) {
            Linkage linked = Linkage.cells.get(7);
            if (linked == null) {
                try {
                    linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), Counters.class, "cycles;memoryPeakBytes;calls"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(7, null, error);
                }
            }
            try {
                // The Object-typed second argument matches equalsType, so invokeExact links
                // without a type error.
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(record, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {Counters.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    // --- Limits (clamped at construction) -----------------------------------------

    public static final int MAX_NAME = 128;

    // Upper bound on detail, in UTF-16 chars.
    public static final int MAX_DETAIL = 2048;

    // Upper bound on each source path string, in chars.
    public static final int MAX_PATH = 256;

    // Most source paths kept; the first ones win.
    public static final int MAX_SOURCES = 16;

    // Most frames kept; unlike the other lists, the last ones win.
    public static final int MAX_FRAMES = 32;

    // Per-list cap applied to each frame's locals and to globals.
    public static final int MAX_VARIABLES = 64;

    // Cap on locals summed over all kept frames; globals are not counted.
    public static final int MAX_TOTAL_VARIABLES = 256;

    // Most value bytes stored in one Variable before truncated is forced on.
    public static final int MAX_VALUE_BYTES = 256;

    // Most trace entries kept, the first ones.
    public static final int MAX_TRACE = 256;

    // Cap shared by breakpoints and Counters.calls.
    public static final int MAX_ROWS = 64;

    // --- The snapshot -------------------------------------------------------------

    /**
     * Constructs an immutable snapshot with everything inside its limits.
     */
    public BlackBoxData(Cause cause, String code, String detail, List<String> sources, int sourceId, int line, List<Frame> frames, List<Variable> globals, Counters counters, List<Line> trace, int viewIndex, List<Breakpoint> breakpoints, LoopSpan loop, boolean slow) {
        // Each list or string is bounded before any index is clamped against it, because the
        // clamps read the bounded sizes.
        code = bounded(code, MAX_NAME);
        detail = bounded(detail, MAX_DETAIL);
        // Each path is cut to MAX_PATH first, then the list is cut to MAX_SOURCES; a null list or
        // a null path throws.
        sources = bounded(RuntimeCompat.streamToList(sources.stream().map(path -> bounded(path, MAX_PATH))), MAX_SOURCES);
        // Frames have already bounded their own locals to MAX_VARIABLES, so this step only trims
        // frame count and the total.
        frames = boundedFrames(frames);
        // Globals are cut to MAX_VARIABLES and do not share the MAX_TOTAL_VARIABLES budget.
        globals = bounded(globals, MAX_VARIABLES);
        trace = bounded(trace, MAX_TRACE);
        breakpoints = bounded(breakpoints, MAX_ROWS);
        // Example: with 3 sources, sourceId 7 becomes 2 and -4 becomes 0; with none, Math.max
        // keeps the upper bound at 0 so the result is 0.
        sourceId = Numbers.clamp(sourceId, 0, Math.max(0, sources.size() - 1));
        // Only the lower bound is enforced; the line is not checked against any source length.
        line = Math.max(0, line);
        // Upper bound trace.size()-1: with 10 entries, 15 becomes 9 and -5 becomes -1; an empty
        // trace gives the range -1..-1.
        viewIndex = Numbers.clamp(viewIndex, -1, trace.size() - 1);
        this.cause = cause;
        this.code = code;
        this.detail = detail;
        this.sources = sources;
        this.sourceId = sourceId;
        this.line = line;
        this.frames = frames;
        this.globals = globals;
        this.counters = counters;
        this.trace = trace;
        this.viewIndex = viewIndex;
        this.breakpoints = breakpoints;
        this.loop = loop;
        this.slow = slow;
    }

    /**
     * Keeps the last MAX_FRAMES frames, then drops locals from the tail of the earliest
     * frames until at most MAX_TOTAL_VARIABLES locals remain in total.
     */
    private static List<Frame> boundedFrames(List<Frame> frames) {
        // Keeps the tail: with 40 frames this keeps frames 8 to 39, and with 32 or fewer the list
        // is used as it is.
        List<Frame> kept = frames.size() <= MAX_FRAMES ? frames : frames.subList(frames.size() - MAX_FRAMES, frames.size());
        // Total locals across kept frames, each already at most MAX_VARIABLES, so the sum cannot
        // exceed 32 * 64.
        int total = 0;
        for (Frame frame : kept) {
            total += frame.locals().size();
        }
        List<Frame> result = new ArrayList<>(kept.size());
        for (Frame frame : kept) {
            // Drops locals from the frames first in list order. Example: five frames of 64 locals
            // total 320, so frame 0 loses min(64, 64) = 64 and total falls to 256; then excess is
            // 0 and the rest stay whole. With a total of 200, excess is negative and nothing
            // changes.
            int excess = Math.min(total - MAX_TOTAL_VARIABLES, frame.locals().size());
            if (excess > 0) {
                // Lowering total as frames are trimmed makes excess reach zero, so later frames
                // keep every local.
                total -= excess;
                // Cuts the end of this frame's locals; the Frame constructor runs again, but its
                // bounds are already met, so only the locals change.
                frame = new Frame(frame.function(), frame.sourceId(), frame.line(), frame.locals().subList(0, frame.locals().size() - excess));
            }
            result.add(frame);
        }
        // The copy goes through RuntimeCompat.listCopyOf, as the other lists do.
        return RuntimeCompat.listCopyOf(result);
    }

    // Cuts by UTF-16 char count, keeping the head: a 300-char name with max 128 keeps chars 0 to
    // 127; a null text throws.
    static String bounded(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max);
    }

    // Keeps the first max entries and passes the result through RuntimeCompat.listCopyOf, so the
    // subList view is not stored directly.
    static <T> List<T> bounded(List<T> list, int max) {
        return RuntimeCompat.listCopyOf(list.size() <= max ? list : list.subList(0, max));
    }

    @Override
    public final String toString() {
        return toStringSite(this);
    }

    @Override
    public final int hashCode() {
        return hashCodeSite(this);
    }

    @Override
    public final boolean equals(Object o) {
        return equalsSite(this, o);
    }

    public Cause cause() {
        return cause;
    }

    public String code() {
        return code;
    }

    public String detail() {
        return detail;
    }

    public List<String> sources() {
        return sources;
    }

    public int sourceId() {
        return sourceId;
    }

    public int line() {
        return line;
    }

    public List<Frame> frames() {
        return frames;
    }

    public List<Variable> globals() {
        return globals;
    }

    public Counters counters() {
        return counters;
    }

    public List<Line> trace() {
        return trace;
    }

    public int viewIndex() {
        return viewIndex;
    }

    public List<Breakpoint> breakpoints() {
        return breakpoints;
    }

    public LoopSpan loop() {
        return loop;
    }

    public boolean slow() {
        return slow;
    }

    // Links and caches the snapshot's toString site in cell 0; the component list names all
    // fourteen fields in declaration order.
    private static String toStringSite(BlackBoxData record) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), BlackBoxData.class, "cause;code;detail;sources;sourceId;line;frames;globals;counters;trace;viewIndex;breakpoints;loop;slow"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(record);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Cell 1 caches the bootstrap handle for the outer class; each nested type keeps a separate
    // handle in its own cell.
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType toStringType() {
        Class<?>[] parameters = {BlackBoxData.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Cell 2 holds the (BlackBoxData)int hashCode site.
    private static int hashCodeSite(BlackBoxData record) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), BlackBoxData.class, "cause;code;detail;sources;sourceId;line;frames;globals;counters;trace;viewIndex;breakpoints;loop;slow"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(record);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType hashCodeType() {
        Class<?>[] parameters = {BlackBoxData.class};
        return MethodType.methodType(int.class, parameters);
    }

    // Cell 3 holds the equals site; a failure to link either the handle or the site is cached
    // there and rethrown on every call.
    private static boolean equalsSite(BlackBoxData record, Object other) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), BlackBoxData.class, "cause;code;detail;sources;sourceId;line;frames;globals;counters;trace;viewIndex;breakpoints;loop;slow"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(record, other);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType equalsType() {
        Class<?>[] parameters = {BlackBoxData.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * One call frame with its locals.
     */
    @RecordInfo({"function", "sourceId", "line", "locals"})
    public static final class Frame {
        private final String function;

        private final int sourceId;

        private final int line;

        private final List<Variable> locals;

        // Cuts function to MAX_NAME and locals to their first MAX_VARIABLES; sourceId and line are
        // stored without range checks.
        public Frame(String function, int sourceId, int line, List<Variable> locals) {
            function = bounded(function, MAX_NAME);
            locals = bounded(locals, MAX_VARIABLES);
            this.function = function;
            this.sourceId = sourceId;
            this.line = line;
            this.locals = locals;
        }

        @Override
        public final String toString() {
            return toStringSite(this);
        }

        @Override
        public final int hashCode() {
            return hashCodeSite(this);
        }

        @Override
        public final boolean equals(Object o) {
            return equalsSite(this, o);
        }

        public String function() {
            return function;
        }

        public int sourceId() {
            return sourceId;
        }

        public int line() {
            return line;
        }

        public List<Variable> locals() {
            return locals;
        }

        // Frame uses cells 12 to 15; component string function;sourceId;line;locals.
        private static String toStringSite(Frame record) {
            Linkage linked = Linkage.cells.get(12);
            if (linked == null) {
                try {
                    linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), Frame.class, "function;sourceId;line;locals"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(12, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(record);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        // Cell 13 holds Frame's own bootstrap handle.
        private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(13);
            if (linked == null) {
                try {
                    linked = Linkage.keep(13, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(13, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(13, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = {Frame.class};
            return MethodType.methodType(String.class, parameters);
        }

        // Cell 14 holds the (Frame)int hashCode site.
        private static int hashCodeSite(Frame record) {
            Linkage linked = Linkage.cells.get(14);
            if (linked == null) {
                try {
                    linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), Frame.class, "function;sourceId;line;locals"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(14, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(record);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {Frame.class};
            return MethodType.methodType(int.class, parameters);
        }

        // Cell 15 holds the (Frame, Object)boolean equals site.
        private static boolean equalsSite(Frame record, Object other) {
            Linkage linked = Linkage.cells.get(15);
            if (linked == null) {
                try {
                    linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), Frame.class, "function;sourceId;line;locals"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(15, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(record, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {Frame.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    /**
     * One breakpoint position.
     */
    @RecordInfo({"sourceId", "line"})
    public static final class Breakpoint {
        private final int sourceId;

        private final int line;

        // No bounds: sourceId and line are stored as given, even if they match no source.
        public Breakpoint(int sourceId, int line) {
            this.sourceId = sourceId;
            this.line = line;
        }

        @Override
        public final String toString() {
            return toStringSite(this);
        }

        @Override
        public final int hashCode() {
            return hashCodeSite(this);
        }

        @Override
        public final boolean equals(Object o) {
            return equalsSite(this, o);
        }

        public int sourceId() {
            return sourceId;
        }

        public int line() {
            return line;
        }

        // Breakpoint uses cells 16 to 19; component string sourceId;line.
        private static String toStringSite(Breakpoint record) {
            Linkage linked = Linkage.cells.get(16);
            if (linked == null) {
                try {
                    linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), Breakpoint.class, "sourceId;line"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(16, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(record);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        // Cell 17 holds Breakpoint's bootstrap handle.
        private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(17);
            if (linked == null) {
                try {
                    linked = Linkage.keep(17, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(17, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(17, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = {Breakpoint.class};
            return MethodType.methodType(String.class, parameters);
        }

        // Cell 18 holds the (Breakpoint)int hashCode site.
        private static int hashCodeSite(Breakpoint record) {
            Linkage linked = Linkage.cells.get(18);
            if (linked == null) {
                try {
                    linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), Breakpoint.class, "sourceId;line"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(18, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(record);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {Breakpoint.class};
            return MethodType.methodType(int.class, parameters);
        }

        // Cell 19 holds the equals site.
        private static boolean equalsSite(Breakpoint record, Object other) {
            Linkage linked = Linkage.cells.get(19);
            if (linked == null) {
                try {
                    linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), Breakpoint.class, "sourceId;line"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(19, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(record, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {Breakpoint.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    /**
     * One entry of the execution trace.
     */
    @RecordInfo({"sourceId", "line", "depth", "restorable"})
    public static final class Line {
        private final int sourceId;

        private final int line;

        private final int depth;

        private final boolean restorable;

        // All four values are stored without checks.
        public Line(int sourceId, int line, int depth, boolean restorable) {
            this.sourceId = sourceId;
            this.line = line;
            this.depth = depth;
            this.restorable = restorable;
        }

        @Override
        public final String toString() {
            return toStringSite(this);
        }

        @Override
        public final int hashCode() {
            return hashCodeSite(this);
        }

        @Override
        public final boolean equals(Object o) {
            return equalsSite(this, o);
        }

        public int sourceId() {
            return sourceId;
        }

        public int line() {
            return line;
        }

        public int depth() {
            return depth;
        }

        public boolean restorable() {
            return restorable;
        }

        // Line uses cells 20 to 23; component string sourceId;line;depth;restorable.
        private static String toStringSite(Line record) {
            Linkage linked = Linkage.cells.get(20);
            if (linked == null) {
                try {
                    linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), Line.class, "sourceId;line;depth;restorable"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(20, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(record);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        // Cell 21 holds Line's bootstrap handle.
        private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(21);
            if (linked == null) {
                try {
                    linked = Linkage.keep(21, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(21, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(21, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = {Line.class};
            return MethodType.methodType(String.class, parameters);
        }

        // Cell 22 holds the (Line)int hashCode site.
        private static int hashCodeSite(Line record) {
            Linkage linked = Linkage.cells.get(22);
            if (linked == null) {
                try {
                    linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), Line.class, "sourceId;line;depth;restorable"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(22, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(record);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {Line.class};
            return MethodType.methodType(int.class, parameters);
        }

        // Cell 23 holds the equals site.
        private static boolean equalsSite(Line record, Object other) {
            Linkage linked = Linkage.cells.get(23);
            if (linked == null) {
                try {
                    linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), Line.class, "sourceId;line;depth;restorable"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(23, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(record, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {Line.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    /**
     * One loop: its source, its line span and a tick count.
     */
    @RecordInfo({"sourceId", "from", "to", "ticks"})
    public static final class LoopSpan {
        private final int sourceId;

        private final int from;

        private final int to;

        private final int ticks;

        // No ordering check: from may exceed to, and ticks may be negative.
        public LoopSpan(int sourceId, int from, int to, int ticks) {
            this.sourceId = sourceId;
            this.from = from;
            this.to = to;
            this.ticks = ticks;
        }

        @Override
        public final String toString() {
            return toStringSite(this);
        }

        @Override
        public final int hashCode() {
            return hashCodeSite(this);
        }

        @Override
        public final boolean equals(Object o) {
            return equalsSite(this, o);
        }

        public int sourceId() {
            return sourceId;
        }

        public int from() {
            return from;
        }

        public int to() {
            return to;
        }

        public int ticks() {
            return ticks;
        }

        // LoopSpan uses cells 8 to 11, between Counters and Frame; component string
        // sourceId;from;to;ticks.
        private static String toStringSite(LoopSpan record) {
            Linkage linked = Linkage.cells.get(8);
            if (linked == null) {
                try {
                    linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), LoopSpan.class, "sourceId;from;to;ticks"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(8, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(record);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        // Cell 9 holds LoopSpan's bootstrap handle.
        private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(9);
            if (linked == null) {
                try {
                    linked = Linkage.keep(9, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(9, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(9, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = {LoopSpan.class};
            return MethodType.methodType(String.class, parameters);
        }

        // Cell 10 holds the (LoopSpan)int hashCode site.
        private static int hashCodeSite(LoopSpan record) {
            Linkage linked = Linkage.cells.get(10);
            if (linked == null) {
                try {
                    linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), LoopSpan.class, "sourceId;from;to;ticks"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(10, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(record);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {LoopSpan.class};
            return MethodType.methodType(int.class, parameters);
        }

        // Cell 11 holds the equals site.
        private static boolean equalsSite(LoopSpan record, Object other) {
            Linkage linked = Linkage.cells.get(11);
            if (linked == null) {
                try {
                    linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), LoopSpan.class, "sourceId;from;to;ticks"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(11, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(record, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {LoopSpan.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }

        /** No loop: every component is zero. */
        public static final LoopSpan NONE = new LoopSpan(0, 0, 0, 0);
    }

    /**
     * One function's call count.
     */
    @RecordInfo({"function", "count"})
    public static final class Call {
        private final String function;

        private final int count;

        // Cuts function to MAX_NAME; count is stored unchecked.
        public Call(String function, int count) {
            function = bounded(function, MAX_NAME);
            this.function = function;
            this.count = count;
        }

        @Override
        public final String toString() {
            return toStringSite(this);
        }

        @Override
        public final int hashCode() {
            return hashCodeSite(this);
        }

        @Override
        public final boolean equals(Object o) {
            return equalsSite(this, o);
        }

        public String function() {
            return function;
        }

        public int count() {
            return count;
        }

        // Call uses cells 24 to 27; component string function;count.
        private static String toStringSite(Call record) {
            Linkage linked = Linkage.cells.get(24);
            if (linked == null) {
                try {
                    linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), Call.class, "function;count"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(24, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(record);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        // Cell 25 holds Call's bootstrap handle.
        private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(25);
            if (linked == null) {
                try {
                    linked = Linkage.keep(25, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(25, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(25, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = {Call.class};
            return MethodType.methodType(String.class, parameters);
        }

        // Cell 26 holds the (Call)int hashCode site.
        private static int hashCodeSite(Call record) {
            Linkage linked = Linkage.cells.get(26);
            if (linked == null) {
                try {
                    linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), Call.class, "function;count"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(26, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(record);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {Call.class};
            return MethodType.methodType(int.class, parameters);
        }

        // Cell 27 holds the equals site.
        private static boolean equalsSite(Call record, Object other) {
            Linkage linked = Linkage.cells.get(27);
            if (linked == null) {
                try {
                    linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), Call.class, "function;count"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(27, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(record, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {Call.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    /**
     * A snapshot of one variable's stored bytes.
     *
     * <p>The bytes are kept read-only and cut to at most MAX_VALUE_BYTES; {@code truncated}
     * is set when they were cut. {@code target} is copied with its names bounded.
     */
    @RecordInfo({"name", "typeSpelling", "bytes", "truncated", "uninitialised", "target"})
    public static final class Variable {
        private final String name;

        private final String typeSpelling;

        private final ByteBuffer bytes;

        private final boolean truncated;

        private final boolean uninitialised;

        private final PointerTarget target;

        // Bounds both strings, caps and freezes the bytes, and rebuilds target with bounded names;
        // a null bytes or target throws.
        public Variable(String name, String typeSpelling, ByteBuffer bytes, boolean truncated, boolean uninitialised, PointerTarget target) {
            name = bounded(name, MAX_NAME);
            typeSpelling = bounded(typeSpelling, MAX_NAME);
            // remaining counts from the buffer's position: a 300-byte buffer at position 0 yields
            // a 256-byte slice and truncated true, and 256 bytes stays whole.
            if (bytes.remaining() > MAX_VALUE_BYTES) {
                // Only ever raises the flag: a caller's true is kept even when nothing is cut
                // here.
                truncated = true;
                // The slice starts at the caller's current position, not at index 0, so bytes
                // before the position are excluded.
                bytes = RuntimeCompat.byteBufferSlice(bytes, bytes.position(), MAX_VALUE_BYTES);
            }
            // The read-only view shares content with the buffer it is taken from, but it has its
            // own position and limit, so later moves of the caller's buffer do not change what is
            // stored.
            bytes = bytes.asReadOnlyBuffer();
            // Only name and function are cut to MAX_NAME; kind, index and offset are passed
            // through unchanged.
            target = new PointerTarget(target.kind(), bounded(target.name(), MAX_NAME), bounded(target.function(), MAX_NAME), target.index(), target.offset());
            this.name = name;
            this.typeSpelling = typeSpelling;
            this.bytes = bytes;
            this.truncated = truncated;
            this.uninitialised = uninitialised;
            this.target = target;
        }

        // Uses PointerTarget.NONE when there is no pointer target.
        public static Variable of(String name, String typeSpelling, byte[] value, boolean truncated, boolean uninitialised) {
            return of(name, typeSpelling, value, truncated, uninitialised, PointerTarget.NONE);
        }

        public static Variable of(String name, String typeSpelling, byte[] value, boolean truncated, boolean uninitialised, PointerTarget target) {
            // The clone keeps later writes to the caller's array out of the snapshot.
            return new Variable(name, typeSpelling, ByteBuffer.wrap(value.clone()), truncated, uninitialised, target);
        }

        // Copies from the stored buffer's current position to its limit, so it returns at most
        // MAX_VALUE_BYTES bytes.
        public byte[] toArray() {
            byte[] copy = new byte[bytes.remaining()];
            // duplicate reads through a separate position, so repeated calls return the same
            // bytes.
            bytes.duplicate().get(copy);
            return copy;
        }

        @Override
        public final String toString() {
            return toStringSite(this);
        }

        @Override
        public final int hashCode() {
            return hashCodeSite(this);
        }

        @Override
        public final boolean equals(Object o) {
            return equalsSite(this, o);
        }

        public String name() {
            return name;
        }

        public String typeSpelling() {
            return typeSpelling;
        }

        // The shared read-only buffer itself: a caller that advances its position shortens later
        // toArray copies.
        public ByteBuffer bytes() {
            return bytes;
        }

        public boolean truncated() {
            return truncated;
        }

        public boolean uninitialised() {
            return uninitialised;
        }

        public PointerTarget target() {
            return target;
        }

        // Variable uses cells 28 to 31; component string
        // name;typeSpelling;bytes;truncated;uninitialised;target.
        private static String toStringSite(Variable record) {
            Linkage linked = Linkage.cells.get(28);
            if (linked == null) {
                try {
                    linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), Variable.class, "name;typeSpelling;bytes;truncated;uninitialised;target"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(28, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(record);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        // Cell 29 holds Variable's bootstrap handle.
        private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(29);
            if (linked == null) {
                try {
                    linked = Linkage.keep(29, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(29, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(29, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = {Variable.class};
            return MethodType.methodType(String.class, parameters);
        }

        // Cell 30 holds the (Variable)int hashCode site.
        private static int hashCodeSite(Variable record) {
            Linkage linked = Linkage.cells.get(30);
            if (linked == null) {
                try {
                    linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), Variable.class, "name;typeSpelling;bytes;truncated;uninitialised;target"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(30, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(record);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {Variable.class};
            return MethodType.methodType(int.class, parameters);
        }

        // Cell 31 holds the equals site.
        private static boolean equalsSite(Variable record, Object other) {
            Linkage linked = Linkage.cells.get(31);
            if (linked == null) {
                try {
                    linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), Variable.class, "name;typeSpelling;bytes;truncated;uninitialised;target"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(31, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(record, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {Variable.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    // One cache entry: either the linked value (a MethodHandle or CallSite) or the LinkageError
    // raised while linking it.
    private static final class Linkage {
        /**
         * Four cells per type, eight types: 0-3 BlackBoxData, 4-7 Counters, 8-11 LoopSpan, 12-15
         * Frame, 16-19 Breakpoint, 20-23 Line, 24-27 Call, 28-31 Variable; within each block the
         * order is toString, handle, hashCode, equals.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(32);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns whatever entry ends up in the cell, so a thread that loses the race uses the
         * winner's site or error instead of its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means a filled cell is never replaced, whether it holds a
            // site or a cached failure.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same cached error on each call, so a failed link stays failed for the life
         * of the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type, class, component names) and checks that the
         * result is a usable call site.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Rejects a bootstrap that returns something other than a CallSite; site wraps the
                // ClassCastException in BootstrapMethodError.
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                // arguments[2] is the requested MethodType; a target of another type would make
                // the later invokeExact fail, so the mismatch is caught here and wrapped as well.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors, including LinkageErrors from the bootstrap, propagate unwrapped.
                throw error;
            } catch (Throwable thrown) {
                // Any other exception becomes a BootstrapMethodError with it as the cause, which
                // the callers catch and cache as a LinkageError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to the LinkageError that the matching bytecode linkage
         * would raise.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is, keeping its type.
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            // The default is IncompatibleClassChangeError, replaced for IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException by their Error counterparts.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Chains the original cause if there is one, otherwise the exception itself, so the
            // stack trace keeps the lookup failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable without declaring it: T is inferred as RuntimeException at each
         * call, so a checked exception passes the type checker. It never returns, and the
         * RuntimeException return type lets callers write throw pass(e) to end the path.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
