/*
 * Holds one macro as the macro table stores it, whether it was parsed from #define, predefined
 * from the options or supplied as a builtin. A builtin carries no replacement tokens; the
 * preprocessor computes its expansion at each use.
 */
package telretra.lang.preprocess;

import java.util.List;

import telretra.compat.RuntimeCompat;
import telretra.lang.lex.Token;
import telretra.lang.source.Span;

/**
 * One macro definition.
 *
 * @param name         the macro name.
 * @param functionLike whether the macro takes an argument list.
 * @param parameters   the named parameters of a function-like macro, without the {@code ...};
 *                     empty for an object-like macro.
 * @param variadic     whether the parameter list ends in {@code ...}.
 * @param replacement  the replacement list, as written.
 * @param span         the definition's source range, from the macro name to the end of the
 *                     replacement list; {@link Span#NONE} for builtin and predefined macros.
 * @param builtin      whether the preprocessor itself supplies the macro; a builtin with an empty
 *                     replacement list is expanded on demand.
 */
public record MacroDefinition(
        String name,
        boolean functionLike,
        List<String> parameters,
        boolean variadic,
        List<Token> replacement,
        Span span,
        boolean builtin) {

    public MacroDefinition {
        // The parser passes a subList view of the directive's tokens as the replacement, so both
        // lists go through RuntimeCompat.listCopyOf before the record keeps them.
        parameters = RuntimeCompat.listCopyOf(parameters);
        replacement = RuntimeCompat.listCopyOf(replacement);
    }

    /** Whether the macro takes an argument list. */
    public boolean isFunctionLike() {
        return functionLike;
    }
}
