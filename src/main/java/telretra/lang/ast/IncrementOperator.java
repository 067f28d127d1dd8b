/*
 * Names the two increment operators, which prefix and postfix expressions share, and records the
 * punctuator for each; unlike the keyword enums, it has no reverse lookup.
 */
package telretra.lang.ast;

import telretra.lang.lex.Punctuator;

/// `++` or `--`, as a prefix or a postfix operator.
public enum IncrementOperator {
    INCREMENT(Punctuator.PLUS_PLUS),
    DECREMENT(Punctuator.MINUS_MINUS);

    private final Punctuator punctuator;

    IncrementOperator(Punctuator punctuator) {
        this.punctuator = punctuator;
    }

    /// The punctuator that spells this operator.
    public Punctuator punctuator() {
        return punctuator;
    }
}
