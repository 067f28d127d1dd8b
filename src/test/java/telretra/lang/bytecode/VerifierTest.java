/*
 * Checks that Verifier accepts a hand-assembled function with jumps both ways and reports each
 * broken instruction under its own VerificationRule, using TestPrograms for layout. The rules
 * helper reduces a run to its list of rules. Each case is then one list comparison, which also
 * checks that exactly one problem is found.
 */
package telretra.lang.bytecode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class VerifierTest {

    private static List<VerificationRule> rules(BytecodeProgram program) {
        return Verifier.verify(program).stream().map(VerificationProblem::rule).toList();
    }

    @Test
    void acceptsAProgramWithForwardAndBackwardJumps() {
        FunctionAssembler main = TestPrograms.function(0, "main", 0, 2);
        Label loop = main.label();
        Label done = main.label();
        // r0 starts at 3 and loses the 1 held in r1 on each pass; jumpIfNot targets done ahead and
        // jump targets loop behind, giving one jump each way.
        main.constI32(0, 3).bind(loop).jumpIfNot(0, done)
                .constI32(1, 1).emit(Opcode.SUB_I32, 0, 0, 1).jump(loop)
                .bind(done).ret(0);
        assertTrue(Verifier.isValid(TestPrograms.program(main)));
    }

    @Test
    void rejectsBrokenInstructionsWithTheirRule() {
        // Only two registers are declared, so r9 is out of range and the problem's text names it.
        FunctionAssembler register = TestPrograms.function(0, "main", 0, 2).constI32(9, 1).ret(0);
        List<VerificationProblem> problems = Verifier.verify(TestPrograms.program(register));
        assertEquals(List.of(VerificationRule.REGISTER_OUT_OF_RANGE), problems.stream().map(VerificationProblem::rule).toList());
        assertTrue(problems.getFirst().toString().contains("r9"), problems.getFirst().toString());

        // A jump into the middle of CONST_I32 (words 0..2) lands on no instruction start.
        FunctionAssembler jump = TestPrograms.function(0, "main", 0, 1).constI32(0, 1).emit(Opcode.JUMP, 1);
        assertEquals(List.of(VerificationRule.INVALID_JUMP_TARGET), rules(TestPrograms.program(jump)));

        // Nothing ends the function after the constant load, so control would run off its end.
        FunctionAssembler fallsOff = TestPrograms.function(0, "main", 0, 1).constI32(0, 1);
        assertEquals(List.of(VerificationRule.MISSING_TERMINATOR), rules(TestPrograms.program(fallsOff)));

        // The program imports no syscalls, so index 0 is already out of range.
        FunctionAssembler syscall = TestPrograms.function(0, "main", 0, 1).syscall(0, 0, 0).ret(0);
        assertEquals(List.of(VerificationRule.SYSCALL_OUT_OF_RANGE), rules(TestPrograms.program(syscall)));
    }

    @Test
    void refusesToLayOutAnUnboundLabel() {
        FunctionAssembler main = TestPrograms.function(0, "main", 0, 1);
        // The label is jumped to but never bound, so layout has no address for it and throws.
        main.jump(main.label());
        IllegalStateException error = assertThrows(IllegalStateException.class, () -> TestPrograms.program(main));
        assertTrue(error.getMessage().contains("main"), error.getMessage());
    }
}
