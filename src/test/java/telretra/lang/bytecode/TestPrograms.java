/*
 * Builds a BytecodeProgram from hand-assembled functions. Callers take one FunctionAssembler per
 * function. program sizes a shared code array, has each assembler write itself at its offset and
 * keeps the FunctionInfo each one returns.
 */
package telretra.lang.bytecode;

import java.util.ArrayList;
import java.util.List;

/** Lays hand-assembled functions out into one program, for tests that run before the compiler does. */
public final class TestPrograms {
    private TestPrograms() {
    }

    /** A fresh assembler for the function at {@code index} of the program. */
    public static FunctionAssembler function(int index, String name, int parameters, int registers) {
        return new FunctionAssembler(index, name, parameters, registers);
    }

    /** The functions laid out one after the other in index order, the first being the entry. */
    public static BytecodeProgram program(List<SyscallImport> syscalls, FunctionAssembler... functions) {
        // A first pass sums the lengths so the array is allocated once at its final size.
        int length = 0;
        for (FunctionAssembler function : functions) {
            length += function.codeLength();
        }
        int[] code = new int[length];
        List<FunctionInfo> infos = new ArrayList<>();
        int pc = 0;
        for (FunctionAssembler function : functions) {
            // Each function starts at the sum of the lengths before it, so with lengths 5 and 3
            // the second starts at word 5.
            infos.add(function.layOut(code, pc));
            pc += function.codeLength();
        }
        return new BytecodeProgram(infos, code, List.of(), List.of(), syscalls, 0, List.of("main.c"));
    }

    public static BytecodeProgram program(FunctionAssembler... functions) {
        return program(List.of(), functions);
    }
}
