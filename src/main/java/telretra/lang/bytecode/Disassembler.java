package telretra.lang.bytecode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.IntFunction;

import org.jspecify.annotations.Nullable;

import telretra.compat.MatchException;
import telretra.compat.RuntimeCompat;
import telretra.lang.source.LineColumn;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

/** Renders a bytecode program as an aligned, offset-annotated listing. */
public final class Disassembler {

    /** Width of the mnemonic column. */
    private static final int MNEMONIC_WIDTH = 14;

    /** Width of the operand column; operands right of the mnemonic stay aligned up to this width. */
    private static final int OPERAND_WIDTH = 26;

    private final BytecodeProgram program;
    private final @Nullable SourceManager sources;
    private final StringBuilder out = new StringBuilder();

    private Disassembler(BytecodeProgram program, @Nullable SourceManager sources) {
        this.program = program;
        this.sources = sources;
    }

    /**
     * Disassembles {@code program} with span comments as {@code path:line:col} resolved against {@code
     * sources}.
     */
    public static String disassemble(BytecodeProgram program, SourceManager sources) {
        return new Disassembler(program, sources).render();
    }

    /**
     * Disassembles {@code program} with span comments as {@code path:offset}, taking the path from the
     * program's own source paths.
     */
    public static String disassemble(BytecodeProgram program) {
        return new Disassembler(program, null).render();
    }

    private String render() {
        List<FunctionInfo> functions = program.functions();
        for (int index = 0; index < functions.size(); index++) {
            if (index > 0) {
                out.append('\n');
            }
            renderFunction(functions.get(index));
        }
        return out.toString();
    }

    private void renderFunction(FunctionInfo function) {
        out.append("function ")
                .append(function.name())
                .append(" (registers ")
                .append(function.registerCount())
                .append(", params ")
                .append(function.parameterCount())
                .append(", frame ")
                .append(function.frameBytes())
                .append(" bytes)");
        if (!function.span().isNone()) {
            out.append("  ; ").append(locate(function.span()));
        }
        out.append('\n');
        for (FrameRegion region : function.frameRegions()) {
            out.append("  ; region [")
                    .append(region.offset())
                    .append(',')
                    .append(region.end())
                    .append(") ")
                    .append(region.name())
                    .append(" : ")
                    .append(region.typeSpelling())
                    .append('\n');
        }
        int[] code = program.code();
        int pc = function.entryPc();
        int end = function.endPc();
        Span previous = Span.NONE;
        while (pc < end) {
            Opcode opcode = Opcode.decode(code[pc]);
            Span span = function.spanAt(pc);
            String comment = span.equals(previous) || span.isNone() ? "" : locate(span);
            previous = span;
            if (opcode == null) {
                // Never silently skipped: the raw word is shown, and decoding resynchronises one word on.
                line(pc, "???", wordOperand(code[pc]), comment);
                pc++;
                continue;
            }
            int length =
                    opcode.isVariableLength()
                            ? (pc + 2 < end ? opcode.length(code, pc) : -1)
                            : opcode.fixedLength();
            if (length < 0 || (long) pc + length > end) {
                line(pc, opcode.mnemonic(), "<truncated>", comment);
                break;
            }
            line(pc, opcode.mnemonic(), operands(opcode, pc), comment);
            pc += length;
        }
    }

    private void line(int pc, String mnemonic, String operands, String comment) {
        out.append("  ").append(String.format("%04d", pc)).append("  ");
        if (comment.isEmpty()) {
            out.append(operands.isEmpty() ? mnemonic : concatPair(padText(mnemonic, MNEMONIC_WIDTH), operands));
        } else {
            out.append(padText(mnemonic, MNEMONIC_WIDTH))
                    .append(padText(operands, OPERAND_WIDTH))
                    .append("; ")
                    .append(comment);
        }
        out.append('\n');
    }

    /** Operand text for one instruction, by kind, including the variable-length switch tail. */
    private String operands(Opcode opcode, int pc) {
        int[] code = program.code();
        StringBuilder text = new StringBuilder();
        int position = pc + 1;
        for (OperandKind kind : opcode.operands()) {
            if (!RuntimeCompat.charSequenceIsEmpty(text)) {
                text.append(", ");
            }
            text.append(operand(kind, code, position));
            position += kind.words();
        }
        if (opcode == Opcode.SWITCH_I32) {
            int count = code[pc + 2];
            for (int entry = 0; entry < count; entry++) {
                text.append(", ")
                        .append(code[position])
                        .append(" -> @")
                        .append(String.format("%04d", code[position + 1]));
                position += 2;
            }
            text.append(", @").append(String.format("%04d", code[position]));
        }
        return text.toString();
    }

    private String operand(OperandKind kind, int[] code, int position) {
        int word = code[position];
        return switch (kind) {
            case REGISTER ->
                    registerOperand(word);
            case IMM32, OFFSET, COUNT ->
                    Integer.toString(word);
            case IMM64 ->
                    Long.toString(word & 0xFFFF_FFFFL | (long) code[position + 1] << 32);
            case PC ->
                    pcOperand(String.format("%04d", word));
            case FUNCTION ->
                    functionOperand(
                            name(word, program.functions().size(), i -> program.function(i).name()));
            case CONSTANT ->
                    constantOperand(word);
            case GLOBAL ->
                    globalOperand(
                            name(word, program.globals().size(), i -> program.globals().get(i).name()));
            case SYSCALL ->
                    syscallOperand(
                            name(
                                    word,
                                    program.syscalls().size(),
                                    i -> program.syscalls().get(i).name()));
            default -> throw new MatchException(null, null);
        };
    }

    private static String name(int index, int size, IntFunction<String> names) {
        return index >= 0 && index < size ? names.apply(index) : unknownOperand(index);
    }

    /**
     * Location text for a span comment: {@code path:line:col} when sources are known, otherwise {@code
     * path:offset}.
     */
    private String locate(Span span) {
        if (sources != null) {
            SourceFile file = sources.fileOf(span);
            LineColumn position = file.lineMap().positionOf(span.start());
            return locationText(file.path(), position.line(), position.column());
        }
        List<String> paths = program.sourcePaths();
        String path =
                span.sourceId() >= 0 && span.sourceId() < paths.size()
                        ? paths.get(span.sourceId())
                        : sourceText(span.sourceId());
        return offsetLocation(path, span.start());
    }

    private static String padText(String text, int width) {
        if (text.length() >= width) {
            return withTrailingSpace(text);
        }
        var padded = new StringBuilder(text);
        while (padded.length() < width) {
            padded.append(' ');
        }
        return padded.toString();
    }

    /** String concatenation sites, linked lazily through {@code RuntimeCompat.makeConcatWithConstants}. */
    private static String wordOperand(int word) {
        ConcatLinkage linked = ConcatLinkage.cells.get(0);
        if (linked == null) {
            linked = ConcatLinkage.link(0, MethodHandles.lookup(), intToStringType(), "word \u0001");
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(word);
        } catch (Throwable thrown) {
            throw ConcatLinkage.pass(thrown);
        }
    }

    private static MethodHandle concatBootstrap() {
        ConcatLinkage linked = ConcatLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConcatLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = ConcatLinkage.keep(1, null, ConcatLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConcatLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                String.class,
                Object[].class);
    }

    private static MethodType intToStringType() {
        return MethodType.methodType(String.class, int.class);
    }

    private static String concatPair(String left, String right) {
        ConcatLinkage linked = ConcatLinkage.cells.get(2);
        if (linked == null) {
            linked = ConcatLinkage.link(2, MethodHandles.lookup(), stringPairType(), "\u0001\u0001");
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw ConcatLinkage.pass(thrown);
        }
    }

    private static MethodType stringPairType() {
        return MethodType.methodType(String.class, String.class, String.class);
    }

    private static String registerOperand(int register) {
        ConcatLinkage linked = ConcatLinkage.cells.get(3);
        if (linked == null) {
            linked = ConcatLinkage.link(3, MethodHandles.lookup(), intToStringType(), "r\u0001");
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(register);
        } catch (Throwable thrown) {
            throw ConcatLinkage.pass(thrown);
        }
    }

    private static String pcOperand(String pc) {
        ConcatLinkage linked = ConcatLinkage.cells.get(4);
        if (linked == null) {
            linked = ConcatLinkage.link(4, MethodHandles.lookup(), stringToStringType(), "@\u0001");
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(pc);
        } catch (Throwable thrown) {
            throw ConcatLinkage.pass(thrown);
        }
    }

    private static MethodType stringToStringType() {
        return MethodType.methodType(String.class, String.class);
    }

    private static String functionOperand(String name) {
        ConcatLinkage linked = ConcatLinkage.cells.get(5);
        if (linked == null) {
            linked = ConcatLinkage.link(5, MethodHandles.lookup(), stringToStringType(), "fn:\u0001");
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw ConcatLinkage.pass(thrown);
        }
    }

    private static String constantOperand(int constant) {
        ConcatLinkage linked = ConcatLinkage.cells.get(6);
        if (linked == null) {
            linked = ConcatLinkage.link(6, MethodHandles.lookup(), intToStringType(), "k:\u0001");
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(constant);
        } catch (Throwable thrown) {
            throw ConcatLinkage.pass(thrown);
        }
    }

    private static String globalOperand(String name) {
        ConcatLinkage linked = ConcatLinkage.cells.get(7);
        if (linked == null) {
            linked = ConcatLinkage.link(7, MethodHandles.lookup(), stringToStringType(), "g:\u0001");
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw ConcatLinkage.pass(thrown);
        }
    }

    private static String syscallOperand(String name) {
        ConcatLinkage linked = ConcatLinkage.cells.get(8);
        if (linked == null) {
            linked = ConcatLinkage.link(8, MethodHandles.lookup(), stringToStringType(), "sys:\u0001");
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw ConcatLinkage.pass(thrown);
        }
    }

    private static String unknownOperand(int index) {
        ConcatLinkage linked = ConcatLinkage.cells.get(9);
        if (linked == null) {
            linked = ConcatLinkage.link(9, MethodHandles.lookup(), intToStringType(), "?\u0001");
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index);
        } catch (Throwable thrown) {
            throw ConcatLinkage.pass(thrown);
        }
    }

    private static String locationText(String path, int line, int column) {
        ConcatLinkage linked = ConcatLinkage.cells.get(10);
        if (linked == null) {
            linked = ConcatLinkage.link(10, MethodHandles.lookup(), locationType(), "\u0001:\u0001:\u0001");
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(path, line, column);
        } catch (Throwable thrown) {
            throw ConcatLinkage.pass(thrown);
        }
    }

    private static MethodType locationType() {
        return MethodType.methodType(String.class, String.class, int.class, int.class);
    }

    private static String sourceText(int sourceId) {
        ConcatLinkage linked = ConcatLinkage.cells.get(11);
        if (linked == null) {
            linked = ConcatLinkage.link(11, MethodHandles.lookup(), intToStringType(), "source\u0001");
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(sourceId);
        } catch (Throwable thrown) {
            throw ConcatLinkage.pass(thrown);
        }
    }

    private static String offsetLocation(String path, int offset) {
        ConcatLinkage linked = ConcatLinkage.cells.get(12);
        if (linked == null) {
            linked = ConcatLinkage.link(12, MethodHandles.lookup(), stringIntType(), "\u0001:\u0001");
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(path, offset);
        } catch (Throwable thrown) {
            throw ConcatLinkage.pass(thrown);
        }
    }

    private static MethodType stringIntType() {
        return MethodType.methodType(String.class, String.class, int.class);
    }

    private static String withTrailingSpace(String text) {
        ConcatLinkage linked = ConcatLinkage.cells.get(13);
        if (linked == null) {
            linked = ConcatLinkage.link(13, MethodHandles.lookup(), stringToStringType(), "\u0001 ");
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable thrown) {
            throw ConcatLinkage.pass(thrown);
        }
    }

    private static final class ConcatLinkage {
        static final AtomicReferenceArray<ConcatLinkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        ConcatLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /** Links a concatenation site for {@code recipe} and stores it, or the linkage error, in {@code cell}. */
        static ConcatLinkage link(int cell, MethodHandles.Lookup lookup, MethodType type, String recipe) {
            try {
                return keep(cell, callSite(concatBootstrap(), lookup, "makeConcatWithConstants", type, recipe), null);
            } catch (LinkageError error) {
                return keep(cell, null, error);
            }
        }

        static ConcatLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConcatLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /** Invokes a bootstrap method and checks that it made a call site of the requested type. */
        static Object callSite(MethodHandle bootstrap, Object... arguments) {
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
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
