package telretra.lang.bytecode;

import telretra.lang.source.Span;

/**
 * The source variable a register holds.
 *
 * @param register        the register, relative to the function's window
 * @param name            the variable's source name
 * @param typeSpelling    its source-level type
 * @param declaration     where it is declared
 * @param scope           where the name is visible, or {@link Span#NONE} for the whole function
 * @param initialisedOnly whether the name applies only once the register has been initialised
 */
public record RegisterDebugInfo(
        int register, String name, String typeSpelling, Span declaration, Span scope, boolean initialisedOnly) {
}
