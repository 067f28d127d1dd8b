/*
 * Tells `.` from `->` in a member expression and records the punctuator that spells each, with no
 * lookup from a punctuator back.
 */
package telretra.lang.ast;

import telretra.lang.lex.Punctuator;

/// `.` or `->`.
public enum MemberAccessOperator {
    DOT(Punctuator.DOT),
    ARROW(Punctuator.ARROW);

    private final Punctuator punctuator;

    MemberAccessOperator(Punctuator punctuator) {
        this.punctuator = punctuator;
    }

    /// The punctuator that spells this operator.
    public Punctuator punctuator() {
        return punctuator;
    }
}
