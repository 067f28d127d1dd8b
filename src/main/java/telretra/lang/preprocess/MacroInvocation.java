package telretra.lang.preprocess;

import telretra.lang.source.Span;

/**
 * One expanded macro invocation.
 *
 * @param invocation the source range of the invocation: the macro name, through the closing
 *                   parenthesis of a function-like macro's arguments.
 * @param definition the source range of the macro's definition; {@link Span#NONE} for a builtin
 *                   or predefined macro.
 */
public record MacroInvocation(Span invocation, Span definition) {
}
