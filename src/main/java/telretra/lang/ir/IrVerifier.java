package telretra.lang.ir;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.MatchException;
import telretra.compat.RuntimeCompat;

/** Structural and type verification of IR modules. */
public final class IrVerifier {
    private IrVerifier() {}

    /** Returns every verifier diagnostic in function and block order. */
    public static List<IrProblem> verify(IrModule module) {
        var problems = new ArrayList<IrProblem>();
        for (var function : module.functions()) new FunctionCheck(module, function, problems).run();
        return RuntimeCompat.listCopyOf(problems);
    }

    public static boolean isValid(IrModule module) { return verify(module).isEmpty(); }

    private static final class FunctionCheck {
        private final IrModule module;
        private final IrFunction function;
        private final List<IrProblem> problems;
        private BitSet definedTemporaries = new BitSet();
        private final @Nullable IrType[] namedTypes;
        private @Nullable IrType[] blockTypes;
        private int block = -1, position = -1;

        FunctionCheck(IrModule module, IrFunction function, List<IrProblem> problems) {
            this.module = module;
            this.function = function;
            this.problems = problems;
            namedTypes = new IrType[Math.max(function.registerCount(), 0)];
            blockTypes = new IrType[0];
        }

        void run() {
            if (function.blocks().isEmpty()) {
                report("no blocks");
                return;
            }
            for (int i = 0; i < function.parameterCount(); i++) namedTypes[i] = function.parameterTypes().get(i);
            for (var name : function.registerNames()) {
                if (name.register() >= function.registerCount()) report(registerNameMessage(name.name(), name.register()));
                else if (name.register() >= function.temporaryBase()) report(temporaryNameMessage(name.name(), name.register()));
                else namedTypes[name.register()] = name.type();
            }
            for (var local : function.locals()) {
                if (local.end() > function.frameBytes()) report(localTooLargeMessage(local.name()));
                for (var other : function.locals())
                    if (other.index() < local.index() && local.offset() < other.end() && other.offset() < local.end())
                        report(localOverlapMessage(other.name(), local.name()));
            }

            // Layout order is not dominance, so precompute the temporaries
            // definitely assigned at every block entry before walking the blocks.
            var definedAtEntry = definitelyAssigned();
            for (int i = 0; i < function.blocks().size(); i++) {
                var current = function.blocks().get(i);
                block = i;
                if (current.index() != i) report(blockIndexMessage(current.index(), i));
                blockTypes = namedTypes.clone();
                definedTemporaries = (BitSet) definedAtEntry.get(i).clone();
                for (position = 0; position < current.instructions().size(); position++)
                    check(current.instructions().get(position));
                position = -1;
                check(current.terminator());
            }
        }

        // For each block, computes the temporaries assigned on every path to
        // its entry, as a fixed point over the predecessors. Blocks without
        // predecessors other than the entry keep the full temporary set.
        private List<BitSet> definitelyAssigned() {
            int n = function.blocks().size();
            var inAssigned = new ArrayList<BitSet>(n);
            var assignedBy = new ArrayList<BitSet>(n);
            var predecessors = new ArrayList<List<Integer>>(n);
            for (int i = 0; i < n; i++) {
                var in = new BitSet();
                in.set(function.temporaryBase(), Math.max(function.temporaryBase(), function.registerCount()));
                inAssigned.add(i == 0 ? new BitSet() : in);
                var out = new BitSet();
                for (var instruction : function.blocks().get(i).instructions())
                    if (instruction.destination() >= function.temporaryBase()) out.set(instruction.destination());
                assignedBy.add(out);
                predecessors.add(new ArrayList<>());
            }
            for (int i = 0; i < n; i++)
                for (int successor : function.blocks().get(i).terminator().successors())
                    if (successor >= 0 && successor < n) predecessors.get(successor).add(i);

            for (boolean changed = true; changed;) {
                changed = false;
                for (int i = 1; i < n; i++) {
                    if (predecessors.get(i).isEmpty()) continue;
                    BitSet next = null;
                    for (int predecessor : predecessors.get(i)) {
                        var out = (BitSet) inAssigned.get(predecessor).clone();
                        out.or(assignedBy.get(predecessor));
                        if (next == null) next = out;
                        else next.and(out);
                    }
                    if (next != null && !next.equals(inAssigned.get(i))) {
                        inAssigned.set(i, next);
                        changed = true;
                    }
                }
            }
            return inAssigned;
        }

        private void check(IrInstruction instruction) {
            for (int use : instruction.uses()) checkUse(use);
            Objects.requireNonNull(instruction);
            switch (instructionKind(instruction, 0)) {
                case 0 -> {
                    var value = (IrInstruction.Const) instruction;
                    if (value.type() == IrType.I32 && value.bits() != (int) value.bits())
                        report(constantIntMessage(value.bits()));
                    if (value.type() == IrType.F32 && value.bits() != (int) value.bits())
                        report(constantFloatMessage(value.bits()));
                }
                case 1 -> {
                    var value = (IrInstruction.Move) instruction;
                    expect(value.source(), value.type());
                }
                case 2 -> {
                    var value = (IrInstruction.Binary) instruction;
                    if (!value.op().supports(value.type()))
                        report(binaryOpMessage(String.valueOf(value.op()), String.valueOf(value.type())));
                    expect(value.left(), value.type());
                    expect(value.right(), value.type());
                }
                case 3 -> {
                    var value = (IrInstruction.Unary) instruction;
                    if (!value.op().supports(value.type()))
                        report(unaryOpMessage(String.valueOf(value.op()), String.valueOf(value.type())));
                    expect(value.operand(), value.type());
                }
                case 4 -> {
                    var value = (IrInstruction.Convert) instruction;
                    var source = typeOf(value.operand());
                    if (source != null && !value.conversion().accepts(source)) report(conversionMessage(String.valueOf(value.conversion()), String.valueOf(source)));
                }
                case 5 -> {
                    var value = (IrInstruction.Load) instruction;
                    expect(value.address(), IrType.I64);
                }
                case 6 -> {
                    var value = (IrInstruction.Store) instruction;
                    expect(value.address(), IrType.I64);
                    expect(value.value(), value.type().registerType());
                }
                case 7 -> {
                    var value = (IrInstruction.LocalAddress) instruction;
                    if (value.local() < 0 || value.local() >= function.locals().size()) report(localIndexMessage(value.local()));
                }
                case 8 -> {
                    var value = (IrInstruction.GlobalAddress) instruction;
                    if (value.global() < 0 || value.global() >= module.globals().size()) report(globalIndexMessage(value.global()));
                }
                case 9 -> {
                    var value = (IrInstruction.StringAddress) instruction;
                    if (value.string() < 0 || value.string() >= module.strings().size()) report(stringIndexMessage(value.string()));
                }
                case 10 -> {
                    var value = (IrInstruction.FunctionAddress) instruction;
                    if (value.function() < 0 || value.function() >= module.functions().size()) report(functionIndexMessage(value.function()));
                }
                case 11 -> {
                    var value = (IrInstruction.MemoryCopy) instruction;
                    expect(value.target(), IrType.I64);
                    expect(value.source(), IrType.I64);
                    if (value.bytes() < 0) report(copyBytesMessage(value.bytes()));
                }
                case 12 -> {
                    var value = (IrInstruction.MemoryFill) instruction;
                    expect(value.target(), IrType.I64);
                    expect(value.value(), IrType.I32);
                    if (value.bytes() < 0) report(fillBytesMessage(value.bytes()));
                }
                case 13 -> {
                    var value = (IrInstruction.Call) instruction;
                    if (value.function() < 0 || value.function() >= module.functions().size()) report(callIndexMessage(value.function()));
                    else {
                        var callee = module.function(value.function());
                        if (callee.parameterCount() != value.arguments().size()) report(arityMessage(callee.name(), value.arguments().size(), callee.parameterCount()));
                        else for (int i = 0; i < value.arguments().size(); i++)
                            expect(value.arguments().get(i), callee.parameterTypes().get(i));
                    }
                    checkResult(value.destination(), value.resultType());
                }
                case 14 -> {
                    var value = (IrInstruction.IndirectCall) instruction;
                    expect(value.callee(), IrType.I64);
                    checkResult(value.destination(), value.resultType());
                }
                case 15 -> {
                    var value = (IrInstruction.Syscall) instruction;
                    if (value.syscall() < 0 || value.syscall() >= module.syscalls().size()) report(syscallIndexMessage(value.syscall()));
                    else if (module.syscalls().get(value.syscall()).argumentCount() != value.arguments().size())
                        report(syscallArityMessage(module.syscalls().get(value.syscall()).name(), value.arguments().size()));
                    checkResult(value.destination(), value.resultType());
                }
                default -> throw new MatchException(null, null);
            }
            if (instruction.destination() != -1) {
                if (instruction.destination() < 0 || instruction.destination() >= function.registerCount())
                    report(destinationRangeMessage(instruction.destination()));
                else {
                    var type = instruction.destinationType();
                    if (type == null) report("destination without a type");
                    else {
                        blockTypes[instruction.destination()] = type;
                        if (instruction.destination() >= function.temporaryBase())
                            definedTemporaries.set(instruction.destination());
                    }
                }
            }
        }

        private void checkResult(int destination, @Nullable IrType resultType) {
            if (destination != -1 && resultType == null) report("call result without a type");
        }

        private void check(IrTerminator terminator) {
            for (int use : terminator.uses()) checkUse(use);
            for (int successor : terminator.successors())
                if (successor < 0 || successor >= function.blocks().size()) report(successorMessage(successor));
            Objects.requireNonNull(terminator);
            switch (terminatorKind(terminator, 0)) {
                case 0 -> {
                    var value = (IrTerminator.Branch) terminator;
                    var type = typeOf(value.condition());
                    if (type != null && !type.isInteger()) report(branchTypeMessage(String.valueOf(type)));
                }
                case 1 -> {
                    var value = (IrTerminator.Switch) terminator;
                    expect(value.value(), IrType.I32);
                    var seen = new HashSet<Integer>();
                    for (int caseValue : value.caseValues()) if (!seen.add(caseValue)) report(duplicateCaseMessage(caseValue));
                }
                case 2 -> {
                    var value = (IrTerminator.Trap) terminator;
                    if (value.reason() < 0) report(trapReasonMessage(value.reason()));
                }
                case 3 -> { var ignored = (IrTerminator.Jump) terminator; }
                case 4 -> { var ignored = (IrTerminator.Return) terminator; }
                case 5 -> { var ignored = (IrTerminator.Unreachable) terminator; }
                default -> throw new MatchException(null, null);
            }
        }

        private void checkUse(int register) {
            if (register < 0 || register >= function.registerCount()) report(useRangeMessage(register));
            else if (register >= function.temporaryBase() && !definedTemporaries.get(register))
                report(undefinedTemporaryMessage(register));
        }

        private @Nullable IrType typeOf(int register) {
            return register >= 0 && register < blockTypes.length ? blockTypes[register] : null;
        }

        private void expect(int register, IrType expected) {
            var actual = typeOf(register);
            if (actual != null && actual != expected) report(expectMessage(register, String.valueOf(actual), String.valueOf(expected)));
        }

        private void report(String message) { problems.add(new IrProblem(function.index(), block, position, message)); }

        // Messages are built through call sites linked by the compat string-concatenation bootstrap.
        private static String registerNameMessage(String name, int register) {
            var cell = cells.get(0);
            if (cell == null) {
                try { cell = Linkage.keep(0, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringIntType(), "register name \u0001 is r\u0001, past the register count"), null); }
                catch (LinkageError error) { cell = Linkage.keep(0, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, register); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String temporaryNameMessage(String name, int register) {
            var cell = cells.get(2);
            if (cell == null) {
                try { cell = Linkage.keep(2, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringIntType(), "register name \u0001 is r\u0001, a temporary"), null); }
                catch (LinkageError error) { cell = Linkage.keep(2, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, register); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String localTooLargeMessage(String name) {
            var cell = cells.get(3);
            if (cell == null) {
                try { cell = Linkage.keep(3, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringType(), "local \u0001 ends past the frame"), null); }
                catch (LinkageError error) { cell = Linkage.keep(3, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(name); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String localOverlapMessage(String other, String name) {
            var cell = cells.get(4);
            if (cell == null) {
                try { cell = Linkage.keep(4, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringStringType(), "locals \u0001 and \u0001 overlap"), null); }
                catch (LinkageError error) { cell = Linkage.keep(4, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(other, name); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String blockIndexMessage(int actual, int expected) {
            var cell = cells.get(5);
            if (cell == null) {
                try { cell = Linkage.keep(5, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intIntType(), "block numbered \u0001 at position \u0001"), null); }
                catch (LinkageError error) { cell = Linkage.keep(5, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(actual, expected); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String constantIntMessage(long bits) {
            var cell = cells.get(8);
            if (cell == null) {
                try { cell = Linkage.keep(8, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", longType(), "I32 constant \u0001 does not fit 32 bits"), null); }
                catch (LinkageError error) { cell = Linkage.keep(8, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(bits); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String constantFloatMessage(long bits) {
            var cell = cells.get(9);
            if (cell == null) {
                try { cell = Linkage.keep(9, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", longType(), "F32 constant bits \u0001 do not fit 32 bits"), null); }
                catch (LinkageError error) { cell = Linkage.keep(9, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(bits); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String binaryOpMessage(String op, String type) {
            var cell = cells.get(10);
            if (cell == null) {
                try { cell = Linkage.keep(10, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringStringType(), "\u0001 does not apply to \u0001"), null); }
                catch (LinkageError error) { cell = Linkage.keep(10, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(op, type); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String unaryOpMessage(String op, String type) {
            var cell = cells.get(11);
            if (cell == null) {
                try { cell = Linkage.keep(11, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringStringType(), "\u0001 does not apply to \u0001"), null); }
                catch (LinkageError error) { cell = Linkage.keep(11, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(op, type); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String conversionMessage(String conversion, String actual) {
            var cell = cells.get(12);
            if (cell == null) {
                try { cell = Linkage.keep(12, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringStringType(), "\u0001 does not convert \u0001"), null); }
                catch (LinkageError error) { cell = Linkage.keep(12, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(conversion, actual); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String localIndexMessage(int local) {
            var cell = cells.get(13);
            if (cell == null) {
                try { cell = Linkage.keep(13, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "no local \u0001"), null); }
                catch (LinkageError error) { cell = Linkage.keep(13, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(local); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String globalIndexMessage(int global) {
            var cell = cells.get(14);
            if (cell == null) {
                try { cell = Linkage.keep(14, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "no global \u0001"), null); }
                catch (LinkageError error) { cell = Linkage.keep(14, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(global); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String stringIndexMessage(int string) {
            var cell = cells.get(15);
            if (cell == null) {
                try { cell = Linkage.keep(15, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "no string \u0001"), null); }
                catch (LinkageError error) { cell = Linkage.keep(15, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(string); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String functionIndexMessage(int function) {
            var cell = cells.get(16);
            if (cell == null) {
                try { cell = Linkage.keep(16, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "no function \u0001"), null); }
                catch (LinkageError error) { cell = Linkage.keep(16, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(function); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String copyBytesMessage(int bytes) {
            var cell = cells.get(17);
            if (cell == null) {
                try { cell = Linkage.keep(17, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "negative copy size \u0001"), null); }
                catch (LinkageError error) { cell = Linkage.keep(17, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(bytes); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String fillBytesMessage(int bytes) {
            var cell = cells.get(18);
            if (cell == null) {
                try { cell = Linkage.keep(18, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "negative fill size \u0001"), null); }
                catch (LinkageError error) { cell = Linkage.keep(18, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(bytes); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String arityMessage(String name, int actual, int expected) {
            var cell = cells.get(19);
            if (cell == null) {
                try { cell = Linkage.keep(19, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringIntIntType(), "call of \u0001 passes \u0001 arguments for \u0001 parameters"), null); }
                catch (LinkageError error) { cell = Linkage.keep(19, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, actual, expected); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String callIndexMessage(int function) {
            var cell = cells.get(20);
            if (cell == null) {
                try { cell = Linkage.keep(20, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "call of no function \u0001"), null); }
                catch (LinkageError error) { cell = Linkage.keep(20, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(function); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String syscallArityMessage(String name, int actual) {
            var cell = cells.get(21);
            if (cell == null) {
                try { cell = Linkage.keep(21, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringIntType(), "syscall \u0001 passed \u0001 arguments"), null); }
                catch (LinkageError error) { cell = Linkage.keep(21, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, actual); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String syscallIndexMessage(int syscall) {
            var cell = cells.get(22);
            if (cell == null) {
                try { cell = Linkage.keep(22, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "no syscall \u0001"), null); }
                catch (LinkageError error) { cell = Linkage.keep(22, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(syscall); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String destinationRangeMessage(int destination) {
            var cell = cells.get(23);
            if (cell == null) {
                try { cell = Linkage.keep(23, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "destination r\u0001 out of range"), null); }
                catch (LinkageError error) { cell = Linkage.keep(23, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(destination); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String successorMessage(int successor) {
            var cell = cells.get(24);
            if (cell == null) {
                try { cell = Linkage.keep(24, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "no block \u0001 to continue in"), null); }
                catch (LinkageError error) { cell = Linkage.keep(24, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(successor); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String branchTypeMessage(String type) {
            var cell = cells.get(26);
            if (cell == null) {
                try { cell = Linkage.keep(26, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringType(), "branch on a \u0001 condition"), null); }
                catch (LinkageError error) { cell = Linkage.keep(26, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(type); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String duplicateCaseMessage(int value) {
            var cell = cells.get(27);
            if (cell == null) {
                try { cell = Linkage.keep(27, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "duplicate case \u0001"), null); }
                catch (LinkageError error) { cell = Linkage.keep(27, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(value); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String trapReasonMessage(int reason) {
            var cell = cells.get(28);
            if (cell == null) {
                try { cell = Linkage.keep(28, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "negative trap reason \u0001"), null); }
                catch (LinkageError error) { cell = Linkage.keep(28, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(reason); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String undefinedTemporaryMessage(int register) {
            var cell = cells.get(29);
            if (cell == null) {
                try { cell = Linkage.keep(29, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "temporary r\u0001 read before it is defined"), null); }
                catch (LinkageError error) { cell = Linkage.keep(29, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(register); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String useRangeMessage(int register) {
            var cell = cells.get(30);
            if (cell == null) {
                try { cell = Linkage.keep(30, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "r\u0001 out of range"), null); }
                catch (LinkageError error) { cell = Linkage.keep(30, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(register); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static String expectMessage(int register, String actual, String expected) {
            var cell = cells.get(31);
            if (cell == null) {
                try { cell = Linkage.keep(31, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intStringStringType(), "r\u0001 is \u0001, expected \u0001"), null); }
                catch (LinkageError error) { cell = Linkage.keep(31, null, error); }
            }
            try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(register, actual, expected); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }

        private static MethodType stringIntType() { return MethodType.methodType(String.class, String.class, int.class); }
        private static MethodType stringType() { return MethodType.methodType(String.class, String.class); }
        private static MethodType stringStringType() { return MethodType.methodType(String.class, String.class, String.class); }
        private static MethodType intIntType() { return MethodType.methodType(String.class, int.class, int.class); }
        private static MethodType longType() { return MethodType.methodType(String.class, long.class); }
        private static MethodType intType() { return MethodType.methodType(String.class, int.class); }
        private static MethodType stringIntIntType() { return MethodType.methodType(String.class, String.class, int.class, int.class); }
        private static MethodType intStringStringType() { return MethodType.methodType(String.class, int.class, String.class, String.class); }

        // Type switch on the instruction shape; the index is the position of the matching class.
        private static int instructionKind(IrInstruction instruction, int restart) {
            var cell = cells.get(6);
            if (cell == null) {
                try { cell = Linkage.keep(6, Linkage.site(switchBootstrap(), MethodHandles.lookup(), "typeSwitch", instructionSwitchType(), IrInstruction.Const.class, IrInstruction.Move.class, IrInstruction.Binary.class, IrInstruction.Unary.class, IrInstruction.Convert.class, IrInstruction.Load.class, IrInstruction.Store.class, IrInstruction.LocalAddress.class, IrInstruction.GlobalAddress.class, IrInstruction.StringAddress.class, IrInstruction.FunctionAddress.class, IrInstruction.MemoryCopy.class, IrInstruction.MemoryFill.class, IrInstruction.Call.class, IrInstruction.IndirectCall.class, IrInstruction.Syscall.class), null); }
                catch (LinkageError error) { cell = Linkage.keep(6, null, error); }
            }
            try { return (int) ((CallSite) cell.get()).getTarget().invokeExact(instruction, restart); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static MethodType instructionSwitchType() { return MethodType.methodType(int.class, IrInstruction.class, int.class); }

        // Type switch on the terminator shape; the index is the position of the matching class.
        private static int terminatorKind(IrTerminator terminator, int restart) {
            var cell = cells.get(25);
            if (cell == null) {
                try { cell = Linkage.keep(25, Linkage.site(switchBootstrap(), MethodHandles.lookup(), "typeSwitch", terminatorSwitchType(), IrTerminator.Branch.class, IrTerminator.Switch.class, IrTerminator.Trap.class, IrTerminator.Jump.class, IrTerminator.Return.class, IrTerminator.Unreachable.class), null); }
                catch (LinkageError error) { cell = Linkage.keep(25, null, error); }
            }
            try { return (int) ((CallSite) cell.get()).getTarget().invokeExact(terminator, restart); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
        }
        private static MethodType terminatorSwitchType() { return MethodType.methodType(int.class, IrTerminator.class, int.class); }
    }

    /** Lazily linked call sites and bootstrap handles, one cell per site; a linkage failure is kept and rethrown. */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(32);
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        private Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() { if (error != null) throw error; return value; }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                var made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError cause) return cause;
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }
    private static MethodHandle switchBootstrap() {
        var cell = cells.get(7); if (cell == null)
            try { cell = Linkage.keep(7, MethodHandles.lookup().findStatic(RuntimeCompat.class, "typeSwitch", switchBootstrapType()), null); }
            catch (ReflectiveOperationException error) { cell = Linkage.keep(7, null, Linkage.failure(error)); }
            catch (LinkageError error) { cell = Linkage.keep(7, null, error); }
        return (MethodHandle) cell.get();
    }
    private static MethodType switchBootstrapType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class); }
    private static MethodHandle concatBootstrap() {
        var cell = cells.get(1); if (cell == null)
            try { cell = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()), null); }
            catch (ReflectiveOperationException error) { cell = Linkage.keep(1, null, Linkage.failure(error)); }
            catch (LinkageError error) { cell = Linkage.keep(1, null, error); }
        return (MethodHandle) cell.get();
    }
    private static MethodType concatBootstrapType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class); }
}
