/*
 * Collects one FunctionAssembler per function, giving each its table index from the order of
 * function() calls. build() then copies all their code into one shared int array, each function
 * starting where the previous one ends. The order in which functions are started is therefore both
 * their table order and their code order.
 */
package telretra.lang.bytecode;

import java.util.ArrayList;
import java.util.List;

/**
 * Assembles a whole program: hands out one {@link FunctionAssembler} per function, in function
 * table order, then lays their code end to end into one {@link BytecodeProgram}.
 */
public final class ProgramAssembler {

    private final List<FunctionAssembler> functions = new ArrayList<>();

    /** Starts the next function of the table. */
    public FunctionAssembler function(String name, int parameterCount, int registerCount) {
        // The index is the list size before adding, so the first function gets 0 and the second
        // gets 1.
        FunctionAssembler function = new FunctionAssembler(functions.size(), name, parameterCount, registerCount);
        functions.add(function);
        return function;
    }

    /** Lays out every function in order and builds the program. */
    public BytecodeProgram build(List<ConstantEntry> constants, List<GlobalInfo> globals,
            List<SyscallImport> syscalls, int entryFunction, List<String> sourcePaths) {
        int length = 0;
        for (FunctionAssembler function : functions) {
            length += function.codeLength();
        }
        int[] code = new int[length];
        List<FunctionInfo> infos = new ArrayList<>(functions.size());
        // Running start offset: with functions of 5 and 3 words, the first is laid out at 0 and
        // the second at 5, filling an 8-word array.
        int entryPc = 0;
        for (FunctionAssembler function : functions) {
            infos.add(function.layOut(code, entryPc));
            entryPc += function.codeLength();
        }
        return new BytecodeProgram(infos, code, constants, globals, syscalls, entryFunction, sourcePaths);
    }
}
