/*
 * Wraps a loaded bytecode virtual machine as an execution unit that runs in cycle-budgeted slices,
 * turns VM suspensions into blocked world commands, and resumes the VM with a success or failure
 * value once the host completes the action. Each slice passes through guarded, which refuses
 * re-entry, and then slice. Slice does one of three things: it re-reports an action still pending,
 * resumes the VM with a stored value, or runs the VM under the debug session. After a run it
 * forwards new console bytes and diagnostics to the player session and judges progress from world
 * effects, console output and memory changes outside the top frame. The forwarded-output counters,
 * the pending action and the resume value are the state that snapshot writes and readState reads
 * back in the same field order. Complete, snapshot, overheated, rewind and forward are rejected
 * while a slice is running.
 */
package telretra.content.exec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.runtime.ExecutionContext;
import telretra.content.runtime.ExecutionStatus;
import telretra.content.runtime.ExecutionUnit;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.ItemStack;
import telretra.content.world.PlayerSession;
import telretra.content.world.WorldCommand;
import telretra.i18n.MessageKey;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.bytecode.Opcode;
import telretra.lang.bytecode.VerificationProblem;
import telretra.lang.bytecode.VerificationRule;
import telretra.lang.bytecode.Verifier;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.libc.Stdin;
import telretra.lang.libc.Stdio;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.vm.FrameView;
import telretra.lang.vm.LoadResult;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmMemory;
import telretra.lang.vm.VmOptions;
import telretra.lang.vm.VmSnapshot;
import telretra.lang.vm.VmStatus;
import telretra.lang.vm.debug.DebugSession;
import telretra.lang.vm.debug.TraceRing;

public final class VmExecutionUnit implements ExecutionUnit {

    public static final MessageKey CONSOLE_KEY = new MessageKey("runtime.console");
    public static final MessageKey DIAGNOSTIC_KEY = new MessageKey("runtime.diagnostic");

    /**
     * Written first in every snapshot; readState accepts 1 up to this value, and schema 1
     * snapshots lack the read-line flag and the read-window counter.
     */
    static final int SNAPSHOT_SCHEMA = 2;

    private final VirtualMachine vm;
    private final BotBindings bindings;
    private final PlayerSession session;
    private final DiagnosticRenderer renderer;
    private final @Nullable SourceManager sources;
    private final DebugSession debugger;

    /**
     * Applies to the next single-line step only, because slice resets it to STEP_INTO after each
     * step.
     */
    private DebugSession.Mode stepMode = DebugSession.Mode.STEP_INTO;
    private boolean slow;
    /**
     * Handed to debugger.beginSlice at the start of every slice; stays zero until armKeyframe sets
     * it.
     */
    private long keyframeMaxBytes;

    /**
     * Byte offset into vm.consoleBytes() up to which output has been sent to the session;
     * diagnosticsForwarded below is the matching index into vm.diagnostics().
     */
    private int consoleForwarded;
    private int diagnosticsForwarded;
    /**
     * The action the VM is suspended on; set by a SUSPENDED slice, cleared by complete for line
     * reads or by the next slice after a resume.
     */
    private BotBindings.@Nullable Pending blocked;
    /**
     * Set by complete and consumed at the start of the next slice, which passes resumeValue to
     * vm.resume before running.
     */
    private boolean resumePending;
    private long resumeValue;
    /**
     * Ticks left in a line-read window; reset to READ_TIMEOUT_TICKS when a read suspends and
     * lowered by complete while no line arrives.
     */
    private int readTicksLeft;
    /**
     * dataHash, stackImage and callersStart are the memory baseline from the previous slice,
     * compared against by memoryChangedOutsideFrame.
     */
    private long dataHash;
    private byte[] stackImage;
    private int callersStart;
    private @Nullable Overheat overheat;
    /**
     * True only while guarded is inside slice; checkOwned and guarded read it.
     */
    private boolean inSlice;

    private VmExecutionUnit(
            VirtualMachine vm,
            BotBindings bindings,
            PlayerSession session,
            DiagnosticRenderer renderer,
            @Nullable SourceManager sources) {
        this.vm = vm;
        this.bindings = bindings;
        this.session = session;
        this.renderer = renderer;
        this.sources = sources;
        // The trace ring built here is also the pc-to-source-line map that lines uses for overheat
        // reports.
        this.debugger = new DebugSession(vm, sources, new TraceRing(vm.program(), sources, vm));
        // The baseline is taken at construction, so the first slice compares against memory as it
        // was when loaded.
        this.dataHash = hashData();
        this.stackImage = copyStack();
        this.callersStart = callersStart();
    }

    public static Load load(
            BytecodeProgram program,
            VmOptions options,
            PlayerSession session,
            DiagnosticRenderer renderer) {
        return load(program, options, session, renderer, null);
    }

    public static Load load(
            BytecodeProgram program,
            VmOptions options,
            PlayerSession session,
            DiagnosticRenderer renderer,
            @Nullable SourceManager sources) {
        // A fresh bindings object per load; its table is the syscall table handed to the VM, so
        // this unit and the VM share the same bindings instance.
        var bindings = new BotBindings();
        return switch (VirtualMachine.load(program, bindings.table(), options)) {
            case LoadResult.Loaded loaded -> new Load.Ready(new VmExecutionUnit(
                    loaded.vm(), bindings, session, renderer, sources));
            case LoadResult.Refused refused -> new Load.Refused(refused.problems());
        };
    }

    public static Load restore(
            BytecodeProgram program,
            VmOptions options,
            PlayerSession session,
            DiagnosticRenderer renderer,
            byte[] snapshot,
            int remainingTicks) {
        // A refused load is returned as is; a ready unit then has the snapshot applied to it.
        Load load = load(program, options, session, renderer);
        return load instanceof Load.Ready ready ? ready.unit().restore(snapshot, remainingTicks) : load;
    }

    /**
     * Any read or parse error becomes a single Refused problem with positions -1, so this unit is
     * not handed back as Ready after a failed restore.
     */
    public Load restore(byte[] snapshot, int remainingTicks) {
        try {
            readState(snapshot);
        } catch (IOException | IllegalArgumentException exception) {
            VerificationProblem problem = new VerificationProblem(
                    -1,
                    -1,
                    VerificationRule.UNRESOLVED_SYSCALL,
                    "corrupt unit snapshot: " + exception.getMessage());
            return new Load.Refused(RuntimeCompat.listOf(problem));
        }
        // An action still waiting for completion has its duration capped at remainingTicks; for
        // example, a pending 20 ticks with 5 remaining becomes 5, while zero or negative
        // remainingTicks keeps the stored duration.
        if (blocked instanceof BotBindings.Pending pending && !resumePending && remainingTicks > 0) {
            blocked = new BotBindings.Pending(
                    pending.command(),
                    Math.min(remainingTicks, pending.ticks()),
                    pending.onSuccess(),
                    pending.onFailure(),
                    pending.readsLine());
        }
        return new Load.Ready(this);
    }

    public sealed interface Load {
        record Ready(VmExecutionUnit unit) implements Load {}
        record Refused(List<VerificationProblem> problems) implements Load {
            /**
             * The problem list is copied, so a later change to the caller's list does not alter
             * the result.
             */
            public Refused { problems = RuntimeCompat.listCopyOf(problems); }
            /**
             * Each problem's toString on its own line, with a newline after every one; an empty
             * list yields an empty string.
             */
            public String text() {
                StringBuilder text = new StringBuilder();
                for (VerificationProblem problem : problems) text.append(problem).append('\n');
                return text.toString();
            }
        }
    }

    @Override
    public void overheated(int ticks) {
        // Builds a NO_PROGRESS_LOOP diagnostic at the top frame's span, or Span.NONE with no
        // frames, keeps it as overheat and sends its rendered text to the session.
        checkOwned("overheated");
        var frames = vm.frames();
        // The result holds the source id at index 0 and the first and last looping lines at 1 and
        // 2.
        int[] loop = loopLines(frames);
        Diagnostic diagnostic = Diagnostic.of(
                DiagnosticCode.NO_PROGRESS_LOOP,
                frames.isEmpty() ? Span.NONE : frames.getLast().span(),
                "from", loop[1],
                "to", loop[2],
                "ticks", ticks);
        overheat = new Overheat(diagnostic, loop[0], loop[1], loop[2], ticks);
        session.send(
                DIAGNOSTIC_KEY,
                RuntimeCompat.mapOfVarargs(
                        "code", diagnostic.code().id(),
                        "text", renderer.render(diagnostic)));
    }

    public @Nullable Overheat overheat() { return overheat; }

    /**
     * Walks frames from the innermost outward and, in each frame, looks for a jump instruction
     * whose target lies at or before the frame's pc while the jump itself lies at or after it,
     * i.e. a backward jump enclosing the pc. Among these it keeps the one with the largest target.
     * For pc 40 with jumps 50→30 and 60→10, it picks the span 30 to 50.
     */
    private int[] loopLines(List<FrameView> frames) {
        BytecodeProgram program = vm.program();
        int[] code = program.code();
        var starts = Verifier.instructionStarts(program);
        for (var frame : RuntimeCompat.reversed(frames)) {
            FunctionInfo function = program.function(frame.function());
            BitSet offsets = starts.get(frame.function());
            int first = -1;
            int last = -1;
            for (int offset = offsets.nextSetBit(0); offset >= 0; offset = offsets.nextSetBit(offset + 1)) {
                int at = function.entryPc() + offset;
                var opcode = Opcode.decode(code[at]);
                if (opcode != Opcode.JUMP
                        && opcode != Opcode.JUMP_IF
                        && opcode != Opcode.JUMP_IFNOT) continue;
                // The jump target is the last operand word of the instruction, at at + fixedLength
                // - 1.
                int target = code[at + opcode.fixedLength() - 1];
                if (target <= frame.pc() && frame.pc() <= at && target > first) {
                    first = target;
                    last = at;
                }
            }
            // A frame with no enclosing backward jump falls through to its caller.
            if (first >= 0) return lines(first, last);
        }
        // When no frame is inside a loop, the top frame's pc alone is reported; with no frames the
        // result is {0, 0, 0}.
        return frames.isEmpty() ? new int[3] : lines(frames.getLast().pc(), frames.getLast().pc());
    }

    private int[] lines(int first, int last) {
        TraceRing ring = debugger.ring();
        int sourceId = -1;
        int from = 0;
        int to = 0;
        for (int pc = first; pc <= last; pc++) {
            int packed = ring.lineOf(pc);
            if (packed < 0) continue;
            if (sourceId >= 0 && packed >>> 20 != sourceId) continue;
            int line = packed & 0xFFFFF;
            // While sourceId is still -1, the first mapped line sets both bounds.
            from = sourceId < 0 ? line : Math.min(from, line);
            to = sourceId < 0 ? line : Math.max(to, line);
            sourceId = packed >>> 20;
        }
        return new int[] { Math.max(sourceId, 0), from, to };
    }

    public void setActionSpeed(int percent) { bindings.setActionSpeed(percent); }
    public VirtualMachine vm() { return vm; }
    public @Nullable SourceManager sources() { return sources; }
    public DiagnosticRenderer renderer() { return renderer; }
    public DebugSession debugger() { return debugger; }
    public void armKeyframe(long maxBytes) { this.keyframeMaxBytes = maxBytes; }
    public void stepMode(DebugSession.Mode mode) { this.stepMode = mode; }
    public boolean toggleSlow() { this.slow = !slow; return slow; }
    public boolean slow() { return slow; }
    @Override public boolean debugStopped() { return debugger.lastStop() != DebugSession.Stop.NONE; }
    /**
     * Replaying is set on the bindings only for the debugger step and is cleared in finally, even
     * if the step throws; the same holds for forward.
     */
    public boolean rewind(int lines) { checkOwned("rewind"); bindings.replaying(true); try { return debugger.stepBack(lines); } finally { bindings.replaying(false); } }
    public boolean forward(int lines) { checkOwned("forward"); bindings.replaying(true); try { return debugger.stepForward(lines); } finally { bindings.replaying(false); } }

    @Override
    public ExecutionStatus run(long cycleBudget, ExecutionContext context) {
        return guarded(cycleBudget, context, false);
    }

    @Override
    public ExecutionStatus step(long cycleBudget, ExecutionContext context) {
        return guarded(cycleBudget, context, true);
    }

    /**
     * Nested slices are refused, and inSlice is cleared and bindings.endSlice called even when
     * slice throws.
     */
    private ExecutionStatus guarded(long cycleBudget, ExecutionContext context, boolean oneLine) {
        if (inSlice) throw new IllegalStateException("unit is already running a slice");
        inSlice = true;
        try {
            return slice(cycleBudget, context, oneLine);
        } finally {
            inSlice = false;
            bindings.endSlice();
        }
    }

    private ExecutionStatus slice(long cycleBudget, ExecutionContext context, boolean oneLine) {
        DebugSession.Mode mode = DebugSession.Mode.CONTINUE;
        // Slow mode overrides the chosen step mode, and stepMode goes back to STEP_INTO so a
        // chosen mode applies to one step only.
        if (oneLine) {
            mode = slow ? DebugSession.Mode.SLOW : stepMode;
            stepMode = DebugSession.Mode.STEP_INTO;
        }
        // An action still waiting is reported again with zero cycles used, and the VM is not run.
        // The command is re-targeted at the current context's actor id, and the stored pending
        // action keeps that id too.
        if (blocked instanceof BotBindings.Pending pending && !resumePending) {
            WorldCommand command = withActor(pending.command(), context.self().id());
            blocked = new BotBindings.Pending(
                    command, pending.ticks(), pending.onSuccess(), pending.onFailure(), pending.readsLine());
            return new ExecutionStatus.Blocked(0, command, pending.ticks());
        }
        // A completed action resumes the VM with its chosen value; line-read completions never set
        // resumePending, because complete clears blocked itself.
        if (resumePending) {
            vm.resume(resumeValue);
            resumePending = false;
            blocked = null;
        }

        bindings.beginSlice(context);
        long before = vm.cycles();
        // Reached, for instance, after a line-read completion, which clears blocked without
        // setting a resume value; a VM still SUSPENDED is passed through vm.retry before the
        // debugger runs it.
        if (vm.status() == VmStatus.SUSPENDED) vm.retry();
        debugger.beginSlice(keyframeMaxBytes);
        VmStatus status = debugger.run(cycleBudget, mode);
        // The VM cycle counter is cumulative, so the difference is what this slice alone spent.
        long used = vm.cycles() - before;
        // On halt or fault the console is flushed to its end, even mid-character; otherwise a
        // trailing incomplete UTF-8 sequence is held back for a later slice.
        boolean wroteConsole = forwardConsole(status == VmStatus.HALTED || status == VmStatus.FAULTED);
        forwardDiagnostics();
        boolean progressed = bindings.worldEffect() || wroteConsole || memoryChangedOutsideFrame();

        return switch (status) {
            case RUNNING -> new ExecutionStatus.Running(used, progressed);
            case HALTED -> new ExecutionStatus.Halted(used, vm.exitCode());
            case SUSPENDED -> {
                // Uses the action the bindings recorded; without one, the unit falls back to
                // BotBindings.Pending.read for the unit's own id.
                var pending = bindings.pending().orElseGet(() -> BotBindings.Pending.read(context.self().id()));
                blocked = pending;
                // Each line-read suspension starts a full read window, which complete then counts
                // down.
                if (pending.readsLine()) readTicksLeft = BotBindings.READ_TIMEOUT_TICKS;
                yield new ExecutionStatus.Blocked(used, pending.command(), pending.ticks());
            }
            case FAULTED -> {
                var fault = vm.fault();
                yield new ExecutionStatus.Faulted(used,
                        fault == null ? "E4118" : fault.code().id());
            }
        };
    }

    @Override
    public void complete(ActionResult result) {
        checkOwned("complete");
        var pending = blocked;
        if (pending == null) throw new IllegalStateException("No blocking action to complete");
        // For a line read, a delivered line ends the block at once. With no line, the window
        // shrinks by the action's ticks only while this session does not hold the input. The unit
        // stays blocked while the window is positive and ends the read at zero or below. For
        // example, a window of 100 with 20-tick actions ends after five empty completions.
        if (pending.readsLine()) {
            Optional<String> line = session.readLine();
            if (line.isPresent()) Stdin.deliver(vm, line.get());
            else {
                // While another holder owns the input, the read window does not run down.
                if (!session.holdsInput()) readTicksLeft -= pending.ticks();
                if (readTicksLeft > 0) return;
                Stdin.endRead(vm);
            }
            blocked = null;
            return;
        }
        // Other actions only record the resume value; blocked stays set until the next slice
        // resumes the VM.
        resumeValue = result.succeeded() ? pending.onSuccess() : pending.onFailure();
        resumePending = true;
    }

    @Override public boolean awaitingInput() { var p = blocked; return p != null && p.readsLine(); }
    @Override public long peakMemoryBytes() { return vm.peakMemoryBytes(); }
    @Override public long cycles() { return vm.cycles(); }

    @Override
    public String forwardedConsole() {
        byte[] console = vm.consoleBytes();
        // The forwarded offset is clamped into 0..length, so a stored offset larger than the
        // buffer still yields a valid string.
        return new String(console, 0, RuntimeCompat.clamp(consoleForwarded, 0, console.length), StandardCharsets.UTF_8);
    }

    public byte[] snapshot() {
        checkOwned("snapshot");
        var buffer = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(buffer)) {
            // The layout is schema, VM snapshot length and bytes, the two forwarded counters, and
            // the resume flag and value. Then comes a blocked flag, followed when set by the
            // command, its ticks, both resume values, the read flag and the read window. readState
            // reads in exactly this order.
            out.writeInt(SNAPSHOT_SCHEMA);
            byte[] vmBytes = vm.snapshot().bytes();
            out.writeInt(vmBytes.length);
            out.write(vmBytes);
            out.writeInt(consoleForwarded);
            out.writeInt(diagnosticsForwarded);
            out.writeBoolean(resumePending);
            out.writeLong(resumeValue);
            out.writeBoolean(blocked != null);
            if (blocked != null) {
                writeCommand(out, blocked.command());
                out.writeInt(blocked.ticks());
                out.writeLong(blocked.onSuccess());
                out.writeLong(blocked.onFailure());
                out.writeBoolean(blocked.readsLine());
                out.writeInt(readTicksLeft);
            }
        } catch (IOException exception) {
            // A ByteArrayOutputStream does not raise IOException on write, so this branch is not
            // expected to run.
            throw new UncheckedIOException("In-memory snapshot cannot fail", exception);
        }
        return buffer.toByteArray();
    }

    private void readState(byte[] snapshot) throws IOException {
        try (var in = new DataInputStream(new ByteArrayInputStream(snapshot))) {
            int schema = in.readInt();
            // Schema 1 snapshots are still accepted; their blocked action reads back with the read
            // flag false and a window of 0.
            if (schema < 1 || schema > SNAPSHOT_SCHEMA) {
                throw new IOException("unsupported unit snapshot schema " + schema);
            }
            int length = in.readInt();
            // On a byte-array stream available() is the exact remaining count, so an oversized
            // length is rejected before any array is allocated.
            if (length < 0 || length > in.available()) {
                throw new IOException("VM snapshot length " + length + " exceeds the unit snapshot");
            }
            byte[] vmBytes = new byte[length];
            in.readFully(vmBytes);
            vm.restore(new VmSnapshot(vmBytes));
            consoleForwarded = in.readInt();
            diagnosticsForwarded = in.readInt();
            resumePending = in.readBoolean();
            resumeValue = in.readLong();
            if (in.readBoolean()) {
                WorldCommand command = readCommand(in);
                int ticks = in.readInt();
                long onSuccess = in.readLong();
                long onFailure = in.readLong();
                boolean readsLine = schema >= 2 && in.readBoolean();
                // A stored read window is capped at READ_TIMEOUT_TICKS.
                readTicksLeft = schema >= 2 ? Math.min(in.readInt(), BotBindings.READ_TIMEOUT_TICKS) : 0;
                blocked = new BotBindings.Pending(command, ticks, onSuccess, onFailure, readsLine);
            } else {
                blocked = null;
                readTicksLeft = 0;
            }
            // The memory baseline is recomputed from the restored memory, so restoring is not
            // counted as progress by the first slice afterwards.
            dataHash = hashData();
            stackImage = copyStack();
            callersStart = callersStart();
        }
    }

    private void checkOwned(String what) {
        if (inSlice) throw new IllegalStateException(what + "() while the unit is running a slice");
    }

    /**
     * Writes one tag byte from 0 to 8 and the actor, then kind-specific fields; readCommand must
     * use the same tags. Commands that are not bot actions throw, so a snapshot taken while
     * blocked on one fails.
     */
    static void writeCommand(DataOutputStream out, WorldCommand command) throws IOException {
        switch (command) {
            case WorldCommand.MoveEntity value -> { out.writeByte(0); out.writeLong(value.actor()); writePos(out, value.destination()); }
            case WorldCommand.TurnEntity value -> { out.writeByte(1); out.writeLong(value.actor()); out.writeInt(value.facing().value()); }
            // writeUTF throws when a string's encoded form exceeds 65535 bytes, which applies to
            // block states and item ids.
            case WorldCommand.SetBlock value -> { out.writeByte(2); out.writeLong(value.actor()); writePos(out, value.pos()); out.writeUTF(value.state().toString()); }
            case WorldCommand.Wait value -> { out.writeByte(3); out.writeLong(value.actor()); }
            case WorldCommand.DigBlock value -> { out.writeByte(4); out.writeLong(value.actor()); writePos(out, value.pos()); writeStack(out, value.drop()); }
            case WorldCommand.PlaceBlock value -> { out.writeByte(5); out.writeLong(value.actor()); writePos(out, value.pos()); writeStack(out, value.item()); }
            case WorldCommand.UseItem value -> { out.writeByte(6); out.writeLong(value.actor()); writePos(out, value.pos()); writeStack(out, value.item()); }
            case WorldCommand.StoreItem value -> { out.writeByte(7); out.writeLong(value.actor()); writePos(out, value.pos()); writeStack(out, value.stack()); }
            case WorldCommand.WithdrawItem value -> { out.writeByte(8); out.writeLong(value.actor()); writePos(out, value.pos()); writeStack(out, value.stack()); }
            case WorldCommand.GiveItem ignored -> throw new IllegalStateException("not a bot action");
            case WorldCommand.TakeItem ignored -> throw new IllegalStateException("not a bot action");
            case WorldCommand.Say ignored -> throw new IllegalStateException("not a bot action");
            case WorldCommand.Emote ignored -> throw new IllegalStateException("not a bot action");
            case WorldCommand.NetworkSend ignored -> throw new IllegalStateException("not a bot action");
        }
    }

    static WorldCommand readCommand(DataInputStream in) throws IOException {
        // An unknown tag raises IOException, which restore turns into a Refused result.
        int kind = in.readByte();
        long actor = in.readLong();
        return switch (kind) {
            case 0 -> new WorldCommand.MoveEntity(actor, readPos(in));
            case 1 -> new WorldCommand.TurnEntity(actor, Direction.fromValue(in.readInt()));
            // BlockState.of parses the toString form written by writeCommand, so the two forms
            // must stay consistent.
            case 2 -> new WorldCommand.SetBlock(actor, readPos(in), BlockState.of(in.readUTF()));
            case 3 -> new WorldCommand.Wait(actor);
            case 4 -> new WorldCommand.DigBlock(actor, readPos(in), readStack(in));
            case 5 -> new WorldCommand.PlaceBlock(actor, readPos(in), readStack(in));
            case 6 -> new WorldCommand.UseItem(actor, readPos(in), readStack(in));
            case 7 -> new WorldCommand.StoreItem(actor, readPos(in), readStack(in));
            case 8 -> new WorldCommand.WithdrawItem(actor, readPos(in), readStack(in));
            default -> throw new IOException("unknown command kind " + kind);
        };
    }

    /**
     * Rebuilds a bot-action command with a new actor and keeps every other field; any other kind
     * is returned unchanged.
     */
    private static WorldCommand withActor(WorldCommand command, long actor) {
        return switch (command) {
            case WorldCommand.MoveEntity value -> new WorldCommand.MoveEntity(actor, value.destination());
            case WorldCommand.TurnEntity value -> new WorldCommand.TurnEntity(actor, value.facing());
            case WorldCommand.SetBlock value -> new WorldCommand.SetBlock(actor, value.pos(), value.state());
            case WorldCommand.Wait ignored -> new WorldCommand.Wait(actor);
            case WorldCommand.DigBlock value -> new WorldCommand.DigBlock(actor, value.pos(), value.drop());
            case WorldCommand.PlaceBlock value -> new WorldCommand.PlaceBlock(actor, value.pos(), value.item());
            case WorldCommand.UseItem value -> new WorldCommand.UseItem(actor, value.pos(), value.item());
            case WorldCommand.StoreItem value -> new WorldCommand.StoreItem(actor, value.pos(), value.stack());
            case WorldCommand.WithdrawItem value -> new WorldCommand.WithdrawItem(actor, value.pos(), value.stack());
            default -> command;
        };
    }

    private static void writeStack(DataOutputStream out, ItemStack stack) throws IOException {
        out.writeUTF(stack.item().toString());
        out.writeInt(stack.count());
    }

    private static ItemStack readStack(DataInputStream in) throws IOException {
        ContentId item = ContentId.parse(in.readUTF());
        int count = in.readInt();
        // A stored count of zero comes back as ItemStack.EMPTY, whatever item id was written.
        return count == 0 ? ItemStack.EMPTY : new ItemStack(item, count);
    }

    private static void writePos(DataOutputStream out, BlockPos pos) throws IOException {
        out.writeInt(pos.x()); out.writeInt(pos.y()); out.writeInt(pos.z());
    }

    private static BlockPos readPos(DataInputStream in) throws IOException {
        return new BlockPos(in.readInt(), in.readInt(), in.readInt());
    }

    /**
     * Sends console bytes from consoleForwarded up to a limit, split into stdout and stderr
     * messages. The stderr byte ranges come from host state as flat start/end pairs. Ranges
     * reaching past the limit are kept, trimmed to start at the limit, and written back; the
     * others are dropped. For example, with offset 0, limit 10 and ranges [4,6,8,14], it sends
     * stdout 0–4, stderr 4–6, stdout 6–8 and stderr 8–10, then keeps [10,14] and sets the offset
     * to 10.
     */
    private boolean forwardConsole(boolean terminal) {
        byte[] console = vm.consoleBytes();
        // The result is true whenever the buffer grew past the forwarded offset.
        if (console.length <= consoleForwarded) return false;
        int limit = terminal ? console.length : completeUtf8End(console, consoleForwarded, console.length);
        var ranges = Stdio.stderrRanges(vm.hostState("libc.stderr"));
        var kept = new ArrayList<Integer>();
        int at = consoleForwarded;
        for (int index = 0; index + 1 < ranges.length; index += 2) {
            if (ranges[index + 1] > limit) {
                kept.add(Math.max(ranges[index], limit));
                kept.add(ranges[index + 1]);
            }
            // Ranges lying wholly before the current position or past the limit produce no
            // message.
            int start = Math.max(ranges[index], at);
            int end = Math.min(ranges[index + 1], limit);
            if (end > start) {
                sendConsole(console, at, start, "stdout");
                sendConsole(console, start, end, "stderr");
                at = end;
            }
        }
        sendConsole(console, at, limit, "stdout");
        consoleForwarded = limit;
        // Host state is written back only when ranges existed.
        if (ranges.length > 0) {
            vm.hostState("libc.stderr", Stdio.encodeStderrRanges(kept.stream().mapToInt(Integer::intValue).toArray()));
        }
        return true;
    }

    /**
     * Returns to when bytes from..to end on a complete UTF-8 sequence; otherwise it returns the
     * index of the lead byte of the trailing incomplete sequence. It steps back over at most three
     * continuation bytes of the form 10xxxxxx and reads the expected length from the lead byte.
     * For example, a tail of E2 82 expects 3 bytes but has 2, so it returns to - 2.
     */
    static int completeUtf8End(byte[] bytes, int from, int to) {
        int lead = to - 1;
        int back = 0;
        while (lead >= from && back < 3 && (bytes[lead] & 0xC0) == 0x80) {
            lead--;
            back++;
        }
        // A range made only of continuation bytes is returned whole.
        if (lead < from) return to;
        int first = bytes[lead] & 0xFF;
        int expected = first >= 0xF0 ? 4 : first >= 0xE0 ? 3 : first >= 0xC0 ? 2 : 1;
        return to - lead < expected ? lead : to;
    }

    private void sendConsole(byte[] console, int from, int to, String stream) {
        // An empty or reversed range sends nothing.
        if (to > from) session.send(CONSOLE_KEY, RuntimeCompat.mapOfVarargs(
                "text", new String(console, from, to - from, StandardCharsets.UTF_8),
                "stream", stream));
    }

    private void forwardDiagnostics() {
        var diagnostics = vm.diagnostics();
        // Each diagnostic added since the last call is sent in order, and the counter advances
        // after each send.
        while (diagnosticsForwarded < diagnostics.size()) {
            Diagnostic diagnostic = diagnostics.get(diagnosticsForwarded);
            session.send(DIAGNOSTIC_KEY, RuntimeCompat.mapOfVarargs(
                    "code", diagnostic.code().id(),
                    "text", renderer.render(diagnostic)));
            diagnosticsForwarded++;
        }
    }

    /**
     * Compares the data-to-heap hash and the stack bytes above the top frame with the previous
     * baseline, then stores the new baseline. It compares only from the later of the old and new
     * callers starts, so the top frame's own locals never count. For example, with stackStart
     * 1000, old start 1800 and new start 1750, only bytes 1800 up to the memory end are compared.
     */
    private boolean memoryChangedOutsideFrame() {
        VmMemory memory = vm.memory();
        long nextHash = hashData();
        byte[] nextStack = copyStack();
        int nextCallersStart = callersStart();
        int from = Math.max(nextCallersStart, callersStart) - memory.stackStart();
        boolean changed = nextHash != dataHash
                || !Arrays.equals(nextStack, from, nextStack.length, stackImage, from, stackImage.length);
        dataHash = nextHash;
        stackImage = nextStack;
        callersStart = nextCallersStart;
        return changed;
    }

    private long hashData() {
        VmMemory memory = vm.memory();
        return Arrays.hashCode(memory.copyOut(memory.dataStart(), memory.heapEnd() - memory.dataStart()));
    }

    private byte[] copyStack() {
        VmMemory memory = vm.memory();
        return memory.copyOut(memory.stackStart(), memory.size() - memory.stackStart());
    }

    /**
     * First byte past the top frame, clamped between stackStart and the memory size. With no
     * frames it returns the size, which leaves an empty stack range to compare.
     */
    private int callersStart() {
        VmMemory memory = vm.memory();
        var frames = vm.frames();
        if (frames.isEmpty()) return memory.size();
        FrameView top = frames.getLast();
        int frameBytes = vm.program().function(top.function()).frameBytes();
        return (int) Math.max(memory.stackStart(), Math.min(memory.size(), top.framePointer() + frameBytes));
    }

    /**
     * Holds the no-progress diagnostic together with the source id, the line range found by
     * loopLines and the tick count passed to overheated.
     */
    public record Overheat(Diagnostic diagnostic, int sourceId, int from, int to, int ticks) {
    }
}
