package telretra.lang.vm;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FunctionAddress;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.bytecode.Opcode;
import telretra.lang.bytecode.RegisterDebugInfo;
import telretra.lang.bytecode.Serializer;
import telretra.lang.bytecode.VerificationProblem;
import telretra.lang.bytecode.VerificationRule;
import telretra.lang.bytecode.Verifier;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.source.Span;

/**
 * The Telretra virtual machine: a register-based interpreter over verified bytecode.
 *
 * <p>Values live in one array of 64-bit registers, each frame owning a window of it; call frames
 * are five-word records in a side array, each with the guest stack pointer of its frame.
 */
public final class VirtualMachine {
    /**
     * Ints per frame record in the side call stack — what {@link #FRAME_FUNCTION} …
     * {@link #FRAME_POINTER} name.
     */
    private static final int FRAME_WORDS = 5;

    private static final int FRAME_FUNCTION = 0;
    private static final int FRAME_RETURN_PC = 1;
    private static final int FRAME_CALLER_BASE = 2;
    private static final int FRAME_DESTINATION = 3;
    private static final int FRAME_POINTER = 4;

    /** Initial register-file size; grows on demand up to the bytes-configured ceiling. */
    private static final int INITIAL_REGISTERS = 256;

    /** Initial frame-record capacity; doubles on demand. */
    private static final int INITIAL_FRAMES = 64;

    /** The code words a (direct or indirect) CALL instruction occupies. */
    private static final int CALL_LENGTH = 4;

    /**
     * The most allocation notes one leak report carries — the complete count stays in the summary.
     */
    private static final int MAX_LEAK_NOTES = 16;

    /**
     * {@code 2^31} — the upper bound of the signed 32-bit conversions.
     */
    private static final double TWO_POW_31 = 2147483648.0;

    /**
     * {@code 2^32} — the upper bound of the unsigned 32-bit conversions.
     */
    private static final double TWO_POW_32 = 4294967296.0;

    /**
     * {@code 2^63} — the bounds of the signed 64-bit conversions.
     */
    private static final double TWO_POW_63 = 9223372036854775808.0;

    /**
     * {@code 2^64} — the upper bound of the unsigned 64-bit conversions.
     */
    private static final double TWO_POW_64 = 18446744073709551616.0;

    /**
     * The host-state key under which an invocation keeps its call pack.
     */
    public static final String INVOKE_KEY = "vm.invoke";

    /**
     * The call-pack size at entry: function index and peak-heap mark; the return value is
     * appended when the function returns.
     */
    private static final int CALL_BYTES = 12;

    /**
     * The reserved name prefix; {@link #invoke} will not reach functions named with it.
     */
    public static final String RESERVED_PREFIX = "__telretra_";

    private final BytecodeProgram program;
    /* package */ final VmOptions options;
    private final SyscallTable table;
    private final SyscallTable.SyscallBinding[] bindings;

    /**
     * The program's code words, indexed directly by the loop.
     */
    private final int[] code;

    private final int[] functionEntry;
    private final int[] functionRegisters;
    private final int widestRegisterWindow;
    private final int[] functionParameters;
    private final int[] functionFrameSize;
    /* package */ final VmMemory memory;
    private final boolean pedagogical;
    private final int maxRegisters;
    private final byte[] identity;

    // The reusable syscall context — one object for the whole VM.
    private final Invocation invocation = new Invocation();

    /**
     * The register file; each frame owns a window starting at its base.
     */
    /* package */ long[] registers;

    private int[] frames;
    private int frameCount;

    // Execution state.
    /* package */ int pc;
    private int frameBase;
    private int stackPointer;
    private long peakStackBytes;
    /* package */ long cycles;
    private VmStatus status = VmStatus.RUNNING;
    /* package */ int exitCode;
    private @Nullable Diagnostic fault;

    /*
     * Pedagogical warnings.
     */
    /* package */ final List<Diagnostic> diagnostics = new ArrayList<>();
    private final BitSet warnedPcs = new BitSet();

    /*
     * Host channels.
     */
    private long randomState;
    private byte[] consoleBytes = new byte[256];
    /* package */ int consoleLength;
    /* package */ final Map<String, byte[]> hostState = new LinkedHashMap<>();

    private int pendingDestination = -1;
    private int lastReturnDestination = -1;

    private @Nullable ExecutionTrace trace;
    private @Nullable List<BitSet> instructionStarts;

    private VirtualMachine(
            BytecodeProgram program,
            SyscallTable table,
            VmOptions options,
            List<SyscallTable.@Nullable SyscallBinding> resolved) {
        this.program = program;
        this.options = options;
        this.table = table;
        this.pedagogical = options.pedagogicalMode();
        this.maxRegisters = options.registerFileBytes() / 8;

        this.bindings = new SyscallTable.SyscallBinding[resolved.size()];
        for (int i = 0; i < resolved.size(); i++) {
            SyscallTable.SyscallBinding binding = resolved.get(i);
            if (binding == null) {
                throw new IllegalArgumentException(unresolvedBinding(i));
            }
            bindings[i] = binding;
        }

        this.code = program.code();
        List<FunctionInfo> functions = program.functions();
        this.functionEntry = new int[functions.size()];
        this.functionRegisters = new int[functions.size()];
        this.functionParameters = new int[functions.size()];
        this.functionFrameSize = new int[functions.size()];
        for (int i = 0; i < functions.size(); i++) {
            FunctionInfo function = functions.get(i);
            functionEntry[i] = function.entryPc();
            functionRegisters[i] = function.registerCount();
            functionParameters[i] = function.parameterCount();
            functionFrameSize[i] = VmMemory.frameFootprint(function.frameBytes());
        }

        int widest = 0;
        for (int registerCount : functionRegisters) {
            widest = Math.max(widest, registerCount);
        }
        this.widestRegisterWindow = widest;
        this.memory = VmMemory.create(program, options);
        this.identity = identity(program, options);

        this.registers = new long[Math.max(INITIAL_REGISTERS, functionRegisters[program.entryFunction()])];
        this.frames = new int[INITIAL_FRAMES * FRAME_WORDS];
        this.randomState = options.seed();

        enterBottomFrame(program.entryFunction());
    }

    /**
     * Enters the bottom frame: return pc and destination {@code -1}, so its return halts the
     * machine. An entry whose frame cannot fit the stack faults instead and pushes no record.
     */
    private void enterBottomFrame(int function) {
        this.stackPointer = memory.size();
        this.pc = functionEntry[function];
        this.frameBase = 0;
        int pointer = stackPointer - functionFrameSize[function];
        if (pointer < memory.stackStart()) {
            fail(stackOverflow(this.pc, function, 0, "bytes"));
            return;
        }
        this.stackPointer = pointer;
        this.peakStackBytes = (long) memory.size() - pointer;
        pushFrame(function, -1, 0, -1, pointer);
        memory.enterFrame(pointer, functionFrameSize[function], function);
    }

    /**
     * Loads a program: verification, syscall resolution and the static-data check run here. A
     * refusal returns the findings instead of a machine.
     */
    public static LoadResult load(BytecodeProgram program, SyscallTable table, VmOptions options) {
        List<VerificationProblem> problems = new ArrayList<>(Verifier.verify(program));
        List<SyscallTable.@Nullable SyscallBinding> resolved = table.resolve(program.syscalls(), problems);
        // Static data must fit in the memory left after the stack and 4096 reserved bytes.
        long staticBytes = VmMemory.staticBytes(program);
        long available = (long) options.memoryBytes() - options.stackBytes() - VmMemory.PAGE_SIZE;
        if (staticBytes > available) {
            problems.add(new VerificationProblem(
                    -1,
                    -1,
                    VerificationRule.STATIC_DATA_TOO_LARGE,
                    staticDataTooLarge(staticBytes, available)));
        }
        if (!problems.isEmpty()) {
            return new LoadResult.Refused(problems);
        }
        return new LoadResult.Loaded(new VirtualMachine(program, table, options, resolved));
    }

    private static byte[] identity(BytecodeProgram program, VmOptions options) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(Serializer.toBytes(program));
            digest.update(options.toString().getBytes(StandardCharsets.UTF_8));
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is mandatory on every JVM", e);
        }
    }

    /**
     * Runs a named top-level function with the given arguments within a cycle budget.
     *
     * <p>The function enters as the bottom frame; its return halts the machine and records the
     * return value, which {@link #invokeResult()} decodes. On fault, suspension or budget
     * exhaustion the state stays live and can be driven on with {@link #step()}/{@link #run(long)}.
     *
     * @throws IllegalStateException if the machine is not in its fresh entry state
     * @throws IllegalArgumentException if the budget is negative, the name is unknown or reserved,
     *     or the argument count is wrong
     */
    public InvokeResult invoke(String name, long budget, long... arguments) {
        requireFresh("invoke");
        if (budget < 0) {
            throw new IllegalArgumentException(negativeCycleBudget(budget));
        }
        FunctionInfo target = program.findFunction(name);
        if (target == null || name.startsWith(RESERVED_PREFIX)) {
            throw new IllegalArgumentException(unknownFunction(name));
        }
        if (arguments.length != target.parameterCount()) {
            throw new IllegalArgumentException(
                    argumentCountMismatch(name, target.parameterCount(), arguments.length));
        }

        int function = program.functionAt(target.entryPc());
        // The call pack: function index and the peak-heap mark at entry.
        hostState.put(
                INVOKE_KEY,
                ByteBuffer.allocate(CALL_BYTES)
                        .putInt(function)
                        .putLong(memory.peakHeapBytes())
                        .array());
        frameCount = 0;
        enterBottomFrame(function);

        if (status == VmStatus.RUNNING) {
            if (functionRegisters[function] > registers.length) {
                growRegisters(functionRegisters[function]);
            }
            System.arraycopy(arguments, 0, registers, 0, arguments.length);
            run(budget);
        }
        return invokeResult();
    }

    /**
     * Decodes the call pack into the invocation's outcome, from wherever the run stopped.
     */
    public InvokeResult invokeResult() {
        byte[] pack = hostState.get(INVOKE_KEY);
        if (pack == null) {
            throw new IllegalStateException("The VM was not entered through invoke");
        }
        @Nullable Diagnostic current = this.fault;
        if (status == VmStatus.FAULTED && current != null) {
            return new InvokeResult.Faulted(current);
        }
        if (status == VmStatus.HALTED && pack.length == 20) {
            ByteBuffer in = ByteBuffer.wrap(pack);
            return new InvokeResult.Returned(
                    in.getLong(12),
                    peakStackBytes,
                    memory.peakHeapBytes() - in.getLong(4));
        }
        return new InvokeResult.Stopped(status);
    }

    /**
     * Allocates a heap cell holding the given bytes for a host to pass as a function argument.
     * Returns 0 when the heap cannot fit the cell.
     *
     * @throws IllegalStateException if the machine is not in its fresh entry state
     */
    public long allocateArgument(byte[] bytes) {
        requireFresh("allocate an argument");
        long address = memory.allocateRuntimeCell(bytes.length);
        if (address != 0) {
            memory.copyIn((int) address, bytes, 0, bytes.length);
            memory.markInitialised((int) address, bytes.length);
        }
        return address;
    }

    /**
     * Allows host entry only on a freshly loaded machine that has not run yet.
     *
     * @throws IllegalStateException describing the operation and the current status
     */
    private void requireFresh(String operation) {
        int entry = program.entryFunction();
        if (status != VmStatus.RUNNING
                || hostState.containsKey(INVOKE_KEY)
                || cycles != 0
                || frameCount != 1
                || currentFunction() != entry
                || functionFrameSize[entry] != 0) {
            throw new IllegalStateException(notFresh(operation, String.valueOf(status)));
        }
    }

    /**
     * Appends an invocation's return value to the call pack, if there is one.
     */
    private void recordReturn(long value) {
        byte[] pack = hostState.get(INVOKE_KEY);
        if (pack != null) {
            hostState.put(
                    INVOKE_KEY,
                    ByteBuffer.allocate(pack.length + 8)
                            .put(pack)
                            .putLong(value)
                            .array());
        }
    }

    /**
     * Executes one instruction.
     */
    public VmStatus step() {
        return run(1);
    }

    /**
     * Executes until the cycle budget is spent or the machine halts, faults or suspends. The hot
     * opcodes are handled inline; the rest go through {@link #executeSlow}.
     */
    public VmStatus run(long budget) {
        if (budget < 0) {
            throw new IllegalArgumentException(negativeRunBudget(budget));
        }
        if (status != VmStatus.RUNNING) {
            return status;
        }

        final int[] cd = this.code;
        final VmMemory mem = this.memory;
        final boolean debug = this.pedagogical;
        final ExecutionTrace listener = this.trace;
        long[] r = this.registers;
        int base = this.frameBase;
        int p = this.pc;
        long executed = this.cycles;
        long stop = executed + budget;
        if (stop < executed) { // budget overflowed the cycle axis: effectively unbounded
            stop = Long.MAX_VALUE;
        }
        VmStatus outcome = VmStatus.RUNNING;

        loop:
        while (executed < stop) {
            int instructionPc = p;
            executed++;
            switch (cd[p]) {
                case 0 -> p++;
                case 1 -> {
                    r[base + cd[p + 1]] = r[base + cd[p + 2]];
                    p += 3;
                }
                case 2, 4 -> {
                    r[base + cd[p + 1]] = cd[p + 2];
                    p += 3;
                }
                case 3, 5 -> {
                    r[base + cd[p + 1]] = (cd[p + 2] & 0xFFFFFFFFL) | ((long) cd[p + 3] << 32);
                    p += 4;
                }
                case 6 -> {
                    int a = (int) r[base + cd[p + 2]];
                    int b = (int) r[base + cd[p + 3]];
                    int sum = a + b;
                    if (debug && ((a ^ sum) & (b ^ sum)) < 0) {
                        overflow(p, "int", a, "+", b, sum);
                    }
                    r[base + cd[p + 1]] = sum;
                    p += 4;
                }
                case 7 -> {
                    int a = (int) r[base + cd[p + 2]];
                    int b = (int) r[base + cd[p + 3]];
                    int diff = a - b;
                    if (debug && ((a ^ b) & (a ^ diff)) < 0) {
                        overflow(p, "int", a, "-", b, diff);
                    }
                    r[base + cd[p + 1]] = diff;
                    p += 4;
                }
                case 8 -> {
                    int a = (int) r[base + cd[p + 2]];
                    int b = (int) r[base + cd[p + 3]];
                    long wide = (long) a * b;
                    int product = (int) wide;
                    if (debug && product != wide) {
                        overflow(p, "int", a, "*", b, product);
                    }
                    r[base + cd[p + 1]] = product;
                    p += 4;
                }
                case 13 -> {
                    long a = r[base + cd[p + 2]];
                    long b = r[base + cd[p + 3]];
                    long sum = a + b;
                    if (debug && ((a ^ sum) & (b ^ sum)) < 0) {
                        overflow(p, "long", a, "+", b, sum);
                    }
                    r[base + cd[p + 1]] = sum;
                    p += 4;
                }
                case 14 -> {
                    long a = r[base + cd[p + 2]];
                    long b = r[base + cd[p + 3]];
                    long diff = a - b;
                    if (debug && ((a ^ b) & (a ^ diff)) < 0) {
                        overflow(p, "long", a, "-", b, diff);
                    }
                    r[base + cd[p + 1]] = diff;
                    p += 4;
                }
                case 15 -> {
                    long a = r[base + cd[p + 2]];
                    long b = r[base + cd[p + 3]];
                    long product = a * b;
                    if (debug && RuntimeCompat.multiplyHigh(a, b) != (product >> 63)) {
                        overflow(p, "long", a, "*", b, product);
                    }
                    r[base + cd[p + 1]] = product;
                    p += 4;
                }
                case 20 -> {
                    r[base + cd[p + 1]] = (int) r[base + cd[p + 2]] & (int) r[base + cd[p + 3]];
                    p += 4;
                }
                case 21 -> {
                    r[base + cd[p + 1]] = (int) r[base + cd[p + 2]] | (int) r[base + cd[p + 3]];
                    p += 4;
                }
                case 23 -> {
                    r[base + cd[p + 1]] = r[base + cd[p + 2]] & r[base + cd[p + 3]];
                    p += 4;
                }
                case 36 -> {
                    r[base + cd[p + 1]] =
                            (int) r[base + cd[p + 2]] == (int) r[base + cd[p + 3]] ? 1L : 0L;
                    p += 4;
                }
                case 37 -> {
                    r[base + cd[p + 1]] =
                            (int) r[base + cd[p + 2]] != (int) r[base + cd[p + 3]] ? 1L : 0L;
                    p += 4;
                }
                case 38 -> {
                    r[base + cd[p + 1]] =
                            (int) r[base + cd[p + 2]] < (int) r[base + cd[p + 3]] ? 1L : 0L;
                    p += 4;
                }
                case 40 -> {
                    r[base + cd[p + 1]] =
                            (int) r[base + cd[p + 2]] <= (int) r[base + cd[p + 3]] ? 1L : 0L;
                    p += 4;
                }
                case 42 -> {
                    r[base + cd[p + 1]] = r[base + cd[p + 2]] == r[base + cd[p + 3]] ? 1L : 0L;
                    p += 4;
                }
                case 43 -> {
                    r[base + cd[p + 1]] = r[base + cd[p + 2]] != r[base + cd[p + 3]] ? 1L : 0L;
                    p += 4;
                }
                case 44 -> {
                    r[base + cd[p + 1]] = r[base + cd[p + 2]] < r[base + cd[p + 3]] ? 1L : 0L;
                    p += 4;
                }
                case 45 -> {
                    r[base + cd[p + 1]] = Long.compareUnsigned(r[base + cd[p + 2]], r[base + cd[p + 3]]) < 0 ? 1L : 0L;
                    p += 4;
                }
                case 46 -> {
                    r[base + cd[p + 1]] = r[base + cd[p + 2]] <= r[base + cd[p + 3]] ? 1L : 0L;
                    p += 4;
                }
                // Loads: destination, address register, offset.
                case 92 -> {
                    long address = r[base + cd[p + 2]] + cd[p + 3];
                    if (!mem.checkLoad(address, 1)) {
                        outcome = fail(mem.faultDiagnostic(spanAt(p)));
                        break loop;
                    }
                    r[base + cd[p + 1]] = mem.getByte((int) address);
                    p += 4;
                }
                case 93 -> {
                    long address = r[base + cd[p + 2]] + cd[p + 3];
                    if (!mem.checkLoad(address, 1)) {
                        outcome = fail(mem.faultDiagnostic(spanAt(p)));
                        break loop;
                    }
                    r[base + cd[p + 1]] = mem.getByte((int) address) & 0xFFL;
                    p += 4;
                }
                case 96, 98 -> {
                    long address = r[base + cd[p + 2]] + cd[p + 3];
                    if (!mem.checkLoad(address, 4)) {
                        outcome = fail(mem.faultDiagnostic(spanAt(p)));
                        break loop;
                    }
                    r[base + cd[p + 1]] = mem.getInt((int) address);
                    p += 4;
                }
                case 97, 99 -> {
                    long address = r[base + cd[p + 2]] + cd[p + 3];
                    if (!mem.checkLoad(address, 8)) {
                        outcome = fail(mem.faultDiagnostic(spanAt(p)));
                        break loop;
                    }
                    r[base + cd[p + 1]] = mem.getLong((int) address);
                    p += 4;
                }
                // Stores: address register, value register, offset.
                case 100 -> {
                    long address = r[base + cd[p + 1]] + cd[p + 3];
                    if (!mem.checkStore(address, 1)) {
                        outcome = fail(mem.faultDiagnostic(spanAt(p)));
                        break loop;
                    }
                    mem.putByte((int) address, (byte) r[base + cd[p + 2]]);
                    p += 4;
                }
                case 102, 104 -> {
                    long address = r[base + cd[p + 1]] + cd[p + 3];
                    if (!mem.checkStore(address, 4)) {
                        outcome = fail(mem.faultDiagnostic(spanAt(p)));
                        break loop;
                    }
                    mem.putInt((int) address, (int) r[base + cd[p + 2]]);
                    p += 4;
                }
                case 103, 105 -> {
                    long address = r[base + cd[p + 1]] + cd[p + 3];
                    if (!mem.checkStore(address, 8)) {
                        outcome = fail(mem.faultDiagnostic(spanAt(p)));
                        break loop;
                    }
                    mem.putLong((int) address, r[base + cd[p + 2]]);
                    p += 4;
                }
                case 106 -> {
                    r[base + cd[p + 1]] = (long) frames[(frameCount - 1) * FRAME_WORDS + FRAME_POINTER] + cd[p + 2];
                    p += 3;
                }
                case 107 -> {
                    r[base + cd[p + 1]] = mem.globalAddress(cd[p + 2]);
                    p += 3;
                }
                case 112 -> p = cd[p + 1];
                case 113 -> p = r[base + cd[p + 1]] != 0 ? cd[p + 2] : p + 3;
                case 114 -> p = r[base + cd[p + 1]] == 0 ? cd[p + 2] : p + 3;
                // Direct (116) and indirect (117) calls: callee, argument window offset, destination.
                case 116, 117 -> {
                    int callee;
                    if (cd[p] == 116) {
                        callee = cd[p + 1];
                    } else {
                        long address = r[base + cd[p + 1]];
                        callee = FunctionAddress.indexOf(address, functionEntry.length);
                        if (callee < 0) {
                            outcome = fail(at(DiagnosticCode.INVALID_FUNCTION_POINTER, p, "address", address));
                            break loop;
                        }
                        int available =
                                functionRegisters[frames[(frameCount - 1) * FRAME_WORDS + FRAME_FUNCTION]] - cd[p + 2];
                        if (functionParameters[callee] > available) {
                            outcome = fail(signatureMismatch(p, address, callee, available));
                            break loop;
                        }
                    }
                    int newBase = base + cd[p + 2];
                    int destination = cd[p + 3];
                    if (frameCount >= options.maxCallDepth()) {
                        outcome = fail(stackOverflow(p, callee, frameCount, "frames"));
                        break loop;
                    }
                    int pointer = stackPointer - functionFrameSize[callee];
                    if (pointer < mem.stackStart()) {
                        outcome = fail(stackOverflow(p, callee, frameCount, "bytes"));
                        break loop;
                    }
                    int window = newBase + functionRegisters[callee];
                    if (window > r.length) {
                        if (window > maxRegisters) {
                            outcome = fail(stackOverflow(p, callee, frameCount, "registers"));
                            break loop;
                        }
                        r = growRegisters(window);
                    }
                    // The callee's non-parameter registers start out zero.
                    Arrays.fill(r, newBase + functionParameters[callee], window, 0L);
                    pushFrame(callee, p + CALL_LENGTH, base, destination, pointer);
                    stackPointer = pointer;
                    peakStackBytes = Math.max(peakStackBytes, (long) mem.size() - pointer);
                    mem.enterFrame(pointer, functionFrameSize[callee], callee);
                    base = newBase;
                    p = functionEntry[callee];
                    executed++;
                }
                case 118, 119 -> {
                    boolean hasValue = cd[p] == 118;
                    long value = hasValue ? r[base + cd[p + 1]] : 0;
                    int popping = (frameCount - 1) * FRAME_WORDS;
                    int function = frames[popping + FRAME_FUNCTION];
                    int pointer = frames[popping + FRAME_POINTER];
                    mem.leaveFrame(pointer, functionFrameSize[function], function, p);
                    stackPointer = pointer + functionFrameSize[function];
                    frameCount--;
                    if (frameCount == 0) {
                        this.exitCode = (int) value;
                        lastReturnDestination = -1;
                        outcome = VmStatus.HALTED;
                        // Invocations keep the return value in their call pack.
                        recordReturn(value);
                        reportLeaks();
                        if (listener != null) {
                            traceInstruction(instructionPc, base, r, listener);
                        }
                        break loop;
                    }
                    int destination = frames[popping + FRAME_DESTINATION];
                    p = frames[popping + FRAME_RETURN_PC];
                    base = frames[popping + FRAME_CALLER_BASE];
                    if (hasValue) {
                        r[base + destination] = value;
                        lastReturnDestination = destination;
                    } else {
                        lastReturnDestination = -1;
                    }
                }
                case 120 -> {
                    SyscallTable.SyscallBinding binding = bindings[cd[p + 1]];
                    // The syscall sees the machine state as of this instruction.
                    frameBase = base;
                    pc = p;
                    this.cycles = executed;
                    invocation.begin(base + cd[p + 2], binding.descriptor().argumentCount());
                    binding.syscall().invoke(invocation);
                    // The declared cost is paid whatever the outcome, plus any extra charge.
                    executed += binding.descriptor().cost() - 1 + invocation.extraCycles;
                    if (invocation.faulted) {
                        outcome = VmStatus.FAULTED;
                        break loop;
                    }
                    if (invocation.halted) {
                        outcome = VmStatus.HALTED;
                        reportLeaks();
                        if (listener != null) {
                            listener.executed(instructionPc, -1, 0);
                        }
                        break loop;
                    }
                    if (invocation.suspended) {
                        // A suspending syscall must leave no side effects behind.
                        if (invocation.extraCycles != 0 || consoleLength != invocation.consoleLengthAtBegin) {
                            throw new IllegalStateException(syscallNotSuspendable(binding.descriptor().name()));
                        }
                        pendingDestination = cd[p + 3];
                        outcome = VmStatus.SUSPENDED;
                        break loop;
                    }
                    r[base + cd[p + 3]] = invocation.result;
                    p += 4;
                }
                case 123 -> {
                    r[base + cd[p + 1]] = r[base + cd[p + 2]] + r[base + cd[p + 3]];
                    p += 4;
                }
                case 124 -> {
                    r[base + cd[p + 1]] = r[base + cd[p + 2]] - r[base + cd[p + 3]];
                    p += 4;
                }
                case 125 -> {
                    r[base + cd[p + 1]] = r[base + cd[p + 2]] * r[base + cd[p + 3]];
                    p += 4;
                }
                default -> {
                    int next = executeSlow(cd[p], p, base, r);
                    if (next < 0) {
                        outcome = VmStatus.FAULTED;
                        break loop;
                    }
                    p = next;
                }
            }
            if (listener != null) {
                traceInstruction(instructionPc, base, r, listener);
            }
        }
        if (outcome == VmStatus.FAULTED) {
            noteInitialisation(p, base, r);
        }

        this.registers = r;
        this.frameBase = base;
        this.pc = p;
        this.cycles = executed;
        this.status = outcome;
        return outcome;
    }

    /**
     * Adds the initialisation note to a null-dereference fault when the faulting instruction's
     * address register was declared without an initialiser being stored through it.
     */
    private void noteInitialisation(int pcAtFault, int base, long[] r) {
        @Nullable Diagnostic current = fault;
        if (current == null || current.code() != DiagnosticCode.NULL_DEREFERENCE) {
            return;
        }
        @Nullable DiagnosticNote note = initialisation(pcAtFault, base, r);
        if (note != null) {
            // withNote returns a new diagnostic; it replaces the fault's entry in the list.
            Diagnostic noted = current.withNote(note);
            fault = noted;
            diagnostics.set(diagnostics.lastIndexOf(current), noted);
        }
    }

    /**
     * The initialisation note for the memory instruction at {@code pcAtFault}: the register it
     * uses as the address, if that register's debug info marks it as only initialised.
     * {@code null} for any other instruction or register.
     */
    private @Nullable DiagnosticNote initialisation(int pcAtFault, int base, long[] r) {
        int addressOperand =
                switch (code[pcAtFault]) {
                    case 92, 93, 94, 95, 96, 97, 98, 99 -> 2;
                    case 100, 101, 102, 103, 104, 105 -> 1;
                    case 110 -> {
                        long source = r[base + code[pcAtFault + 2]];
                        yield source < 0 || source >= VmMemory.PAGE_SIZE ? 1 : 2;
                    }
                    case 111 -> 1;
                    default -> 0;
                };
        int function = frameCount == 0 ? program.functionAt(pcAtFault) : currentFunction();
        if (addressOperand == 0 || function < 0) {
            return null;
        }
        int addressRegister = code[pcAtFault + addressOperand];
        for (RegisterDebugInfo slot : program.function(function).registerDebug()) {
            if (slot.register() != addressRegister || !slot.initialisedOnly()) {
                continue;
            }
            return new DiagnosticNote(
                    "initialised_here",
                    slot.declaration(),
                    Notes.arguments(
                            "name", slot.name(),
                            "type", slot.typeSpelling()));
        }
        return null;
    }

    /**
     * The less frequent opcodes. Returns the next pc, or {@code -1} after recording a fault.
     */
    @SuppressFBWarnings(value = "FE_FLOATING_POINT_EQUALITY", justification = "EQ_F*/NE_F* are the IEEE comparisons the bytecode specifies")
    private int executeSlow(int opcode, int p, int base, long[] r) {
        final int[] cd = this.code;
        final VmMemory mem = this.memory;
        final boolean debug = this.pedagogical;
        switch (opcode) {
            // Division and remainder: a zero divisor faults; MIN / -1 is a pedagogical warning.
            case 9 -> {
                int dividend = (int) r[base + cd[p + 2]];
                int divisor = (int) r[base + cd[p + 3]];
                if (divisor == 0) {
                    fail(divisionByZero(p, "int", "/", dividend));
                    return -1;
                }
                if (debug && dividend == Integer.MIN_VALUE && divisor == -1) {
                    overflow(p, "int", dividend, "/", divisor, dividend);
                }
                r[base + cd[p + 1]] = dividend / divisor;
                return p + 4;
            }
            case 10 -> {
                int dividend = (int) r[base + cd[p + 2]];
                int divisor = (int) r[base + cd[p + 3]];
                if (divisor == 0) {
                    fail(divisionByZero(p, "int", "%", dividend));
                    return -1;
                }
                if (debug && dividend == Integer.MIN_VALUE && divisor == -1) {
                    overflow(p, "int", dividend, "%", divisor, 0);
                }
                r[base + cd[p + 1]] = dividend % divisor;
                return p + 4;
            }
            case 11 -> {
                int dividend = (int) r[base + cd[p + 2]];
                int divisor = (int) r[base + cd[p + 3]];
                if (divisor == 0) {
                    fail(divisionByZero(p, "unsigned int", "/", dividend & 0xFFFFFFFFL));
                    return -1;
                }
                r[base + cd[p + 1]] = Integer.divideUnsigned(dividend, divisor);
                return p + 4;
            }
            case 12 -> {
                int dividend = (int) r[base + cd[p + 2]];
                int divisor = (int) r[base + cd[p + 3]];
                if (divisor == 0) {
                    fail(divisionByZero(p, "unsigned int", "%", dividend & 0xFFFFFFFFL));
                    return -1;
                }
                r[base + cd[p + 1]] = Integer.remainderUnsigned(dividend, divisor);
                return p + 4;
            }
            case 16 -> {
                long dividend = r[base + cd[p + 2]];
                long divisor = r[base + cd[p + 3]];
                if (divisor == 0) {
                    fail(divisionByZero(p, "long", "/", dividend));
                    return -1;
                }
                if (debug && dividend == Long.MIN_VALUE && divisor == -1) {
                    overflow(p, "long", dividend, "/", divisor, dividend);
                }
                r[base + cd[p + 1]] = dividend / divisor;
                return p + 4;
            }
            case 17 -> {
                long dividend = r[base + cd[p + 2]];
                long divisor = r[base + cd[p + 3]];
                if (divisor == 0) {
                    fail(divisionByZero(p, "long", "%", dividend));
                    return -1;
                }
                if (debug && dividend == Long.MIN_VALUE && divisor == -1) {
                    overflow(p, "long", dividend, "%", divisor, 0L);
                }
                r[base + cd[p + 1]] = dividend % divisor;
                return p + 4;
            }
            case 18 -> {
                long dividend = r[base + cd[p + 2]];
                long divisor = r[base + cd[p + 3]];
                if (divisor == 0) {
                    fail(divisionByZero(p, "unsigned long", "/", Long.toUnsignedString(dividend)));
                    return -1;
                }
                r[base + cd[p + 1]] = Long.divideUnsigned(dividend, divisor);
                return p + 4;
            }
            case 19 -> {
                long dividend = r[base + cd[p + 2]];
                long divisor = r[base + cd[p + 3]];
                if (divisor == 0) {
                    fail(divisionByZero(p, "unsigned long", "%", Long.toUnsignedString(dividend)));
                    return -1;
                }
                r[base + cd[p + 1]] = Long.remainderUnsigned(dividend, divisor);
                return p + 4;
            }
            case 22 -> {
                r[base + cd[p + 1]] = (int) r[base + cd[p + 2]] ^ (int) r[base + cd[p + 3]];
                return p + 4;
            }
            case 24 -> {
                r[base + cd[p + 1]] = r[base + cd[p + 2]] | r[base + cd[p + 3]];
                return p + 4;
            }
            case 25 -> {
                r[base + cd[p + 1]] = r[base + cd[p + 2]] ^ r[base + cd[p + 3]];
                return p + 4;
            }
            // Shifts: in pedagogical mode a negative count or one at/past the width faults.
            case 26 -> {
                long count = r[base + cd[p + 3]];
                if (debug && (count < 0 || count >= 32)) {
                    fail(invalidShift(p, "<<", (int) r[base + cd[p + 2]], count, 32));
                    return -1;
                }
                int shifted = (int) r[base + cd[p + 2]] << (int) count;
                r[base + cd[p + 1]] = shifted;
                return p + 4;
            }
            case 27 -> {
                long count = r[base + cd[p + 3]];
                if (debug && (count < 0 || count >= 32)) {
                    fail(invalidShift(p, ">>", (int) r[base + cd[p + 2]], count, 32));
                    return -1;
                }
                r[base + cd[p + 1]] = (int) r[base + cd[p + 2]] >> (int) count;
                return p + 4;
            }
            case 28 -> {
                long count = r[base + cd[p + 3]];
                if (debug && (count < 0 || count >= 32)) {
                    fail(invalidShift(p, ">>", r[base + cd[p + 2]] & 0xFFFFFFFFL, count, 32));
                    return -1;
                }
                int shifted = (int) r[base + cd[p + 2]] >>> (int) count;
                r[base + cd[p + 1]] = shifted;
                return p + 4;
            }
            case 29 -> {
                long count = r[base + cd[p + 3]];
                if (debug && (count < 0 || count >= 64)) {
                    fail(invalidShift(p, "<<", r[base + cd[p + 2]], count, 64));
                    return -1;
                }
                r[base + cd[p + 1]] = r[base + cd[p + 2]] << (int) count;
                return p + 4;
            }
            case 30 -> {
                long count = r[base + cd[p + 3]];
                if (debug && (count < 0 || count >= 64)) {
                    fail(invalidShift(p, ">>", r[base + cd[p + 2]], count, 64));
                    return -1;
                }
                r[base + cd[p + 1]] = r[base + cd[p + 2]] >> (int) count;
                return p + 4;
            }
            case 31 -> {
                long count = r[base + cd[p + 3]];
                if (debug && (count < 0 || count >= 64)) {
                    fail(invalidShift(p, ">>", r[base + cd[p + 2]], count, 64));
                    return -1;
                }
                r[base + cd[p + 1]] = r[base + cd[p + 2]] >>> (int) count;
                return p + 4;
            }
            case 32 -> {
                int value = (int) r[base + cd[p + 2]];
                if (debug && value == Integer.MIN_VALUE) {
                    overflow(p, "int", 0, "-", value, value);
                }
                r[base + cd[p + 1]] = -value;
                return p + 3;
            }
            case 33 -> {
                long value = r[base + cd[p + 2]];
                if (debug && value == Long.MIN_VALUE) {
                    overflow(p, "long", 0L, "-", value, value);
                }
                r[base + cd[p + 1]] = -value;
                return p + 3;
            }
            case 34 -> {
                r[base + cd[p + 1]] = ~(int) r[base + cd[p + 2]];
                return p + 3;
            }
            case 35 -> {
                r[base + cd[p + 1]] = ~r[base + cd[p + 2]];
                return p + 3;
            }
            case 39 -> {
                r[base + cd[p + 1]] =
                        Integer.compareUnsigned((int) r[base + cd[p + 2]], (int) r[base + cd[p + 3]]) < 0 ? 1L : 0L;
                return p + 4;
            }
            case 41 -> {
                r[base + cd[p + 1]] =
                        Integer.compareUnsigned((int) r[base + cd[p + 2]], (int) r[base + cd[p + 3]]) <= 0 ? 1L : 0L;
                return p + 4;
            }
            case 47 -> {
                r[base + cd[p + 1]] =
                        Long.compareUnsigned(r[base + cd[p + 2]], r[base + cd[p + 3]]) <= 0 ? 1L : 0L;
                return p + 4;
            }
            // Floating-point arithmetic on the raw bits held in registers.
            case 48 -> {
                r[base + cd[p + 1]] =
                        Float.floatToRawIntBits(f32(r[base + cd[p + 2]]) + f32(r[base + cd[p + 3]]));
                return p + 4;
            }
            case 49 -> {
                r[base + cd[p + 1]] =
                        Float.floatToRawIntBits(f32(r[base + cd[p + 2]]) - f32(r[base + cd[p + 3]]));
                return p + 4;
            }
            case 50 -> {
                r[base + cd[p + 1]] =
                        Float.floatToRawIntBits(f32(r[base + cd[p + 2]]) * f32(r[base + cd[p + 3]]));
                return p + 4;
            }
            case 51 -> {
                r[base + cd[p + 1]] =
                        Float.floatToRawIntBits(f32(r[base + cd[p + 2]]) / f32(r[base + cd[p + 3]]));
                return p + 4;
            }
            case 52 -> {
                r[base + cd[p + 1]] = Float.floatToRawIntBits(-f32(r[base + cd[p + 2]]));
                return p + 3;
            }
            case 53 -> {
                r[base + cd[p + 1]] =
                        Double.doubleToRawLongBits(f64(r[base + cd[p + 2]]) + f64(r[base + cd[p + 3]]));
                return p + 4;
            }
            case 54 -> {
                r[base + cd[p + 1]] =
                        Double.doubleToRawLongBits(f64(r[base + cd[p + 2]]) - f64(r[base + cd[p + 3]]));
                return p + 4;
            }
            case 55 -> {
                r[base + cd[p + 1]] =
                        Double.doubleToRawLongBits(f64(r[base + cd[p + 2]]) * f64(r[base + cd[p + 3]]));
                return p + 4;
            }
            case 56 -> {
                r[base + cd[p + 1]] =
                        Double.doubleToRawLongBits(f64(r[base + cd[p + 2]]) / f64(r[base + cd[p + 3]]));
                return p + 4;
            }
            case 57 -> {
                r[base + cd[p + 1]] = Double.doubleToRawLongBits(-f64(r[base + cd[p + 2]]));
                return p + 3;
            }
            // Floating-point comparison; any comparison with NaN except != is false.
            case 58 -> {
                r[base + cd[p + 1]] = f32(r[base + cd[p + 2]]) == f32(r[base + cd[p + 3]]) ? 1L : 0L;
                return p + 4;
            }
            case 59 -> {
                r[base + cd[p + 1]] = f32(r[base + cd[p + 2]]) != f32(r[base + cd[p + 3]]) ? 1L : 0L;
                return p + 4;
            }
            case 60 -> {
                r[base + cd[p + 1]] = f32(r[base + cd[p + 2]]) < f32(r[base + cd[p + 3]]) ? 1L : 0L;
                return p + 4;
            }
            case 61 -> {
                r[base + cd[p + 1]] = f32(r[base + cd[p + 2]]) <= f32(r[base + cd[p + 3]]) ? 1L : 0L;
                return p + 4;
            }
            case 62 -> {
                r[base + cd[p + 1]] = f64(r[base + cd[p + 2]]) == f64(r[base + cd[p + 3]]) ? 1L : 0L;
                return p + 4;
            }
            case 63 -> {
                r[base + cd[p + 1]] = f64(r[base + cd[p + 2]]) != f64(r[base + cd[p + 3]]) ? 1L : 0L;
                return p + 4;
            }
            case 64 -> {
                r[base + cd[p + 1]] = f64(r[base + cd[p + 2]]) < f64(r[base + cd[p + 3]]) ? 1L : 0L;
                return p + 4;
            }
            case 65 -> {
                r[base + cd[p + 1]] = f64(r[base + cd[p + 2]]) <= f64(r[base + cd[p + 3]]) ? 1L : 0L;
                return p + 4;
            }
            // Integer widening and narrowing.
            case 66 -> {
                r[base + cd[p + 1]] = (byte) r[base + cd[p + 2]];
                return p + 3;
            }
            case 67 -> {
                r[base + cd[p + 1]] = (short) r[base + cd[p + 2]];
                return p + 3;
            }
            case 68 -> {
                r[base + cd[p + 1]] = r[base + cd[p + 2]] & 0xFFL;
                return p + 3;
            }
            case 69 -> {
                r[base + cd[p + 1]] = r[base + cd[p + 2]] & 0xFFFFL;
                return p + 3;
            }
            case 70, 72 -> {
                r[base + cd[p + 1]] = (int) r[base + cd[p + 2]];
                return p + 3;
            }
            case 71 -> {
                r[base + cd[p + 1]] = r[base + cd[p + 2]] & 0xFFFFFFFFL;
                return p + 3;
            }
            case 73 -> {
                r[base + cd[p + 1]] = r[base + cd[p + 2]] != 0 ? 1L : 0L;
                return p + 3;
            }
            // Integer to floating point.
            case 74 -> {
                r[base + cd[p + 1]] = Float.floatToRawIntBits((int) r[base + cd[p + 2]]);
                return p + 3;
            }
            case 75 -> {
                r[base + cd[p + 1]] = Double.doubleToRawLongBits((int) r[base + cd[p + 2]]);
                return p + 3;
            }
            case 76 -> {
                r[base + cd[p + 1]] = Float.floatToRawIntBits(r[base + cd[p + 2]] & 0xFFFFFFFFL);
                return p + 3;
            }
            case 77 -> {
                r[base + cd[p + 1]] = Double.doubleToRawLongBits(r[base + cd[p + 2]] & 0xFFFFFFFFL);
                return p + 3;
            }
            case 78 -> {
                r[base + cd[p + 1]] = Float.floatToRawIntBits(r[base + cd[p + 2]]);
                return p + 3;
            }
            case 79 -> {
                r[base + cd[p + 1]] = Double.doubleToRawLongBits(r[base + cd[p + 2]]);
                return p + 3;
            }
            case 80 -> {
                r[base + cd[p + 1]] = Float.floatToRawIntBits(unsignedToFloat(r[base + cd[p + 2]]));
                return p + 3;
            }
            case 81 -> {
                r[base + cd[p + 1]] = Double.doubleToRawLongBits(unsignedToDouble(r[base + cd[p + 2]]));
                return p + 3;
            }
            // Floating point to integer; the pedagogical mode warns on out-of-range values and NaN.
            case 82 -> {
                double source = f32(r[base + cd[p + 2]]);
                if (debug && !(source > -2147483649.0 && source < TWO_POW_31)) {
                    conversionOverflow(p, "float", source, "int");
                }
                r[base + cd[p + 1]] = (int) source;
                return p + 3;
            }
            case 83 -> {
                double source = f32(r[base + cd[p + 2]]);
                if (debug && !(source >= -TWO_POW_63 && source < TWO_POW_63)) {
                    conversionOverflow(p, "float", source, "long");
                }
                r[base + cd[p + 1]] = (long) source;
                return p + 3;
            }
            case 84 -> {
                double source = f64(r[base + cd[p + 2]]);
                if (debug && !(source > -2147483649.0 && source < TWO_POW_31)) {
                    conversionOverflow(p, "double", source, "int");
                }
                r[base + cd[p + 1]] = (int) source;
                return p + 3;
            }
            case 85 -> {
                double source = f64(r[base + cd[p + 2]]);
                if (debug && !(source >= -TWO_POW_63 && source < TWO_POW_63)) {
                    conversionOverflow(p, "double", source, "long");
                }
                r[base + cd[p + 1]] = (long) source;
                return p + 3;
            }
            case 86 -> {
                double source = f32(r[base + cd[p + 2]]);
                if (debug && !(source > -1.0 && source < TWO_POW_32)) {
                    conversionOverflow(p, "float", source, "unsigned int");
                }
                r[base + cd[p + 1]] = (int) toUnsigned32(source);
                return p + 3;
            }
            case 87 -> {
                double source = f32(r[base + cd[p + 2]]);
                if (debug && !(source > -1.0 && source < TWO_POW_64)) {
                    conversionOverflow(p, "float", source, "unsigned long");
                }
                r[base + cd[p + 1]] = toUnsigned64(source);
                return p + 3;
            }
            case 88 -> {
                double source = f64(r[base + cd[p + 2]]);
                if (debug && !(source > -1.0 && source < TWO_POW_32)) {
                    conversionOverflow(p, "double", source, "unsigned int");
                }
                r[base + cd[p + 1]] = (int) toUnsigned32(source);
                return p + 3;
            }
            case 89 -> {
                double source = f64(r[base + cd[p + 2]]);
                if (debug && !(source > -1.0 && source < TWO_POW_64)) {
                    conversionOverflow(p, "double", source, "unsigned long");
                }
                r[base + cd[p + 1]] = toUnsigned64(source);
                return p + 3;
            }
            case 90 -> {
                r[base + cd[p + 1]] = Double.doubleToRawLongBits(f32(r[base + cd[p + 2]]));
                return p + 3;
            }
            case 91 -> {
                r[base + cd[p + 1]] = Float.floatToRawIntBits((float) f64(r[base + cd[p + 2]]));
                return p + 3;
            }
            case 94 -> {
                long address = r[base + cd[p + 2]] + cd[p + 3];
                if (!mem.checkLoad(address, 2)) {
                    fail(mem.faultDiagnostic(spanAt(p)));
                    return -1;
                }
                r[base + cd[p + 1]] = mem.getShort((int) address);
                return p + 4;
            }
            case 95 -> {
                long address = r[base + cd[p + 2]] + cd[p + 3];
                if (!mem.checkLoad(address, 2)) {
                    fail(mem.faultDiagnostic(spanAt(p)));
                    return -1;
                }
                r[base + cd[p + 1]] = mem.getShort((int) address) & 0xFFFFL;
                return p + 4;
            }
            case 101 -> {
                long address = r[base + cd[p + 1]] + cd[p + 3];
                if (!mem.checkStore(address, 2)) {
                    fail(mem.faultDiagnostic(spanAt(p)));
                    return -1;
                }
                mem.putShort((int) address, (short) r[base + cd[p + 2]]);
                return p + 4;
            }
            case 108 -> {
                r[base + cd[p + 1]] = mem.constantAddress(cd[p + 2]);
                return p + 3;
            }
            case 109 -> {
                r[base + cd[p + 1]] = FunctionAddress.of(cd[p + 2]);
                return p + 3;
            }
            case 110 -> {
                long destination = r[base + cd[p + 1]];
                long source = r[base + cd[p + 2]];
                int count = cd[p + 3];
                if (!mem.checkCopySource(source, count) || !mem.checkCopyTarget(destination, count)) {
                    fail(mem.faultDiagnostic(spanAt(p)));
                    return -1;
                }
                if (count > 0) {
                    mem.copyWithin((int) destination, (int) source, count);
                }
                return p + 4;
            }
            case 111 -> {
                long address = r[base + cd[p + 1]];
                int count = cd[p + 3];
                if (!mem.checkCopyTarget(address, count)) {
                    fail(mem.faultDiagnostic(spanAt(p)));
                    return -1;
                }
                if (count > 0) {
                    mem.fill((int) address, count, (byte) r[base + cd[p + 2]]);
                }
                return p + 4;
            }
            // Switch table: value register, case count, (value, target) pairs, then the default target.
            case 115 -> {
                int scrutinee = (int) r[base + cd[p + 1]];
                int count = cd[p + 2];
                int target = cd[p + 3 + 2 * count];
                for (int i = 0; i < count; i++) {
                    if (cd[p + 3 + 2 * i] == scrutinee) {
                        target = cd[p + 4 + 2 * i];
                        break;
                    }
                }
                return target;
            }
            case 121 -> {
                fail(at(DiagnosticCode.ABORTED, p, "reason", cd[p + 1]));
                return -1;
            }
            case 122 -> {
                fail(at(DiagnosticCode.ABORTED, p, "reason", "unreachable"));
                return -1;
            }
            default -> throw new IllegalStateException(unknownOpcode(opcode, p));
        }
    }

    /**
     * Reinterprets a register's low 32 bits as a float.
     */
    private static float f32(long bits) {
        return Float.intBitsToFloat((int) bits);
    }

    private static double f64(long bits) {
        return Double.longBitsToDouble(bits);
    }

    /**
     * Unsigned 64-bit to float: values {@code >= 2^63} are halved with the low bit kept as a
     * sticky bit, converted, and doubled.
     */
    private static float unsignedToFloat(long unsigned) {
        if (unsigned >= 0) {
            return unsigned;
        }
        return (float) ((unsigned >>> 1) | (unsigned & 1)) * 2.0f;
    }

    /**
     * The double version of {@link #unsignedToFloat}.
     */
    private static double unsignedToDouble(long unsigned) {
        if (unsigned >= 0) {
            return unsigned;
        }
        return (double) ((unsigned >>> 1) | (unsigned & 1)) * 2.0;
    }

    /**
     * Floating point to unsigned 32-bit: truncates toward zero, saturates at {@code 2^32 - 1};
     * NaN and values {@code <= -1} give zero.
     */
    private static long toUnsigned32(double x) {
        if (Double.isNaN(x) || x <= -1.0) {
            return 0;
        }
        return x >= TWO_POW_32 ? 0xFFFFFFFFL : (long) x; // (long) truncates; x < 2^32 fits
    }

    /**
     * Floating point to unsigned 64-bit: values {@code >= 2^63} are shifted down by {@code 2^63}
     * before the signed conversion; {@code >= 2^64} saturates to all ones; NaN and values
     * {@code <= -1} give zero.
     */
    private static long toUnsigned64(double x) {
        if (Double.isNaN(x) || x <= -1.0) {
            return 0;
        }
        if (x >= TWO_POW_64) {
            return -1; // all ones
        }
        if (x >= TWO_POW_63) {
            return (long) (x - TWO_POW_63) + Long.MIN_VALUE;
        }
        return (long) x; // (long) truncates; x < 2^63 fits
    }

    /**
     * Reports an executed instruction with its destination register's new value; a return reports
     * the caller's destination.
     */
    private void traceInstruction(int pcAtInstruction, int base, long[] r, ExecutionTrace listener) {
        Opcode opcode = Opcode.decode(code[pcAtInstruction]);
        int destination;
        if (opcode == Opcode.RET || opcode == Opcode.RET_VOID) {
            destination = lastReturnDestination;
        } else if (opcode == null || opcode.destinationOperand() < 0) {
            destination = -1;
        } else {
            destination = code[pcAtInstruction + 1 + opcode.destinationOperand()];
        }
        listener.executed(
                pcAtInstruction, destination, destination < 0 ? 0L : r[base + destination]);
    }

    /**
     * Grows the register file to the demand or to double its size, capped at the configured
     * ceiling.
     */
    private long[] growRegisters(int demand) {
        int capacity =
                Math.min(Math.max(demand, registers.length * 2), maxRegisters);
        long[] grown = Arrays.copyOf(registers, capacity);
        this.registers = grown;
        return grown;
    }

    /**
     * Pushes one five-word frame record, doubling the side array when full.
     */
    private void pushFrame(
            int function,
            int returnPc,
            int callerBase,
            int returnDestination,
            int framePointer) {
        int top = frameCount * FRAME_WORDS;
        if (top == frames.length) {
            frames = Arrays.copyOf(frames, frames.length * 2);
        }
        frames[top + FRAME_FUNCTION] = function;
        frames[top + FRAME_RETURN_PC] = returnPc;
        frames[top + FRAME_CALLER_BASE] = callerBase;
        frames[top + FRAME_DESTINATION] = returnDestination;
        frames[top + FRAME_POINTER] = framePointer;
        frameCount++;
    }

    /**
     * The span under a pc: from the top function's span table, or — when that table is empty —
     * the span of the call one frame up.
     */
    /* package */ Span spanAt(int pcAtInstruction) {
        if (frameCount == 0) {
            // No frame left: look the function up by pc.
            int owner = program.functionAt(pcAtInstruction);
            return owner < 0 ? Span.NONE : program.function(owner).spanAt(pcAtInstruction);
        }
        int top = (frameCount - 1) * FRAME_WORDS;
        FunctionInfo function = program.function(frames[top + FRAME_FUNCTION]);
        if (frameCount > 1 && function.spanTable().entries().isEmpty()) {
            return program.function(frames[top - FRAME_WORDS + FRAME_FUNCTION])
                    .spanAt(frames[top + FRAME_RETURN_PC] - CALL_LENGTH);
        }
        return function.spanAt(pcAtInstruction);
    }

    private Diagnostic at(DiagnosticCode code, int pcAtInstruction, Object... namesAndValues) {
        return Diagnostic.of(code, spanAt(pcAtInstruction), namesAndValues);
    }

    /* package */ VmStatus fail(Diagnostic diagnostic) {
        this.fault = diagnostic;
        diagnostics.add(diagnostic);
        this.status = VmStatus.FAULTED;
        return VmStatus.FAULTED;
    }

    private Diagnostic divisionByZero(
            int pcAtInstruction, String type, String operator, Object left) {
        return at(
                DiagnosticCode.DIVISION_BY_ZERO,
                pcAtInstruction,
                "type", type,
                "left", left,
                "operator", operator,
                "right", 0);
    }

    private Diagnostic invalidShift(
            int pcAtInstruction, String operator, Object left, long amount, int width) {
        return at(
                DiagnosticCode.INVALID_SHIFT,
                pcAtInstruction,
                "left", left,
                "operator", operator,
                "right", amount,
                "width", width);
    }

    /**
     * The name shown to the player: a reserved name is cut to the part after its last dot.
     */
    private static String playerName(String name) {
        return name.startsWith(RESERVED_PREFIX)
                ? name.substring(name.lastIndexOf('.') + 1)
                : name;
    }

    /**
     * The invalid-function-pointer fault for an indirect call that provides fewer registers than
     * the callee's parameters, with a note naming the callee.
     */
    private Diagnostic signatureMismatch(
            int pcAtInstruction, long address, int callee, int provided) {
        FunctionInfo function = program.function(callee);
        return at(DiagnosticCode.INVALID_FUNCTION_POINTER, pcAtInstruction, "address", address)
                .withNote(new DiagnosticNote(
                        "signature_mismatch",
                        function.span(),
                        Notes.arguments(
                                "function", playerName(function.name()),
                                "expected", function.parameterCount(),
                                "provided", provided)));
    }

    private Diagnostic stackOverflow(
            int pcAtInstruction, int function, int depth, String exhausted) {
        return Diagnostic.of(
                DiagnosticCode.STACK_OVERFLOW,
                spanAt(pcAtInstruction),
                "function", playerName(program.function(function).name()),
                "depth", depth,
                "maxDepth", options.maxCallDepth(),
                "reason", exhausted);
    }

    /**
     * The pedagogical signed-overflow warning, recorded once per instruction.
     */
    private void overflow(
            int pcAtInstruction,
            String type,
            Object left,
            String operator,
            Object right,
            Object result) {
        if (warnedPcs.get(pcAtInstruction)) {
            return;
        }
        warnedPcs.set(pcAtInstruction);
        diagnostics.add(
                at(
                        DiagnosticCode.SIGNED_OVERFLOW,
                        pcAtInstruction,
                        "type", type,
                        "left", left,
                        "operator", operator,
                        "right", right,
                        "result", result));
    }

    /**
     * The same warning for floating-point to integer casts out of the integer's range or of NaN,
     * recorded once per instruction.
     */
    private void conversionOverflow(
            int pcAtInstruction, String from, double value, String integerType) {
        if (warnedPcs.get(pcAtInstruction)) {
            return;
        }
        warnedPcs.set(pcAtInstruction);
        diagnostics.add(
                at(
                        DiagnosticCode.SIGNED_OVERFLOW,
                        pcAtInstruction,
                        "type", integerType,
                        "from", from,
                        "value", value,
                        "operator", "cast"));
    }

    /**
     * The pedagogical leak report at halt: the still-live heap blocks, with a note for the
     * allocation site of each of the first {@link #MAX_LEAK_NOTES}.
     */
    private void reportLeaks() {
        if (!pedagogical) {
            return;
        }
        List<HeapBlock> leaked = memory.liveBlocks();
        if (leaked.isEmpty()) {
            return;
        }
        long bytes = 0;
        for (HeapBlock block : leaked) {
            bytes += block.size();
        }
        Diagnostic report =
                Diagnostic.of(
                        DiagnosticCode.MEMORY_LEAK,
                        Span.NONE,
                        "blocks", leaked.size(),
                        "bytes", bytes);
        int noted = 0;
        for (HeapBlock block : leaked) {
            if (noted++ == MAX_LEAK_NOTES) {
                break;
            }
            report =
                    report.withNote(new DiagnosticNote(
                            "allocated_here",
                            block.allocationSite(),
                            Notes.arguments(
                                    "size", block.size(),
                                    "address", (long) block.address())));
        }
        diagnostics.add(report);
    }

    // Host interface.

    public BytecodeProgram program() {
        return program;
    }

    public VmOptions options() {
        return options;
    }

    public VmStatus status() {
        return status;
    }

    /**
     * @throws IllegalStateException unless halted
     */
    public int exitCode() {
        if (status != VmStatus.HALTED) {
            throw new IllegalStateException(notHalted(String.valueOf(status)));
        }
        return exitCode;
    }

    /**
     * The terminal fault, or {@code null} when the VM never faulted.
     */
    public @Nullable Diagnostic fault() {
        return fault;
    }

    /**
     * Every diagnostic delivered: the terminal fault, if any, plus pedagogical warnings.
     */
    public List<Diagnostic> diagnostics() {
        return Collections.unmodifiableList(diagnostics);
    }

    public long cycles() {
        return cycles;
    }

    /**
     * The peak footprint: static data, peak heap use and peak stack use added together.
     */
    public long peakMemoryBytes() {
        return memory.heapStart() + memory.peakHeapBytes() + peakStackBytes;
    }

    /**
     * The program counter; after a fault, at the instruction that faulted.
     */
    public int pc() {
        return pc;
    }

    public VmMemory memory() {
        return memory;
    }

    public int depth() {
        return frameCount;
    }

    /**
     * The top frame's function index, or {@code -1} without frames.
     */
    public int currentFunction() {
        return frameCount == 0 ? -1 : frames[(frameCount - 1) * FRAME_WORDS + FRAME_FUNCTION];
    }

    /**
     * A snapshot of the call stack, bottom first. Only the top frame's pc is live; each caller's
     * pc is its return address minus the call's length.
     */
    public List<FrameView> frames() {
        List<FrameView> views = new ArrayList<>(frameCount);
        for (int i = 0; i < frameCount; i++) {
            int record = i * FRAME_WORDS;
            int functionIndex = frames[record + FRAME_FUNCTION];
            boolean top = i == frameCount - 1;
            int framePc = top ? pc : frames[record + FRAME_WORDS + FRAME_RETURN_PC] - CALL_LENGTH;
            int base = top ? frameBase : this.frames[record + FRAME_WORDS + FRAME_CALLER_BASE];
            FunctionInfo function = program.function(functionIndex);
            views.add(new FrameView(
                    functionIndex, function.name(), framePc, top ? spanAt(pc) : function.spanAt(framePc),
                    frames[record + FRAME_POINTER], base));
        }
        return views;
    }

    /**
     * A copy of one frame's registers.
     */
    public long[] registers(int frame) {
        if (frame < 0 || frame >= frameCount) {
            throw new IndexOutOfBoundsException(registerIndexOutOfRange(frame, frameCount));
        }
        boolean top = frame == frameCount - 1;
        int base = top ? frameBase : this.frames[(frame + 1) * FRAME_WORDS + FRAME_CALLER_BASE];
        int count = functionRegisters[this.frames[frame * FRAME_WORDS + FRAME_FUNCTION]];
        return Arrays.copyOfRange(registers, base, base + count);
    }

    public byte[] consoleBytes() {
        return Arrays.copyOf(consoleBytes, consoleLength);
    }

    public String consoleOutput() {
        return new String(consoleBytes, 0, consoleLength, StandardCharsets.UTF_8);
    }

    /**
     * Installs or removes the execution trace listener.
     */
    public void trace(@Nullable ExecutionTrace listener) {
        this.trace = listener;
    }

    // Suspension.

    /**
     * Resumes a {@link VmStatus#SUSPENDED} run with the host's answer to the pending syscall.
     *
     * @throws IllegalStateException unless suspended
     */
    public void resume(long result) {
        if (status != VmStatus.SUSPENDED) {
            throw new IllegalStateException(notSuspended(String.valueOf(status)));
        }
        int destination = pendingDestination;
        int syscallPc = pc;
        registers[frameBase + destination] = result;
        pendingDestination = -1;
        pc += 4;
        status = VmStatus.RUNNING;
        if (trace != null) {
            trace.executed(syscallPc, destination, result);
        }
    }

    /**
     * Cancels a suspension so that the syscall is issued again on the next run.
     *
     * @throws IllegalStateException unless suspended
     */
    public void retry() {
        if (status != VmStatus.SUSPENDED) {
            throw new IllegalStateException(retryNotSuspended(String.valueOf(status)));
        }
        // The declared cost is charged back; the re-issue pays it again.
        cycles -= bindings[code[pc + 1]].descriptor().cost();
        pendingDestination = -1;
        status = VmStatus.RUNNING;
    }

    /**
     * Opaque host state for one subsystem — one key, one blob.
     */
    public byte[] hostState(String subsystem) {
        byte[] value = hostState.get(subsystem);
        return value == null ? new byte[0] : value.clone();
    }

    public void hostState(String subsystem, byte[] value) {
        hostState.put(subsystem, value.clone());
    }

    // Snapshot, restore, and fork.

    private static final int SNAPSHOT_SCHEMA = 2;

    /**
     * The whole machine as one opaque value. It carries the load identity, so a snapshot from
     * another program or options is refused at restore.
     */
    public VmSnapshot snapshot() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(SNAPSHOT_SCHEMA);
            out.write(identity);
            out.writeUTF(status.name());
            out.writeInt(exitCode);
            out.writeInt(pc);
            out.writeInt(frameBase);
            out.writeInt(stackPointer);
            out.writeLong(cycles);
            out.writeLong(memory.peakHeapBytes());
            out.writeLong(peakStackBytes);
            out.writeInt(frameCount);
            for (int i = 0; i < frameCount * FRAME_WORDS; i++) {
                out.writeInt(frames[i]);
            }
            int used = registersInUse();
            out.writeInt(used);
            for (int i = 0; i < used; i++) {
                out.writeLong(registers[i]);
            }
            memory.writeState(out);
            out.writeInt(diagnostics.size());
            for (Diagnostic diagnostic : diagnostics) {
                SnapshotCodec.writeDiagnostic(diagnostic, out);
            }
            out.writeBoolean(fault != null);
            if (fault != null) {
                SnapshotCodec.writeDiagnostic(fault, out);
            }
            long[] warned = warnedPcs.toLongArray();
            out.writeInt(warned.length);
            for (long word : warned) {
                out.writeLong(word);
            }
            out.writeLong(randomState);
            out.writeInt(consoleLength);
            out.write(consoleBytes, 0, consoleLength);
            out.writeInt(hostState.size());
            for (Map.Entry<String, byte[]> entry : hostState.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeInt(entry.getValue().length);
                out.write(entry.getValue());
            }
            out.writeInt(pendingDestination);
            out.writeInt(lastReturnDestination);
        } catch (IOException e) {
            throw new UncheckedIOException("In-memory snapshot cannot fail", e);
        }
        return new VmSnapshot(bytes.toByteArray());
    }

    /**
     * Checks restored control state against the program's structure before it is applied, so
     * that a corrupt snapshot is refused instead of corrupting the machine.
     */
    private void validateControlState(
            VmStatus status,
            int pc,
            int frameBase,
            int stackPointer,
            int frameCount,
            int[] frames,
            int registersUsed,
            int pendingDestination,
            int lastReturnDestination)
            throws IOException {
        boolean live = status == VmStatus.RUNNING || status == VmStatus.SUSPENDED;
        if (frameCount == 0) {
            // Without frames the machine must have stopped with the stack empty.
            if (live
                    || stackPointer != memory.size()
                    || lastReturnDestination != -1) {
                throw new IOException(invalidStatusWithoutFrames(String.valueOf(status)));
            }
            if (pendingDestination != -1) {
                throw new IOException("Corrupt snapshot: pending syscall without a frame");
            }
            return;
        }
        if (registersUsed > maxRegisters) {
            throw new IOException(registersOverflow(registersUsed));
        }
        List<BitSet> starts = instructionStarts();
        int guestPointer = memory.size();
        int previousBase = -1;
        int previousFunction = -1;
        for (int i = 0; i < frameCount; i++) {
            int record = i * FRAME_WORDS;
            int function = frames[record + FRAME_FUNCTION];
            if (function < 0 || function >= functionEntry.length) {
                throw new IOException(invalidFunction(i, function));
            }
            int pointer = frames[record + FRAME_POINTER];
            if (pointer != guestPointer - functionFrameSize[function]
                    || pointer < memory.stackStart()) {
                throw new IOException(invalidFramePointer(i, pointer));
            }
            guestPointer = pointer;
            boolean top = i == frameCount - 1;
            int base = top ? frameBase : frames[record + FRAME_WORDS + FRAME_CALLER_BASE];
            if (base < 0 || (long) base + functionRegisters[function] > registersUsed) {
                throw new IOException(invalidBase(base, i));
            }
            int returnPc = frames[record + FRAME_RETURN_PC];
            int destination = frames[record + FRAME_DESTINATION];
            if (i == 0) {
                if (base != 0
                        || returnPc != -1
                        || destination != -1
                        || frames[FRAME_CALLER_BASE] != 0) {
                    throw new IOException("Corrupt snapshot: entry frame has a caller");
                }
            } else {
                // The return pc must follow a call instruction in the caller that matches this frame.
                int callSite = returnPc - CALL_LENGTH;
                if (!startsInstruction(starts, previousFunction, callSite)
                        || (code[callSite] != 116 && code[callSite] != 117)
                        || (code[callSite] == 116 && code[callSite + 1] != function)
                        || base != previousBase + code[callSite + 2]
                        || destination < 0
                        || destination >= functionRegisters[previousFunction]) {
                    throw new IOException(invalidCallSite(i, returnPc));
                }
            }
            previousBase = base;
            previousFunction = function;
        }
        if (stackPointer != guestPointer) {
            throw new IOException(invalidStackPointer(stackPointer));
        }
        if (!startsInstruction(starts, previousFunction, pc)) {
            throw new IOException(invalidPc(pc));
        }
        if (status == VmStatus.SUSPENDED) {
            if (code[pc] != 120
                    || pendingDestination != code[pc + 3]
                    || pendingDestination >= functionRegisters[previousFunction]) {
                throw new IOException(invalidSuspendedPc(pc));
            }
        } else if (pendingDestination != -1) {
            throw new IOException(unexpectedPending(String.valueOf(status)));
        }
        if (lastReturnDestination < -1 || lastReturnDestination >= widestRegisterWindow) {
            throw new IOException(invalidLastReturn(lastReturnDestination));
        }
    }

    /**
     * Checks the restored memory's live frames against the restored frame records.
     */
    private void validateLiveFrames(
            VmMemory.RestoredState restored, int frameCount, int[] frames) throws IOException {
        int[] live = new int[3 * frameCount];
        int slots = 0;
        if (pedagogical) {
            // A frame of zero bytes leaves no trace in memory.
            for (int i = 0; i < frameCount; i++) {
                int record = i * FRAME_WORDS;
                int function = frames[record + FRAME_FUNCTION];
                if (functionFrameSize[function] != 0) {
                    live[3 * slots] = frames[record + FRAME_POINTER];
                    live[3 * slots + 1] = functionFrameSize[function];
                    live[3 * slots + 2] = function;
                    slots++;
                }
            }
        }
        VmMemory.requireLiveFrames(restored, live, slots);
    }

    private boolean startsInstruction(List<BitSet> starts, int function, int pc) {
        int entry = functionEntry[function];
        int index = pc - entry;
        return pc >= entry
                && pc < program.function(function).endPc()
                && starts.get(function).get(index);
    }

    private List<BitSet> instructionStarts() {
        List<BitSet> cached = instructionStarts;
        if (cached == null) {
            cached = Verifier.instructionStarts(program);
            instructionStarts = cached;
        }
        return cached;
    }

    private int registersInUse() {
        int used = 0;
        for (int i = 0; i < frameCount; i++) {
            int record = i * FRAME_WORDS;
            boolean top = i == frameCount - 1;
            int base = top ? frameBase : this.frames[record + FRAME_WORDS + FRAME_CALLER_BASE];
            used = Math.max(used, base + functionRegisters[frames[record + FRAME_FUNCTION]]);
        }
        return Math.min(used, registers.length);
    }

    /**
     * Restores a snapshot into this machine. Nothing is applied unless the whole snapshot parses
     * and validates.
     *
     * @throws IllegalArgumentException when the snapshot is corrupt, of another schema, or from
     *     another program or options
     */
    public void restore(VmSnapshot snapshot) {
        try (DataInputStream in =
                new DataInputStream(new ByteArrayInputStream(snapshot.sharedBytes()))) {
            int schema = in.readInt();
            if (schema != SNAPSHOT_SCHEMA) {
                throw new IllegalArgumentException(unsupportedSchema(schema));
            }
            byte[] hash = new byte[identity.length];
            in.readFully(hash);
            if (!Arrays.equals(hash, identity)) {
                throw new IllegalArgumentException(
                        "Snapshot belongs to another program or options");
            }

            VmStatus restoredStatus = VmStatus.valueOf(in.readUTF());
            int restoredExitCode = in.readInt();
            int restoredPc = in.readInt();
            int restoredFrameBase = in.readInt();
            int restoredStackPointer = in.readInt();
            long restoredCycles = in.readLong();
            long restoredPeakHeap = in.readLong();
            long restoredPeakStack = in.readLong();
            if (restoredPeakHeap < 0
                    || restoredPeakHeap > memory.size()
                    || restoredPeakStack < 0
                    || restoredPeakStack > memory.size()) {
                throw new IOException(invalidPeaks(restoredPeakHeap, restoredPeakStack));
            }

            int frameCount = SnapshotCodec.count(in, options.maxCallDepth());
            int[] frames = new int[Math.max(INITIAL_FRAMES * FRAME_WORDS, frameCount * FRAME_WORDS)];
            for (int i = 0; i < frameCount * FRAME_WORDS; i++) {
                frames[i] = in.readInt();
            }

            int used = SnapshotCodec.sized(in, Long.BYTES);
            long[] registers = new long[Math.max(INITIAL_REGISTERS, used)];
            for (int i = 0; i < used; i++) {
                registers[i] = in.readLong();
            }

            VmMemory.RestoredState restoredMemory = memory.readState(in);

            int diagnosticCount = SnapshotCodec.count(in, 1 << 20);
            List<Diagnostic> restoredDiagnostics = new ArrayList<>(diagnosticCount);
            for (int i = 0; i < diagnosticCount; i++) {
                restoredDiagnostics.add(SnapshotCodec.readDiagnostic(in));
            }
            @Nullable Diagnostic restoredFault = in.readBoolean() ? SnapshotCodec.readDiagnostic(in) : null;

            int warnedWords = SnapshotCodec.count(in, 1 << 20);
            long[] warnedLongs = new long[warnedWords];
            for (int i = 0; i < warnedWords; i++) {
                warnedLongs[i] = in.readLong();
            }

            long restoredRandom = in.readLong();
            int consoleLength = SnapshotCodec.sized(in, 1);
            byte[] consoleBytes = new byte[Math.max(256, consoleLength)];
            in.readFully(consoleBytes, 0, consoleLength);

            int subsystems = SnapshotCodec.count(in, 65536);
            Map<String, byte[]> hostState = new LinkedHashMap<>();
            for (int i = 0; i < subsystems; i++) {
                String key = in.readUTF();
                byte[] value = new byte[SnapshotCodec.sized(in, 1)];
                in.readFully(value);
                hostState.put(key, value);
            }

            int pendingDestination = in.readInt();
            int lastReturnDestination = in.readInt();
            if (in.available() != 0) {
                throw new IllegalArgumentException("Trailing bytes in snapshot");
            }
            validateControlState(
                    restoredStatus,
                    restoredPc,
                    restoredFrameBase,
                    restoredStackPointer,
                    frameCount,
                    frames,
                    used,
                    pendingDestination,
                    lastReturnDestination);
            validateLiveFrames(restoredMemory, frameCount, frames);

            memory.applyState(restoredMemory);
            memory.restorePeakHeapBytes(restoredPeakHeap);
            this.peakStackBytes = restoredPeakStack;
            this.status = restoredStatus;
            this.exitCode = restoredExitCode;
            this.pc = restoredPc;
            this.frameBase = restoredFrameBase;
            this.stackPointer = restoredStackPointer;
            this.cycles = restoredCycles;
            this.frameCount = frameCount;
            this.frames = frames;
            this.registers = registers;
            this.diagnostics.clear();
            this.diagnostics.addAll(restoredDiagnostics);
            this.fault = restoredFault;
            this.warnedPcs.clear();
            this.warnedPcs.or(BitSet.valueOf(warnedLongs));
            this.randomState = restoredRandom;
            this.consoleBytes = consoleBytes;
            this.consoleLength = consoleLength;
            this.hostState.clear();
            this.hostState.putAll(hostState);
            this.pendingDestination = pendingDestination;
            this.lastReturnDestination = lastReturnDestination;
        } catch (IOException e) {
            throw new IllegalArgumentException(restoreFailed(e.getMessage()), e);
        }
    }

    /**
     * A copy of this machine that runs on independently: a new machine restored from a snapshot
     * of this one.
     */
    public VirtualMachine fork() {
        List<SyscallTable.@Nullable SyscallBinding> resolved = new ArrayList<>(bindings.length);
        Collections.addAll(resolved, bindings);
        VirtualMachine copy = new VirtualMachine(program, table, options, resolved);
        copy.restore(snapshot());
        return copy;
    }

    // Host-channel services consumed by syscalls.

    /**
     * SplitMix64 from the loaded seed.
     */
    /* package */ long nextRandom() {
        long z = randomState += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * Appends console bytes, or refuses at the configured limit.
     */
    /* package */ boolean writeConsole(byte[] source, int offset, int length) {
        if ((long) consoleLength + length > options.consoleLimitBytes()) {
            return false;
        }
        if (consoleLength + length > consoleBytes.length) {
            consoleBytes =
                    Arrays.copyOf(
                            consoleBytes, Math.max(consoleBytes.length * 2, consoleLength + length));
        }
        System.arraycopy(source, offset, consoleBytes, consoleLength, length);
        consoleLength += length;
        return true;
    }

    /**
     * The {@link SyscallContext} handed to syscalls; one instance is reused for every call.
     */
    private final class Invocation implements SyscallContext {

        private int argumentBase;
        private int argumentCount;
        /* package */ long result;
        /* package */ boolean faulted;
        /* package */ boolean halted;
        /* package */ boolean suspended;
        /* package */ long extraCycles;
        /* package */ int consoleLengthAtBegin;

        private final byte[] single = new byte[1];

        void begin(int argumentBase, int argumentCount) {
            this.argumentBase = argumentBase;
            this.argumentCount = argumentCount;
            this.result = 0;
            this.faulted = false;
            this.halted = false;
            this.suspended = false;
            this.extraCycles = 0;
            this.consoleLengthAtBegin = consoleLength;
        }

        @Override
        public int argumentCount() {
            return argumentCount;
        }

        @Override
        public long argument(int index) {
            if (index < 0 || index >= argumentCount) {
                throw new IndexOutOfBoundsException(argumentOutOfRange(index, argumentCount));
            }
            return registers[argumentBase + index];
        }

        @Override
        public void result(long value) {
            result = value;
        }

        @Override
        public VmMemory memory() {
            return memory;
        }

        @Override
        public Span span() {
            return spanAt(pc);
        }

        @Override
        public VmOptions options() {
            return options;
        }

        @Override
        public void fault(DiagnosticCode code, Object... namesAndValues) {
            fault(Diagnostic.of(code, spanAt(pc), namesAndValues));
        }

        @Override
        public void fault(Diagnostic diagnostic) {
            if (!faulted) {
                faulted = true;
                VirtualMachine.this.fail(diagnostic);
            }
        }

        @Override
        public void memoryFault() {
            fault(memory.faultDiagnostic(spanAt(pc)));
        }

        @Override
        public void warn(Diagnostic diagnostic) {
            diagnostics.add(diagnostic);
        }

        @Override
        public void writeConsole(byte[] source, int offset, int length) {
            if (!VirtualMachine.this.writeConsole(source, offset, length)) {
                fault(
                        DiagnosticCode.OUTPUT_LIMIT_EXCEEDED,
                        "limit", options.consoleLimitBytes(),
                        "attempted", (long) consoleLength + length);
            }
        }

        @Override
        public void writeConsole(int value) {
            single[0] = (byte) value;
            writeConsole(single, 0, 1);
        }

        @Override
        public int consoleLength() {
            return consoleLength;
        }

        @Override
        public void halt(int code) {
            exitCode = code;
            halted = true;
        }

        @Override
        public void suspend() {
            suspended = true;
        }

        @Override
        public long nextRandom() {
            return VirtualMachine.this.nextRandom();
        }

        @Override
        public long cycles() {
            return cycles;
        }

        @Override
        public void charge(long cycles) {
            if (cycles > 0) {
                extraCycles += cycles;
            }
        }

        @Override
        public byte[] hostState(String subsystem) {
            byte[] value = hostState.get(subsystem);
            return value == null ? new byte[0] : value.clone();
        }

        @Override
        public void hostState(String subsystem, byte[] value) {
            hostState.put(subsystem, value.clone());
        }

        private String argumentOutOfRange(int index, int count) {
            var linked = CallLinkage.cells.get(28);
            if (linked == null) {
                try {
                    linked = CallLinkage.keep(28, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", intIntToString(), "Syscall argument \u0001 is outside \u0001 arguments"), null);
                } catch (LinkageError e) {
                    linked = CallLinkage.keep(28, null, e);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, count);
            } catch (Throwable e) {
                throw CallLinkage.pass(e);
            }
        }

        private MethodHandle bootstrapHandle() {
            var linked = CallLinkage.cells.get(29);
            if (linked == null) {
                try {
                    linked =
                            CallLinkage.keep(
                                    29,
                                    MethodHandles.lookup()
                                            .findStatic(
                                                    RuntimeCompat.class,
                                                    "makeConcatWithConstants",
                                                    bootstrapType()),
                                    null);
                } catch (ReflectiveOperationException e) {
                    linked = CallLinkage.keep(29, null, CallLinkage.failure(e));
                } catch (LinkageError e) {
                    linked = CallLinkage.keep(29, null, e);
                }
            }
            return (MethodHandle) linked.get();
        }

        private MethodType bootstrapType() {
            Class<?>[] p = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                String.class,
                Object[].class
            };
            return MethodType.methodType(CallSite.class, p);
        }

        private MethodType intIntToString() {
            Class<?>[] p = {int.class, int.class};
            return MethodType.methodType(String.class, p);
        }
    }

    private static String unresolvedBinding(int index) {
        var linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", intToString(), "Syscall import \u0001 is not bound"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        var linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked =
                        CallLinkage.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                RuntimeCompat.class,
                                                "makeConcatWithConstants",
                                                bootstrapType()),
                                null);
            } catch (ReflectiveOperationException e) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] p = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            String.class,
            Object[].class
        };
        return MethodType.methodType(CallSite.class, p);
    }

    private static String staticDataTooLarge(long required, long available) {
        var linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", longLongToString(), "static data needs \u0001 bytes, but only \u0001 are available"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(required, available);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String negativeCycleBudget(long budget) {
        var linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", longToString(), "Negative cycle budget \u0001"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(budget);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String argumentCountMismatch(String name, int expected, int actual) {
        var linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", stringIntIntToString(), "\u0001 takes \u0001 arguments, got \u0001"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(name, expected, actual);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String unknownFunction(String name) {
        var linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", stringToString(), "No function \u0001 to invoke"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String notFresh(String operation, String status) {
        var linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", stringStringToString(), "Cannot \u0001: the machine is not freshly loaded (\u0001)"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(operation, status);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String negativeRunBudget(long budget) {
        var linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", longToString(), "Negative cycle budget \u0001"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(budget);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String syscallNotSuspendable(String name) {
        var linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", stringToString(), "Syscall \u0001 suspended after charging cycles or writing to the console"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String unknownOpcode(int opcode, int pcAtInstruction) {
        var linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", intIntToString(), "Unknown opcode \u0001 at pc \u0001"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(opcode, pcAtInstruction);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String notHalted(String status) {
        var linked = CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", stringToString(), "No exit code: the machine is \u0001"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(status);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String registerIndexOutOfRange(int frame, int frameCount) {
        var linked = CallLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", intIntToString(), "Frame \u0001 is outside \u0001 frames"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(frame, frameCount);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String notSuspended(String status) {
        var linked = CallLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", stringToString(), "Cannot resume: the machine is \u0001"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(status);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String retryNotSuspended(String status) {
        var linked = CallLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", stringToString(), "Cannot retry: the machine is \u0001"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(status);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String invalidStatusWithoutFrames(String status) {
        var linked = CallLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", stringToString(), "Corrupt snapshot: status \u0001 without frames"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(status);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String registersOverflow(int used) {
        var linked = CallLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", intToString(), "Corrupt snapshot: \u0001 registers exceed the register file"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(used);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String invalidFunction(int frame, int function) {
        var linked = CallLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", intIntToString(), "Corrupt snapshot: frame \u0001 names function \u0001"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(frame, function);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String invalidFramePointer(int frame, int pointer) {
        var linked = CallLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", intIntToString(), "Corrupt snapshot: frame \u0001 has frame pointer \u0001"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(frame, pointer);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String invalidBase(int base, int frame) {
        var linked = CallLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", intIntToString(), "Corrupt snapshot: register base \u0001 of frame \u0001"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(base, frame);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String invalidCallSite(int frame, int returnPc) {
        var linked = CallLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", intIntToString(), "Corrupt snapshot: frame \u0001 returns to pc \u0001, after no matching call"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(frame, returnPc);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String invalidStackPointer(int pointer) {
        var linked = CallLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", intToString(), "Corrupt snapshot: stack pointer \u0001"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(pointer);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String invalidPc(int pc) {
        var linked = CallLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", intToString(), "Corrupt snapshot: pc \u0001 starts no instruction of the top frame"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(pc);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String invalidSuspendedPc(int pc) {
        var linked = CallLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(22, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", intToString(), "Corrupt snapshot: suspended at pc \u0001, which is no matching syscall"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(pc);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String unexpectedPending(String status) {
        var linked = CallLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(23, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", stringToString(), "Corrupt snapshot: pending syscall while \u0001"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(status);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String invalidLastReturn(int destination) {
        var linked = CallLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(24, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", intToString(), "Corrupt snapshot: last return destination \u0001"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(24, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(destination);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String unsupportedSchema(int schema) {
        var linked = CallLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(25, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", intToString(), "Unsupported snapshot schema \u0001"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(25, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(schema);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String invalidPeaks(long heap, long stack) {
        var linked = CallLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(26, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", longLongToString(), "Corrupt snapshot: peaks of \u0001 heap and \u0001 stack bytes"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(26, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(heap, stack);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String restoreFailed(String reason) {
        var linked = CallLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(27, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", stringToString(), "Cannot restore the snapshot: \u0001"), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(27, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(reason);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static MethodType intToString() {
        Class<?>[] p = {int.class};
        return MethodType.methodType(String.class, p);
    }

    private static MethodType longLongToString() {
        Class<?>[] p = {long.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    private static MethodType longToString() {
        Class<?>[] p = {long.class};
        return MethodType.methodType(String.class, p);
    }

    private static MethodType stringIntIntToString() {
        Class<?>[] p = {String.class, int.class, int.class};
        return MethodType.methodType(String.class, p);
    }

    private static MethodType stringToString() {
        Class<?>[] p = {String.class};
        return MethodType.methodType(String.class, p);
    }

    private static MethodType stringStringToString() {
        Class<?>[] p = {String.class, String.class};
        return MethodType.methodType(String.class, p);
    }

    private static MethodType intIntToString() {
        Class<?>[] p = {int.class, int.class};
        return MethodType.methodType(String.class, p);
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(30);
        final @Nullable Object value;
        final @Nullable LinkageError error;

        CallLinkage(@Nullable Object value, @Nullable LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int slot, @Nullable Object value, @Nullable LinkageError error) {
            cells.compareAndSet(slot, null, new CallLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... a) {
            try {
                Object out = bootstrap.invokeWithArguments(a);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) out).getTarget().type().equals(a[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... a) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) a[2]).invoke(bootstrap.invokeWithArguments(a));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        @SuppressWarnings("unchecked")
        static <X extends Throwable> RuntimeException pass(Throwable e) throws X {
            throw (X) e;
        }
    }
}
