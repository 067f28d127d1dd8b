package telretra.lang.bytecode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

/** Checks that a {@link BytecodeProgram} is structurally valid. */
public final class Verifier {
    private Verifier() {
    }

    public static List<VerificationProblem> verify(BytecodeProgram program) {
        List<VerificationProblem> problems = new ArrayList<>();
        List<FunctionInfo> functions = program.functions();
        for (int functionId = 0; functionId < functions.size(); functionId++) {
            verifyFunction(program, functionId, problems);
        }
        return RuntimeCompat.listCopyOf(problems);
    }

    public static boolean isValid(BytecodeProgram program) {
        return verify(program).isEmpty();
    }

    public static List<BitSet> instructionStarts(BytecodeProgram program) {
        List<BitSet> result = new ArrayList<>(program.functions().size());
        List<VerificationProblem> ignored = new ArrayList<>();
        for (int fn = 0; fn < program.functions().size(); fn++) {
            FunctionInfo function = program.function(fn);
            BitSet starts = walk(program.code(), function, fn, ignored);
            BitSet local = new BitSet(function.codeLength());
            if (starts != null) {
                for (int pc = starts.nextSetBit(0); pc >= 0; pc = starts.nextSetBit(pc + 1)) {
                    local.set(pc - function.entryPc());
                }
            }
            result.add(local);
        }
        return RuntimeCompat.listCopyOf(result);
    }

    // ---------------------------------------------------------- per function

    private static void verifyFunction(BytecodeProgram program, int functionId, List<VerificationProblem> problems) {
        FunctionInfo function = program.function(functionId);
        verifyFrame(function, functionId, problems);
        BitSet starts = walk(program.code(), function, functionId, problems);
        if (starts == null) {
            return;
        }
        int[] code = program.code();
        for (int pc = starts.nextSetBit(0); pc >= 0; pc = starts.nextSetBit(pc + 1)) {
            Opcode opcode = Opcode.decode(code[pc]);
            if (opcode == null) {
                throw new AssertionError(pcMessage(pc));
            }
            verifyOperands(program, function, functionId, opcode, pc, starts, problems);
        }
    }

    /**
     * Walks the instruction stream once, checking bounds and terminator, and returns the set of
     * instruction start offsets. Returns null when the stream is structurally unsound (iteration
     * could run off the function), so callers stop there rather than reading garbage operands.
     */
    private static @Nullable BitSet walk(int[] code, FunctionInfo function, int functionId, List<VerificationProblem> problems) {
        int end = function.endPc();
        if (function.codeLength() == 0) {
            problems.add(new VerificationProblem(functionId, function.entryPc(), VerificationRule.MISSING_TERMINATOR, "empty function"));
            return null;
        }
        BitSet starts = new BitSet(function.codeLength());
        int pc = function.entryPc();
        Opcode last = Opcode.NOP;
        while (pc < end) {
            Opcode opcode = Opcode.decode(code[pc]);
            if (opcode == null) {
                problems.add(new VerificationProblem(functionId, pc, VerificationRule.UNKNOWN_OPCODE, opcodeMessage(code[pc])));
                return null;
            }
            int length;
            if (opcode.isVariableLength()) {
                if (pc + 2 >= end) {
                    problems.add(truncated(functionId, pc, opcode));
                    return null;
                }
                int count = code[pc + 2];
                if (count < 0) {
                    problems.add(new VerificationProblem(functionId, pc, VerificationRule.NEGATIVE_COUNT, negativeCountMessage(count)));
                    return null;
                }
                long span = (long) opcode.fixedLength() + 2L * count + 1L;
                if (pc + span > end) {
                    problems.add(truncated(functionId, pc, opcode));
                    return null;
                }
                length = (int) span;
            } else {
                length = opcode.fixedLength();
                if (pc + length > end) {
                    problems.add(truncated(functionId, pc, opcode));
                    return null;
                }
            }
            starts.set(pc - function.entryPc());
            last = opcode;
            pc += length;
        }
        if (!last.isTerminator()) {
            problems.add(new VerificationProblem(functionId, end, VerificationRule.MISSING_TERMINATOR, lastMessage(String.valueOf(last))));
        }
        BitSet absolute = new BitSet();
        for (int start = starts.nextSetBit(0); start >= 0; start = starts.nextSetBit(start + 1)) {
            absolute.set(start + function.entryPc());
        }
        return absolute;
    }

    private static VerificationProblem truncated(int functionId, int pc, Opcode opcode) {
        return new VerificationProblem(functionId, pc, VerificationRule.TRUNCATED_INSTRUCTION, truncatedMessage(String.valueOf(opcode)));
    }

    private static void verifyOperands(BytecodeProgram program, FunctionInfo function, int functionId,
                                       Opcode opcode, int pc, BitSet starts, List<VerificationProblem> problems) {
        int[] code = program.code();
        int position = pc + 1;
        for (OperandKind operand : opcode.operands()) {
            int value = code[position];
            checkOperand(program, function, functionId, opcode, pc, operand, value, starts, problems);
            position += operand.words();
        }
        // Opcode-specific checks: switch case targets and call/syscall argument windows.
        switch (opcode) {
            case SWITCH_I32 -> {
                int count = code[pc + 2];
                for (int i = 0; i < count; i++) {
                    int target = code[pc + 4 + 2 * i];
                    checkOperand(program, function, functionId, opcode, pc, OperandKind.PC, target, starts, problems);
                }
                int defaultTarget = code[pc + 3 + 2 * count];
                checkOperand(program, function, functionId, opcode, pc, OperandKind.PC, defaultTarget, starts, problems);
            }
            case CALL, CALL_INDIRECT -> {
                int rargs = code[pc + 2];
                if (rargs >= function.registerCount() && rargs >= 0) {
                    problems.add(new VerificationProblem(functionId, pc, VerificationRule.CALL_WINDOW,
                            callWindowMessage(rargs, function.registerCount())));
                } else if (opcode == Opcode.CALL && rargs >= 0) {
                    int callee = code[pc + 1];
                    if (callee >= 0 && callee < program.functions().size()) {
                        int paramCount = program.function(callee).parameterCount();
                        if ((long) rargs + paramCount > function.registerCount()) {
                            problems.add(new VerificationProblem(functionId, pc, VerificationRule.CALL_WINDOW,
                                    callTargetWindowMessage(paramCount, rargs, function.registerCount())));
                        }
                    }
                }
            }
            case SYSCALL -> {
                int syscallId = code[pc + 1];
                int rargs = code[pc + 2];
                if (syscallId >= 0 && syscallId < program.syscalls().size() && rargs >= 0) {
                    int argCount = program.syscalls().get(syscallId).argumentCount();
                    if ((long) rargs + argCount > function.registerCount()) {
                        problems.add(new VerificationProblem(functionId, pc, VerificationRule.SYSCALL_WINDOW,
                                syscallWindowMessage(argCount, rargs, function.registerCount())));
                    }
                }
            }
            default -> {
            }
        }
    }

    private static void checkOperand(BytecodeProgram program, FunctionInfo function, int functionId, Opcode opcode,
                                     int pc, OperandKind kind, int value, BitSet starts, List<VerificationProblem> problems) {
        switch (kind) {
            case REGISTER -> {
                if (value < 0 || value >= function.registerCount()) {
                    problems.add(new VerificationProblem(functionId, pc, VerificationRule.REGISTER_OUT_OF_RANGE,
                            registerMessage(String.valueOf(opcode), value, function.registerCount())));
                }
            }
            case PC -> {
                if (value < function.entryPc() || value >= function.endPc() || !starts.get(value)) {
                    problems.add(new VerificationProblem(functionId, pc, VerificationRule.INVALID_JUMP_TARGET,
                            jumpTargetMessage(String.valueOf(opcode), value)));
                }
            }
            case FUNCTION -> {
                if (value < 0 || value >= program.functions().size()) {
                    problems.add(new VerificationProblem(functionId, pc, VerificationRule.FUNCTION_OUT_OF_RANGE,
                            functionMessage(String.valueOf(opcode), value)));
                }
            }
            case CONSTANT -> {
                if (value < 0 || value >= program.constants().size()) {
                    problems.add(new VerificationProblem(functionId, pc, VerificationRule.CONSTANT_OUT_OF_RANGE,
                            constantMessage(String.valueOf(opcode), value)));
                }
            }
            case GLOBAL -> {
                if (value < 0 || value >= program.globals().size()) {
                    problems.add(new VerificationProblem(functionId, pc, VerificationRule.GLOBAL_OUT_OF_RANGE,
                            globalMessage(String.valueOf(opcode), value)));
                }
            }
            case SYSCALL -> {
                if (value < 0 || value >= program.syscalls().size()) {
                    problems.add(new VerificationProblem(functionId, pc, VerificationRule.SYSCALL_OUT_OF_RANGE,
                            syscallMessage(String.valueOf(opcode), value)));
                }
            }
            case COUNT -> {
                if (value < 0) {
                    problems.add(new VerificationProblem(functionId, pc, VerificationRule.NEGATIVE_COUNT,
                            operandCountMessage(String.valueOf(opcode), value)));
                }
            }
            default -> {
            }
        }
    }

    private static void verifyFrame(FunctionInfo function, int functionId, List<VerificationProblem> problems) {
        if (function.frameBytes() % 8 != 0) {
            problems.add(new VerificationProblem(functionId, -1, VerificationRule.FRAME_ALIGNMENT,
                    frameAlignmentMessage(function.frameBytes())));
        }
        // Copied so the regions can be sorted by offset for the overlap check.
        List<FrameRegion> regions = new ArrayList<>(function.frameRegions());
        for (FrameRegion region : regions) {
            if (region.end() > function.frameBytes()) {
                problems.add(new VerificationProblem(functionId, -1, VerificationRule.REGION_OUTSIDE_FRAME,
                        regionMessage(region.name(), region.offset(), region.end(), function.frameBytes())));
            }
        }
        regions.sort(Comparator.comparingInt(FrameRegion::offset));
        for (int i = 1; i < regions.size(); i++) {
            FrameRegion previous = regions.get(i - 1);
            FrameRegion current = regions.get(i);
            if (current.offset() < previous.end()) {
                problems.add(new VerificationProblem(functionId, -1, VerificationRule.REGIONS_OVERLAP,
                        overlapMessage(previous.name(), current.name())));
            }
        }
    }

    // String concatenation call sites, linked lazily through RuntimeCompat.makeConcatWithConstants.

    private static String pcMessage(int pc) { return cells1(pc); }
    private static String opcodeMessage(int opcode) { return cells2(opcode); }
    private static String negativeCountMessage(int count) { return cells3(count); }
    private static String lastMessage(String opcode) { return cells4(opcode); }
    private static String truncatedMessage(String opcode) { return cells5(opcode); }
    private static String callWindowMessage(int start, int registerCount) { return cells6(start, registerCount); }
    private static String callTargetWindowMessage(int parameterCount, int start, int registerCount) { return cells7(parameterCount, start, registerCount); }
    private static String syscallWindowMessage(int argumentCount, int start, int registerCount) { return cells8(argumentCount, start, registerCount); }
    private static String registerMessage(String opcode, int value, int registerCount) { return cells9(opcode, value, registerCount); }
    private static String jumpTargetMessage(String opcode, int value) { return cells10(opcode, value); }
    private static String functionMessage(String opcode, int value) { return cells11(opcode, value); }
    private static String constantMessage(String opcode, int value) { return cells12(opcode, value); }
    private static String globalMessage(String opcode, int value) { return cells13(opcode, value); }
    private static String syscallMessage(String opcode, int value) { return cells14(opcode, value); }
    private static String operandCountMessage(String opcode, int count) { return cells15(opcode, count); }
    private static String frameAlignmentMessage(int frameBytes) { return cells16(frameBytes); }
    private static String regionMessage(String name, int offset, int end, int frameBytes) { return cells17(name, offset, end, frameBytes); }
    private static String overlapMessage(String first, String second) { return cells18(first, second); }

    private static String cells1(int a0) {
        Linkage boundSite = Linkage.cells.get(0);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(0, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", intToStringType(), "no opcode at instruction start \u0001"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle concatHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1,
                        java.lang.invoke.MethodHandles.lookup().findStatic(
                                RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()),
                        null);
            } catch (ReflectiveOperationException failure) {
                cell = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                cell = Linkage.keep(1, null, failure);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType concatBootstrapType() {
        Class<?>[] types = {java.lang.invoke.MethodHandles.Lookup.class, String.class,
                java.lang.invoke.MethodType.class, String.class, Object[].class};
        return java.lang.invoke.MethodType.methodType(CallSite.class, types);
    }

    private static MethodType intToStringType() {
        Class<?>[] types = {int.class};
        return java.lang.invoke.MethodType.methodType(String.class, types);
    }

    private static String cells2(int a0) {
        Linkage boundSite = Linkage.cells.get(2);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(2, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", intToStringType(), "unknown opcode \u0001"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String cells3(int a0) {
        Linkage boundSite = Linkage.cells.get(3);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(3, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", intToStringType(), "negative switch case count \u0001"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String cells4(String a0) {
        Linkage boundSite = Linkage.cells.get(4);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(4, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", stringToStringType(), "function ends with \u0001, which is no terminator"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringToStringType() {
        Class<?>[] types = {String.class};
        return java.lang.invoke.MethodType.methodType(String.class, types);
    }

    private static String cells5(String a0) {
        Linkage boundSite = Linkage.cells.get(5);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(5, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", stringToStringType(), "\u0001 runs past the end of the function"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String cells6(int a0, int a1) {
        Linkage boundSite = Linkage.cells.get(6);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(6, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", twoIntsToStringType(), "argument window starts at r\u0001, outside \u0001 registers"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType twoIntsToStringType() {
        Class<?>[] types = {int.class, int.class};
        return java.lang.invoke.MethodType.methodType(String.class, types);
    }

    private static String cells7(int a0, int a1, int a2) {
        Linkage boundSite = Linkage.cells.get(7);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(7, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", threeIntsToStringType(), "\u0001 parameters from r\u0001 do not fit in \u0001 registers"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0, a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType threeIntsToStringType() {
        Class<?>[] types = {int.class, int.class, int.class};
        return java.lang.invoke.MethodType.methodType(String.class, types);
    }

    private static String cells8(int a0, int a1, int a2) {
        Linkage boundSite = Linkage.cells.get(8);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(8, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", threeIntsToStringType(), "\u0001 syscall arguments from r\u0001 do not fit in \u0001 registers"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0, a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String cells9(String a0, int a1, int a2) {
        Linkage boundSite = Linkage.cells.get(9);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(9, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", stringTwoIntsToStringType(), "\u0001 uses register r\u0001, outside \u0001 registers"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0, a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringTwoIntsToStringType() {
        Class<?>[] types = {String.class, int.class, int.class};
        return java.lang.invoke.MethodType.methodType(String.class, types);
    }

    private static String cells10(String a0, int a1) {
        Linkage boundSite = Linkage.cells.get(10);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(10, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", stringIntToStringType(), "\u0001 jumps to \u0001, which starts no instruction of this function"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringIntToStringType() {
        Class<?>[] types = {String.class, int.class};
        return java.lang.invoke.MethodType.methodType(String.class, types);
    }

    private static String cells11(String a0, int a1) {
        Linkage boundSite = Linkage.cells.get(11);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(11, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", stringIntToStringType(), "\u0001 names function \u0001, which does not exist"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(11, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String cells12(String a0, int a1) {
        Linkage boundSite = Linkage.cells.get(12);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(12, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", stringIntToStringType(), "\u0001 names constant \u0001, which does not exist"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(12, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String cells13(String a0, int a1) {
        Linkage boundSite = Linkage.cells.get(13);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(13, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", stringIntToStringType(), "\u0001 names global \u0001, which does not exist"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(13, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String cells14(String a0, int a1) {
        Linkage boundSite = Linkage.cells.get(14);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(14, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", stringIntToStringType(), "\u0001 names syscall \u0001, which is not imported"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(14, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String cells15(String a0, int a1) {
        Linkage boundSite = Linkage.cells.get(15);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(15, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", stringIntToStringType(), "\u0001 has negative count \u0001"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(15, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String cells16(int a0) {
        Linkage boundSite = Linkage.cells.get(16);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(16, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", intToStringType(), "frame of \u0001 bytes is not a multiple of 8"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(16, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String cells17(String a0, int a1, int a2, int a3) {
        Linkage boundSite = Linkage.cells.get(17);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(17, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", stringThreeIntsToStringType(), "region \u0001 [\u0001, \u0001) reaches past the \u0001-byte frame"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(17, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0, a1, a2, a3);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringThreeIntsToStringType() {
        Class<?>[] types = {String.class, int.class, int.class, int.class};
        return java.lang.invoke.MethodType.methodType(String.class, types);
    }

    private static String cells18(String a0, String a1) {
        Linkage boundSite = Linkage.cells.get(18);
        if (boundSite == null) {
            try {
                boundSite = Linkage.keep(18, Linkage.site(concatHandle(), java.lang.invoke.MethodHandles.lookup(), "makeConcatWithConstants", twoStringsToStringType(), "regions \u0001 and \u0001 overlap"), null);
            } catch (LinkageError failure) {
                boundSite = Linkage.keep(18, null, failure);
            }
        }
        try {
            return (String) ((CallSite) boundSite.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType twoStringsToStringType() {
        Class<?>[] types = {String.class, String.class};
        return java.lang.invoke.MethodType.methodType(String.class, types);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(19);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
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
