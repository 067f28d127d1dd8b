/*
 * A postfix `++` or `--`; the operand is the only child because the operator is an enum field.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `operand++` or `operand--`.
public record PostfixIncrementExpression(
        Span span,
        Expression operand,
        IncrementOperator operator)
        implements Expression {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(operand);
    }
}
