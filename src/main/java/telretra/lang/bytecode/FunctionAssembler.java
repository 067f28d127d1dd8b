package telretra.lang.bytecode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/**
 * Emits instructions for one function.
 *
 * <p>Code is emitted as if the function began at {@code 0}; {@link #layOut} then copies it to its
 * final address in the program's code array and relocates every branch target and span by the
 * function's entry pc.
 */
public final class FunctionAssembler {

    /** Index of this function in the program's function table. */
    private final int index;
    /** Diagnostic name. */
    private final String name;
    /** Number of parameters. */
    private final int parameterCount;
    /** Number of registers. */
    private final int registerCount;
    /** Code relative to the function start, with branch operands holding label references. */
    private final List<Integer> code = new ArrayList<>();
    /** Indices of words that hold a label reference and need relocation. */
    private final List<Integer> relocations = new ArrayList<>();
    /** Every label created for this function, so all of them can be required bound. */
    private final List<Label> labels = new ArrayList<>();
    /** Named regions of the frame. */
    private final List<FrameRegion> regions = new ArrayList<>();
    /** Per-register names and scopes. */
    private final List<RegisterDebugInfo> registerDebug = new ArrayList<>();
    /** Provenance of every run of instructions. */
    private final List<SpanTable.SpanEntry> spans = new ArrayList<>();
    /** Frame size in bytes. */
    private int frameBytes;
    /** Source span currently attributed to emitted instructions. */
    private Span currentSpan = Span.NONE;
    /** Where the function is defined. */
    private Span definition = Span.NONE;

    FunctionAssembler(int index, String name, int parameterCount, int registerCount) {
        this.index = index;
        this.name = name;
        this.parameterCount = parameterCount;
        this.registerCount = registerCount;
    }

    /** Returns this function's index in the function table. */
    public int index() {
        return index;
    }

    /** Returns this function's diagnostic name. */
    public String name() {
        return name;
    }

    /** Returns the offset, relative to the start of this function's code, at which the next word is emitted. */
    public int pc() {
        return code.size();
    }

    /**
     * Records the function's frame size in bytes.
     */
    public FunctionAssembler frame(int bytes) {
        frameBytes = bytes;
        return this;
    }

    /**
     * Records a named region of the frame.
     */
    public FunctionAssembler region(
            int offset, int size, String regionName, String typeSpelling, Span declaration, Span scope) {
        regions.add(new FrameRegion(offset, size, regionName, typeSpelling, declaration, scope));
        return this;
    }

    /** Records a named frame region with no scope span. */
    public FunctionAssembler region(int offset, int size, String regionName, String typeSpelling, Span declaration) {
        return region(offset, size, regionName, typeSpelling, declaration, Span.NONE);
    }

    /** Records a named frame region with no declaration or scope span. */
    public FunctionAssembler region(int offset, int size, String regionName, String typeSpelling) {
        return region(offset, size, regionName, typeSpelling, Span.NONE);
    }

    /**
     * Names a register with its source variable and scope.
     */
    public FunctionAssembler registerName(
            int register, String variable, String typeSpelling, Span declaration, Span scope) {
        return registerName(register, variable, typeSpelling, declaration, scope, false);
    }

    /**
     * Names a register, recording whether the name applies only while the register is initialised.
     */
    public FunctionAssembler registerName(
            int register, String variable, String typeSpelling, Span declaration, Span scope, boolean initialisedOnly) {
        registerDebug.add(new RegisterDebugInfo(register, variable, typeSpelling, declaration, scope, initialisedOnly));
        return this;
    }

    /** Names a register with no scope span. */
    public FunctionAssembler registerName(int register, String variable, String typeSpelling, Span declaration) {
        return registerName(register, variable, typeSpelling, declaration, Span.NONE);
    }

    /** Names a register with no declaration or scope span. */
    public FunctionAssembler registerName(int register, String variable, String typeSpelling) {
        return registerName(register, variable, typeSpelling, Span.NONE);
    }

    /** Records where the function is defined. */
    public FunctionAssembler definedAt(Span span) {
        this.definition = span;
        return this;
    }

    /**
     * Sets the source span that the next emitted instructions are attributed to.
     */
    public FunctionAssembler at(Span span) {
        this.currentSpan = span;
        return this;
    }

    /** Creates a fresh, unbound label owned by this function. */
    public Label label() {
        Label label = new Label(this);
        labels.add(label);
        return label;
    }

    /** Binds {@code label} to the current emit position. */
    public FunctionAssembler bind(Label label) {
        checkOwner(label);
        label.bind(code.size(), code);
        return this;
    }

    /**
     * Appends an instruction with the given operands in declaration order.
     */
    public FunctionAssembler emit(Opcode opcode, int... operands) {
        if (opcode.isVariableLength()) {
            throw new IllegalArgumentException(
                    describeOpcode(String.valueOf(opcode)));
        }
        if (operands.length != opcode.fixedLength() - 1) {
            throw new IllegalArgumentException(describeOperandMismatch(String.valueOf(opcode),
                            opcode.fixedLength() - 1,
                            operands.length));
        }
        startInstruction();
        code.add(opcode.word());
        int next = 1;
        for (OperandKind kind : opcode.operands()) {
            if (kind == OperandKind.PC) {
                relocations.add(code.size());
            }
            for (int word = 0; word < kind.words(); word++) {
                code.add(operands[next - 1]);
                next++;
            }
        }
        return this;
    }

    /** Emits {@code CONST_I32 rd, value}. */
    public FunctionAssembler constI32(int rd, int value) {
        return emit(Opcode.CONST_I32, rd, value);
    }

    /** Emits {@code CONST_I64 rd, value}. */
    public FunctionAssembler constI64(int rd, long value) {
        return emit(Opcode.CONST_I64, rd, (int) value, (int) (value >>> 32));
    }

    /** Emits {@code CONST_F32 rd, bits}. */
    public FunctionAssembler constF32(int rd, float value) {
        return emit(Opcode.CONST_F32, rd, Float.floatToRawIntBits(value));
    }

    /** Emits {@code CONST_F64 rd, bits}. */
    public FunctionAssembler constF64(int rd, double value) {
        return constI64WithOpcode(Opcode.CONST_F64, rd, Double.doubleToRawLongBits(value));
    }

    /** Emits {@code JUMP target}. */
    public FunctionAssembler jump(Label target) {
        checkOwner(target);
        startInstruction();
        code.add(Opcode.JUMP.word());
        addTarget(target);
        return this;
    }

    /** Emits {@code JUMP_IF rs, target}. */
    public FunctionAssembler jumpIf(int rs, Label target) {
        return conditionalJump(Opcode.JUMP_IF, rs, target);
    }

    /** Emits {@code JUMP_IFNOT rs, target}. */
    public FunctionAssembler jumpIfNot(int rs, Label target) {
        return conditionalJump(Opcode.JUMP_IFNOT, rs, target);
    }

    /**
     * Emits {@code SWITCH_I32 rs, targets...}; {@code values[i]} selects {@code targets[i]}.
     */
    public FunctionAssembler switchI32(int rs, int[] values, Label[] targets, Label defaultTarget) {
        if (values.length != targets.length) {
            throw new IllegalArgumentException(
                    describeSwitchMismatch(values.length, targets.length));
        }
        for (Label target : targets) {
            checkOwner(target);
        }
        checkOwner(defaultTarget);
        startInstruction();
        code.add(Opcode.SWITCH_I32.word());
        code.add(rs);
        code.add(values.length);
        for (int entry = 0; entry < values.length; entry++) {
            code.add(values[entry]);
            addTarget(targets[entry]);
        }
        addTarget(defaultTarget);
        return this;
    }

    /** Emits {@code CALL function, rargs, rd}. */
    public FunctionAssembler call(int function, int rargs, int rd) {
        return emit(Opcode.CALL, function, rargs, rd);
    }

    /** Emits {@code SYSCALL syscall, rargs, rd}. */
    public FunctionAssembler syscall(int syscall, int rargs, int rd) {
        return emit(Opcode.SYSCALL, syscall, rargs, rd);
    }

    /** Emits {@code RET rs}. */
    public FunctionAssembler ret(int rs) {
        return emit(Opcode.RET, rs);
    }

    /** Emits {@code RET_VOID}. */
    public FunctionAssembler retVoid() {
        return emit(Opcode.RET_VOID);
    }

    int parameterCount() {
        return parameterCount;
    }

    int registerCount() {
        return registerCount;
    }

    int frameBytes() {
        return frameBytes;
    }

    List<FrameRegion> regions() {
        return regions;
    }

    List<RegisterDebugInfo> registerDebug() {
        return registerDebug;
    }

    Span definition() {
        return definition;
    }

    int codeLength() {
        return code.size();
    }

    /**
     * Lays the function out at its final address, relocates branch targets by {@code entryPc}, and produces its {@link FunctionInfo}.
     */
    FunctionInfo layOut(int[] target, int entryPc) {
        for (Label label : labels) {
            if (!label.isBound()) {
                throw new IllegalStateException(describeUnboundLabel(name));
            }
        }
        for (int position = 0; position < code.size(); position++) {
            target[entryPc + position] = code.get(position);
        }
        for (int relocation : relocations) {
            target[entryPc + relocation] += entryPc;
        }
        List<SpanTable.SpanEntry> relocatedSpans = new ArrayList<>(spans.size());
        for (SpanTable.SpanEntry entry : spans) {
            relocatedSpans.add(new SpanTable.SpanEntry(entry.pc() + entryPc, entry.span()));
        }
        return new FunctionInfo(name, entryPc, code.size(),
                        registerCount, parameterCount, frameBytes, regions,
                        new SpanTable(relocatedSpans), registerDebug, definition);
    }

    private FunctionAssembler constI64WithOpcode(Opcode opcode, int rd, long bits) {
        return emit(opcode, rd, (int) bits, (int) (bits >>> 32));
    }

    private FunctionAssembler conditionalJump(Opcode opcode, int rs, Label target) {
        checkOwner(target);
        startInstruction();
        code.add(opcode.word());
        code.add(rs);
        addTarget(target);
        return this;
    }

    private void addTarget(Label target) {
        relocations.add(code.size());
        code.add(target.reference(code.size()));
    }

    private void checkOwner(Label label) {
        if (label.owner() != this) {
            throw new IllegalArgumentException(
                    describeForeignLabel(label.owner().name()));
        }
    }

    private void startInstruction() {
        Span previous = spans.isEmpty() ? Span.NONE : RuntimeCompat.getLast(spans).span();
        if (!currentSpan.equals(previous)) {
            spans.add(new SpanTable.SpanEntry(code.size(), currentSpan));
        }
    }

    private static String describeOpcode(String opcode) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(
                    concatBootstrap(), MethodHandles.lookup(),
                    "makeConcatWithConstants", oneStringType(),
                    "\u0001 has a variable length and its own emit method"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(opcode);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                    RuntimeCompat.class,
                    "makeConcatWithConstants", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType oneStringType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String describeOperandMismatch(String opcode, int expected, int actual) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(
                    concatBootstrap(), MethodHandles.lookup(),
                    "makeConcatWithConstants", stringIntIntType(),
                    "\u0001 takes \u0001 operand words, got \u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(opcode, expected, actual);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringIntIntType() {
        Class<?>[] parameters = {String.class, int.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String describeSwitchMismatch(int valueCount, int targetCount) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(
                    concatBootstrap(), MethodHandles.lookup(),
                    "makeConcatWithConstants", intIntType(),
                    "Switch has \u0001 values but \u0001 targets"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(valueCount, targetCount);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType intIntType() {
        Class<?>[] parameters = {int.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String describeUnboundLabel(String functionName) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(
                    concatBootstrap(), MethodHandles.lookup(),
                    "makeConcatWithConstants", oneStringType(),
                    "Unbound label in function \u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(functionName);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String describeForeignLabel(String ownerName) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(
                    concatBootstrap(), MethodHandles.lookup(),
                    "makeConcatWithConstants", oneStringType(),
                    "Label belongs to function \u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(ownerName);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null
                    ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown)
                throws T {
            throw (T) thrown;
        }
    }
}
