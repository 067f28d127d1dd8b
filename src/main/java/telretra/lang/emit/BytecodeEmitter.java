/*
 * Turns a linked IR module into a BytecodeProgram in one pass. Constants and syscall imports are
 * copied from the module's pools, and the globals get their relocated initial bytes from a static
 * layout computed here. Each function is emitted by its own FunctionEmission into a shared
 * ProgramAssembler, which first writes the frame, named regions and register names, then walks the
 * blocks in order, setting the span before each instruction and terminator. Operations is the one
 * place that chooses an opcode from an IR operation and its type. The assembler's build runs last,
 * once every function is in.
 */
package telretra.lang.emit;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.ConstantEntry;
import telretra.lang.bytecode.ConstantKind;
import telretra.lang.bytecode.FunctionAddress;
import telretra.lang.bytecode.FunctionAssembler;
import telretra.lang.bytecode.GlobalInfo;
import telretra.lang.bytecode.Label;
import telretra.lang.bytecode.Opcode;
import telretra.lang.bytecode.ProgramAssembler;
import telretra.lang.bytecode.SyscallImport;
import telretra.lang.ir.IrBlock;
import telretra.lang.ir.IrFunction;
import telretra.lang.ir.IrGlobal;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrLocal;
import telretra.lang.ir.IrModule;
import telretra.lang.ir.IrRegisterName;
import telretra.lang.ir.IrRelocation;
import telretra.lang.ir.IrString;
import telretra.lang.ir.IrSyscall;
import telretra.lang.ir.IrTerminator;
import telretra.lang.ir.IrType;
import telretra.lang.vm.VmMemory;

/**
 * Emits a linked IR module as bytecode.
 *
 * <p>IR registers keep their numbers. A call passes its arguments in a window of registers just
 * above the function's own ({@link IrFunction#callWindow()} of them), where the callee's frame
 * begins; a call whose result is unused returns it into the window. Each block starts at a label;
 * a jump to the block that follows is left out. Every instruction is attributed to the span of the
 * IR it came from, giving the span table the debugger and the black box read; frame locals become
 * named frame regions and named registers keep their names.
 *
 * <p>String constants become the program's constants, in pool order. Static data holds absolute
 * addresses, so the relocations of the globals are applied here against the static layout the VM
 * uses: the constants from the end of the null page, then the globals from the next 16-byte
 * boundary, each at its own alignment.
 */
public final class BytecodeEmitter {

    private BytecodeEmitter() {
    }

    /** Emits the module. */
    public static BytecodeProgram emit(IrModule module) {
        // One constant per IR string, in pool order, so a string index in the IR is also the
        // constant's index; byte alignment marks text, and any wider alignment marks raw data.
        List<ConstantEntry> constants = new ArrayList<>();
        for (IrString string : module.strings()) {
            constants.add(new ConstantEntry(string.bytes(), string.alignment(),
                    string.alignment() == 1 ? ConstantKind.STRING : ConstantKind.DATA));
        }
        // The constants must exist before the globals are laid out, because string relocations
        // need the constants' addresses.
        List<GlobalInfo> globals = globals(module, constants);
        List<SyscallImport> syscalls = new ArrayList<>();
        for (IrSyscall syscall : module.syscalls()) {
            syscalls.add(new SyscallImport(syscall.name(), syscall.signature(), syscall.argumentCount(),
                    syscall.cost()));
        }
        ProgramAssembler program = new ProgramAssembler();
        // Functions go into the shared assembler in module order, all before build collects them.
        for (IrFunction function : module.functions()) {
            new FunctionEmission(function, program).run();
        }
        return program.build(constants, globals, syscalls, module.entryFunction(), module.sourcePaths());
    }

    private static List<GlobalInfo> globals(IrModule module, List<ConstantEntry> constants) {
        // The cursor is the next free static byte, starting at VmMemory.PAGE_SIZE and aligned up
        // before each item; this layout must match the VM's exactly, or every relocated pointer is
        // off.
        long cursor = VmMemory.PAGE_SIZE;
        long[] constantAddresses = new long[constants.size()];
        for (int i = 0; i < constants.size(); i++) {
            cursor = align(cursor, constants.get(i).alignment());
            constantAddresses[i] = cursor;
            cursor += constants.get(i).size();
        }
        cursor = align(cursor, 16);
        long[] globalAddresses = new long[module.globals().size()];
        for (int i = 0; i < module.globals().size(); i++) {
            IrGlobal global = module.globals().get(i);
            cursor = align(cursor, global.alignment());
            globalAddresses[i] = cursor;
            cursor += global.size();
        }
        // All addresses are known before any relocation is written, so a global may point at a
        // later global.
        List<GlobalInfo> globals = new ArrayList<>();
        for (IrGlobal global : module.globals()) {
            byte[] bytes = global.initialBytes();
            for (IrRelocation relocation : global.relocations()) {
                long base = switch (relocation.kind()) {
                    case GLOBAL -> globalAddresses[relocation.index()];
                    case STRING -> constantAddresses[relocation.index()];
                    // A function relocation takes the function's encoded address rather than a
                    // data address.
                    case FUNCTION -> FunctionAddress.of(relocation.index());
                };
                // The addend lets a pointer aim inside its target, such as at a field or an array
                // element.
                long address = base + relocation.addend();
                // Writes the 64-bit address low byte first at the relocation's offset, so 0x1234
                // becomes 34 12 followed by six zero bytes; toIntExact throws if the offset
                // doesn't fit an int.
                for (int i = 0; i < Long.BYTES; i++) {
                    bytes[Math.toIntExact(relocation.offset()) + i] = (byte) (address >>> (8 * i));
                }
            }
            // The size must fit an int, or toIntExact throws ArithmeticException.
            globals.add(new GlobalInfo(global.name(), Math.toIntExact(global.size()), global.alignment(), bytes,
                    global.typeSpelling(), global.isConst(), global.declaration()));
        }
        return globals;
    }

    private static long align(long value, int alignment) {
        // Rounds up to a multiple of alignment, which must be a power of two: align(13, 8) gives
        // (13 + 7) & -8 = 16, and an already aligned 16 stays 16.
        return (value + alignment - 1L) & -(long) alignment;
    }

    /** The emission of one function. */
    private static final class FunctionEmission {
        private final IrFunction function;
        private final FunctionAssembler out;
        /** The first register of the call window. */
        private final int window;
        /**
         * One label per block, indexed like function.blocks(), so the block numbers in branches
         * and switches index it directly.
         */
        private final Label[] labels;

        FunctionEmission(IrFunction function, ProgramAssembler program) {
            this.function = function;
            // The window begins right after the function's own registers, and the assembler is
            // given room for both, so a callee's arguments fit.
            this.window = function.registerCount();
            this.out = program.function(function.name(), function.parameterCount(),
                    function.registerCount() + function.callWindow());
            this.labels = new Label[function.blocks().size()];
            // Every label is made before any code, so a jump can target a block emitted later;
            // each one is bound in run.
            for (int i = 0; i < labels.length; i++) {
                labels[i] = out.label();
            }
        }

        void run() {
            // The frame size comes first and is attributed to the function's span; locals then
            // become named regions at their frame offsets.
            out.frame(Math.toIntExact(function.frameBytes())).definedAt(function.span());
            for (IrLocal local : function.locals()) {
                out.region(Math.toIntExact(local.offset()), Math.toIntExact(local.size()), local.name(),
                        local.typeSpelling(), local.declaration(), local.scope());
            }
            for (IrRegisterName name : function.registerNames()) {
                out.registerName(name.register(), name.name(), name.typeSpelling(), name.declaration(), name.scope(),
                        name.initialisedOnly());
            }
            List<IrBlock> blocks = function.blocks();
            for (int i = 0; i < blocks.size(); i++) {
                IrBlock block = blocks.get(i);
                // Binding here places each block's label at its first instruction.
                out.bind(labels[i]);
                for (IrInstruction instruction : block.instructions()) {
                    // Set before each emit, so the instruction is recorded against its own IR
                    // span.
                    out.at(instruction.span());
                    instruction(instruction);
                }
                out.at(block.terminator().span());
                // The index of the next block, or -1 after the last, lets the terminator drop a
                // jump that would only fall through.
                terminator(block.terminator(), i + 1 < blocks.size() ? i + 1 : -1);
            }
        }

        private void instruction(IrInstruction instruction) {
            switch (instruction) {
                case IrInstruction.Const constant -> {
                    switch (constant.type()) {
                        case I32 -> out.constI32(constant.destination(), (int) constant.bits());
                        case I64 -> out.constI64(constant.destination(), constant.bits());
                        // A float constant keeps its raw bits, the low 32 for F32.
                        case F32 -> out.emit(Opcode.CONST_F32, constant.destination(), (int) constant.bits());
                        // A double is split into low and high halves: 1.0, whose bits are
                        // 0x3FF0000000000000, emits 0 then 0x3FF00000.
                        case F64 -> out.emit(Opcode.CONST_F64, constant.destination(), (int) constant.bits(),
                                (int) (constant.bits() >>> 32));
                    }
                }
                case IrInstruction.Move move -> {
                    // A move onto its own register would change nothing, so it is left out.
                    if (move.destination() != move.source()) {
                        out.emit(Opcode.MOV, move.destination(), move.source());
                    }
                }
                case IrInstruction.Binary binary -> out.emit(Operations.binary(binary.op(), binary.type()),
                        binary.destination(), binary.left(), binary.right());
                case IrInstruction.Unary unary -> out.emit(Operations.unary(unary.op(), unary.type()),
                        unary.destination(), unary.operand());
                // The opcode is looked up by the conversion's name, so every conversion needs an
                // Opcode of the same name, or valueOf throws IllegalArgumentException.
                case IrInstruction.Convert convert -> out.emit(Opcode.valueOf(convert.conversion().name()),
                        convert.destination(), convert.operand());
                case IrInstruction.Load load -> out.emit(Operations.load(load.type(), load.signed()),
                        load.destination(), load.address(), load.offset());
                case IrInstruction.Store store -> out.emit(Operations.store(store.type()),
                        store.address(), store.value(), store.offset());
                case IrInstruction.LocalAddress address -> out.emit(Opcode.FRAME_ADDR, address.destination(),
                        Math.toIntExact(function.locals().get(address.local()).offset()));
                case IrInstruction.GlobalAddress address -> out.emit(Opcode.GLOBAL_ADDR, address.destination(),
                        address.global());
                case IrInstruction.StringAddress address -> out.emit(Opcode.CONST_ADDR, address.destination(),
                        address.string());
                case IrInstruction.FunctionAddress address -> out.emit(Opcode.FUNC_ADDR, address.destination(),
                        address.function());
                case IrInstruction.MemoryCopy copy -> out.emit(Opcode.MEMCPY, copy.target(), copy.source(),
                        copy.bytes());
                case IrInstruction.MemoryFill fill -> out.emit(Opcode.MEMSET, fill.target(), fill.value(),
                        fill.bytes());
                case IrInstruction.Call call -> {
                    // Arguments are copied into the window before the call, since the callee's
                    // frame begins there.
                    arguments(call.arguments());
                    out.call(call.function(), window, result(call.destination()));
                }
                case IrInstruction.IndirectCall call -> {
                    arguments(call.arguments());
                    out.emit(Opcode.CALL_INDIRECT, call.callee(), window, result(call.destination()));
                }
                case IrInstruction.Syscall call -> {
                    arguments(call.arguments());
                    out.syscall(call.syscall(), window, result(call.destination()));
                }
            }
        }

        /** Moves the arguments into the call window. */
        private void arguments(List<Integer> arguments) {
            // Argument i goes to register window + i, so the first argument sits at the window's
            // first register.
            for (int i = 0; i < arguments.size(); i++) {
                out.emit(Opcode.MOV, window + i, arguments.get(i));
            }
        }

        /** The register a call returns into: its destination, or the window when the result is unused. */
        private int result(int destination) {
            // -1 marks an unused result; returning it into the window leaves the function's own
            // registers untouched.
            return destination == -1 ? window : destination;
        }

        private void terminator(IrTerminator terminator, int next) {
            switch (terminator) {
                case IrTerminator.Branch branch -> {
                    // When the true block follows, one inverted jump to the false block is enough:
                    // ifTrue 3 and ifFalse 5 with next 3 emit only jumpIfNot to 5.
                    if (branch.ifTrue() == next) {
                        out.jumpIfNot(branch.condition(), labels[branch.ifFalse()]);
                    } else {
                        out.jumpIf(branch.condition(), labels[branch.ifTrue()]);
                        // Otherwise the true case jumps, and the false case needs its own jump
                        // unless it follows: ifTrue 5 and ifFalse 3 with next 3 emit only jumpIf
                        // to 5.
                        if (branch.ifFalse() != next) {
                            out.jump(labels[branch.ifFalse()]);
                        }
                    }
                }
                case IrTerminator.Switch table -> {
                    // Copies the parallel value and target lists into arrays, turning each block
                    // number into its label.
                    int[] values = new int[table.caseValues().size()];
                    Label[] targets = new Label[values.length];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = table.caseValues().get(i);
                        targets[i] = labels[table.targets().get(i)];
                    }
                    out.switchI32(table.value(), values, targets, labels[table.defaultTarget()]);
                }
                case IrTerminator.Trap trap -> out.emit(Opcode.TRAP, trap.reason());
                case IrTerminator.Jump jump -> {
                    if (jump.target() != next) {
                        out.jump(labels[jump.target()]);
                    }
                }
                case IrTerminator.Return value -> {
                    // -1 marks a return with no value.
                    if (value.value() == -1) {
                        out.retVoid();
                    } else {
                        out.ret(value.value());
                    }
                }
                case IrTerminator.Unreachable _ -> out.emit(Opcode.UNREACHABLE);
            }
        }
    }

    /** The opcode of each IR operation at each type. */
    private static final class Operations {
        private Operations() {
        }

        static Opcode binary(telretra.lang.ir.IrBinaryOp op, IrType type) {
            // wide holds only for I64, so the integer-only operations choose their 32-bit opcode
            // for every other type.
            boolean wide = type == IrType.I64;
            return switch (op) {
                case ADD -> pick(type, Opcode.ADD_I32, Opcode.ADD_I64, Opcode.ADD_F32, Opcode.ADD_F64);
                case SUB -> pick(type, Opcode.SUB_I32, Opcode.SUB_I64, Opcode.SUB_F32, Opcode.SUB_F64);
                case MUL -> pick(type, Opcode.MUL_I32, Opcode.MUL_I64, Opcode.MUL_F32, Opcode.MUL_F64);
                // DIV, LT and LE are float-only here: F32 picks the 32-bit opcode and any other
                // type the 64-bit one.
                case DIV -> type == IrType.F32 ? Opcode.DIV_F32 : Opcode.DIV_F64;
                case DIV_S -> wide ? Opcode.DIV_I64 : Opcode.DIV_I32;
                case DIV_U -> wide ? Opcode.DIV_U64 : Opcode.DIV_U32;
                case REM_S -> wide ? Opcode.REM_I64 : Opcode.REM_I32;
                case REM_U -> wide ? Opcode.REM_U64 : Opcode.REM_U32;
                case AND -> wide ? Opcode.AND_I64 : Opcode.AND_I32;
                case OR -> wide ? Opcode.OR_I64 : Opcode.OR_I32;
                case XOR -> wide ? Opcode.XOR_I64 : Opcode.XOR_I32;
                case SHL -> wide ? Opcode.SHL_I64 : Opcode.SHL_I32;
                case SHR_S -> wide ? Opcode.SHR_I64 : Opcode.SHR_I32;
                case SHR_U -> wide ? Opcode.SHR_U64 : Opcode.SHR_U32;
                case EQ -> pick(type, Opcode.EQ_I32, Opcode.EQ_I64, Opcode.EQ_F32, Opcode.EQ_F64);
                case NE -> pick(type, Opcode.NE_I32, Opcode.NE_I64, Opcode.NE_F32, Opcode.NE_F64);
                case LT -> type == IrType.F32 ? Opcode.LT_F32 : Opcode.LT_F64;
                case LE -> type == IrType.F32 ? Opcode.LE_F32 : Opcode.LE_F64;
                case LT_S -> wide ? Opcode.LT_I64 : Opcode.LT_I32;
                case LT_U -> wide ? Opcode.LT_U64 : Opcode.LT_U32;
                case LE_S -> wide ? Opcode.LE_I64 : Opcode.LE_I32;
                case LE_U -> wide ? Opcode.LE_U64 : Opcode.LE_U32;
                // These three always choose the 64-bit unsigned opcode, whatever the type.
                case ADD_U -> Opcode.ADD_U64;
                case SUB_U -> Opcode.SUB_U64;
                case MUL_U -> Opcode.MUL_U64;
            };
        }

        static Opcode unary(telretra.lang.ir.IrUnaryOp op, IrType type) {
            return switch (op) {
                case NEG -> pick(type, Opcode.NEG_I32, Opcode.NEG_I64, Opcode.NEG_F32, Opcode.NEG_F64);
                // NOT has integer opcodes only, and any type but I64 gets the 32-bit one.
                case NOT -> type == IrType.I64 ? Opcode.NOT_I64 : Opcode.NOT_I32;
            };
        }

        static Opcode load(telretra.lang.ir.IrMemoryType type, boolean signed) {
            return switch (type) {
                // Only the 8- and 16-bit loads have signed and unsigned forms; the signed flag is
                // ignored for wider types.
                case I8 -> signed ? Opcode.LOAD_I8 : Opcode.LOAD_U8;
                case I16 -> signed ? Opcode.LOAD_I16 : Opcode.LOAD_U16;
                case I32 -> Opcode.LOAD_I32;
                case I64 -> Opcode.LOAD_I64;
                case F32 -> Opcode.LOAD_F32;
                case F64 -> Opcode.LOAD_F64;
            };
        }

        static Opcode store(telretra.lang.ir.IrMemoryType type) {
            return switch (type) {
                case I8 -> Opcode.STORE_I8;
                case I16 -> Opcode.STORE_I16;
                case I32 -> Opcode.STORE_I32;
                case I64 -> Opcode.STORE_I64;
                case F32 -> Opcode.STORE_F32;
                case F64 -> Opcode.STORE_F64;
            };
        }

        private static Opcode pick(IrType type, Opcode i32, Opcode i64, Opcode f32, Opcode f64) {
            // The switch covers every IrType, so adding a type stops compilation here until the
            // type is given an opcode.
            return switch (type) {
                case I32 -> i32;
                case I64 -> i64;
                case F32 -> f32;
                case F64 -> f64;
            };
        }
    }
}
