/*
 * Maps each of the six prefix operators to its punctuator; `&` and `*` here mean address-of and
 * dereference, and `+` and `-` are the unary forms, not the binary ones.
 */
package telretra.lang.ast;

import telretra.lang.lex.Punctuator;

/// A prefix unary operator other than `++` and `--`.
public enum UnaryOperator {
    ADDRESS_OF(Punctuator.AMPERSAND),
    DEREFERENCE(Punctuator.STAR),
    PLUS(Punctuator.PLUS),
    MINUS(Punctuator.MINUS),
    BITWISE_NOT(Punctuator.TILDE),
    LOGICAL_NOT(Punctuator.BANG);

    private final Punctuator punctuator;

    UnaryOperator(Punctuator punctuator) {
        this.punctuator = punctuator;
    }

    /// The punctuator that spells this operator.
    public Punctuator punctuator() {
        return punctuator;
    }
}
