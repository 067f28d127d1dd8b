/*
 * A prefix `++` or `--`; the operator field comes first, as it does in source, but only the
 * operand is a child.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `++operand` or `--operand`.
public record PrefixIncrementExpression(
        Span span,
        IncrementOperator operator,
        Expression operand)
        implements Expression {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(operand);
    }
}
