/*
 * Maps each binary operator of the syntax tree to the punctuator that spells it; the constructor
 * stores that punctuator and punctuator() reads it back.
 */
package telretra.lang.ast;

import telretra.lang.lex.Punctuator;

/// A binary operator other than assignment and comma.
public enum BinaryOperator {
    MULTIPLY(Punctuator.STAR),
    DIVIDE(Punctuator.SLASH),
    REMAINDER(Punctuator.PERCENT),
    ADD(Punctuator.PLUS),
    SUBTRACT(Punctuator.MINUS),
    SHIFT_LEFT(Punctuator.SHIFT_LEFT),
    SHIFT_RIGHT(Punctuator.SHIFT_RIGHT),
    LESS(Punctuator.LESS),
    GREATER(Punctuator.GREATER),
    LESS_EQUAL(Punctuator.LESS_EQUAL),
    GREATER_EQUAL(Punctuator.GREATER_EQUAL),
    EQUAL(Punctuator.EQUAL_EQUAL),
    NOT_EQUAL(Punctuator.NOT_EQUAL),
    BITWISE_AND(Punctuator.AMPERSAND),
    BITWISE_XOR(Punctuator.CARET),
    BITWISE_OR(Punctuator.PIPE),
    LOGICAL_AND(Punctuator.AND_AND),
    LOGICAL_OR(Punctuator.OR_OR);

    /**
     * Each of the 18 constants has a different punctuator, so a punctuator matches at most one
     * operator.
     */
    private final Punctuator punctuator;

    BinaryOperator(Punctuator punctuator) {
        this.punctuator = punctuator;
    }

    /// The punctuator that spells this operator.
    public Punctuator punctuator() {
        return punctuator;
    }
}
