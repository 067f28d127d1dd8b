/*
 * Checks the bytecode virtual machine by assembling small functions with TestPrograms, loading
 * them against a syscall table and running them under a cycle budget. Each test then reads the
 * status, exit code, fault, program counter, cycle count or call depth. Loading checks each
 * syscall import against the table, and an import with no binding refuses the load. A run returns
 * when the program halts, faults, suspends in a syscall or spends its budget. A suspended machine
 * continues after the host calls resume.
 */
package telretra.lang.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import org.junit.jupiter.api.Test;

import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FunctionAssembler;
import telretra.lang.bytecode.Label;
import telretra.lang.bytecode.Opcode;
import telretra.lang.bytecode.SyscallImport;
import telretra.lang.bytecode.TestPrograms;
import telretra.lang.bytecode.VerificationRule;
import telretra.lang.diag.DiagnosticCode;

class VirtualMachineTest {

    /**
     * orThrow is used because every test that loads through here expects the load to succeed.
     */
    private static VirtualMachine load(BytecodeProgram program, SyscallTable table) {
        return VirtualMachine.load(program, table, VmOptions.defaults()).orThrow();
    }

    private static VirtualMachine load(FunctionAssembler... functions) {
        return load(TestPrograms.program(functions), SyscallTable.empty());
    }

    @Test
    void computesIntegerAndFloatingArithmetic() {
        // (7 * 6 - 2) + (int) (2.5 * 2.5) + (-7 % 3) = 40 + 6 - 1
        FunctionAssembler main = TestPrograms.function(0, "main", 0, 4)
                .constI32(0, 7).constI32(1, 6).emit(Opcode.MUL_I32, 2, 0, 1)
                .constI32(1, 2).emit(Opcode.SUB_I32, 2, 2, 1)
                .constF64(3, 2.5).emit(Opcode.MUL_F64, 3, 3, 3).emit(Opcode.F64_TO_I32, 3, 3)
                .emit(Opcode.ADD_I32, 2, 2, 3)
                .constI32(0, -7).constI32(1, 3).emit(Opcode.REM_I32, 0, 0, 1)
                .emit(Opcode.ADD_I32, 2, 2, 0)
                .ret(2);
        VirtualMachine vm = load(main);
        assertEquals(VmStatus.HALTED, vm.run(1000));
        assertEquals(45, vm.exitCode());
    }

    @Test
    void callsAndReturnsThroughRecursion() {
        // main puts 5 in r0 and returns the result of calling function 1, factorial.
        FunctionAssembler main = TestPrograms.function(0, "main", 0, 2)
                .constI32(0, 5).call(1, 0, 1).ret(1);
        FunctionAssembler factorial = TestPrograms.function(1, "factorial", 1, 4);
        Label base = factorial.label();
        // If n <= 1, the jump goes to base and returns r1, which holds 1. Otherwise r3 = n - 1 is
        // passed to the recursive call, whose result lands in r2, and r2 = n * r2 is returned. For
        // n = 5 this gives 120.
        factorial.constI32(1, 1).emit(Opcode.LE_I32, 2, 0, 1).jumpIf(2, base)
                .emit(Opcode.SUB_I32, 3, 0, 1).call(1, 3, 2)
                .emit(Opcode.MUL_I32, 2, 0, 2).ret(2)
                .bind(base).ret(1);
        VirtualMachine vm = load(main, factorial);
        assertEquals(VmStatus.HALTED, vm.run(10_000));
        assertEquals(120, vm.exitCode());
        // A depth of 0 after halting shows that every call frame was popped.
        assertEquals(0, vm.depth());

        // invoke calls factorial by name with argument 6 on a freshly loaded machine and gets 720
        // back as a long.
        InvokeResult direct = load(main, factorial).invoke("factorial", 10_000, 6);
        assertEquals(720L, assertInstanceOf(InvokeResult.Returned.class, direct).value());
    }

    @Test
    void faultsStopAtTheFaultingInstruction() {
        // r0 is 0, so the load reads through a null base register.
        FunctionAssembler nullLoad = TestPrograms.function(0, "main", 0, 2)
                .constI32(0, 0).emit(Opcode.LOAD_I32, 1, 0, 8).ret(1);
        VirtualMachine vm = load(nullLoad);
        assertEquals(VmStatus.FAULTED, vm.run(100));
        assertEquals(DiagnosticCode.NULL_DEREFERENCE, vm.fault().code());
        assertEquals(3, vm.pc());

        FunctionAssembler division = TestPrograms.function(0, "main", 0, 3)
                .constI32(0, 1).constI32(1, 0).emit(Opcode.DIV_I32, 2, 0, 1).ret(2);
        vm = load(division);
        assertEquals(VmStatus.FAULTED, vm.run(100));
        assertEquals(DiagnosticCode.DIVISION_BY_ZERO, vm.fault().code());
        assertEquals(6, vm.pc());
        // A faulted machine stays stopped.
        assertEquals(VmStatus.FAULTED, vm.run(100));
    }

    @Test
    void stopsRunningWhenTheCycleBudgetIsSpent() {
        FunctionAssembler main = TestPrograms.function(0, "main", 0, 1);
        Label loop = main.label();
        // The loop adds r0 to itself and jumps back forever, so only the cycle budget stops it.
        main.constI32(0, 0).bind(loop).emit(Opcode.ADD_I32, 0, 0, 0).jump(loop);
        VirtualMachine vm = load(main);
        // The budget is used exactly: 100 cycles are spent and the machine is still RUNNING. A
        // single step then adds one more cycle.
        assertEquals(VmStatus.RUNNING, vm.run(100));
        assertEquals(100, vm.cycles());
        assertEquals(VmStatus.RUNNING, vm.step());
        assertEquals(101, vm.cycles());
    }

    @Test
    void syscallsReturnResultsAndSuspendForTheHost() {
        // Each import below repeats its binding's name, signature and both numbers. twice returns
        // twice its first integer argument, and ask suspends so the host can supply the value.
        SyscallTable table = SyscallTable.builder()
                .bind("twice", 1, 3, "int twice(int)", c -> c.result(2L * c.intArgument(0)))
                .bind("ask", 0, 1, "int ask(void)", SyscallContext::suspend)
                .build();
        List<SyscallImport> imports = List.of(
                new SyscallImport("twice", "int twice(int)", 1, 3), new SyscallImport("ask", "int ask(void)", 0, 1));
        // Traced: twice(21) yields 42 and ask yields whatever is resumed. With 5 resumed, the ADD
        // gives 42 + 5 = 47.
        FunctionAssembler main = TestPrograms.function(0, "main", 0, 2)
                .constI32(0, 21).syscall(0, 0, 1).syscall(1, 0, 0).emit(Opcode.ADD_I32, 0, 0, 1).ret(0);
        VirtualMachine vm = load(TestPrograms.program(imports, main), table);
        // The run stops at SUSPENDED when ask suspends. resume(5) then supplies ask's result
        // before running again.
        assertEquals(VmStatus.SUSPENDED, vm.run(100));
        vm.resume(5);
        assertEquals(VmStatus.HALTED, vm.run(100));
        assertEquals(47, vm.exitCode());

        // An import the table does not bind refuses the load.
        LoadResult refused = VirtualMachine.load(TestPrograms.program(imports, main), SyscallTable.empty(), VmOptions.defaults());
        assertEquals(VerificationRule.UNRESOLVED_SYSCALL,
                assertInstanceOf(LoadResult.Refused.class, refused).problems().getFirst().rule());
    }
}
