/*
 * A prefix unary expression whose operator is an enum field, so `-x` has the single child `x`.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// A prefix unary operator other than `++`/`--`: `& * + - ~ !`.
public record UnaryExpression(
        Span span,
        UnaryOperator operator,
        Expression operand)
        implements Expression {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(operand);
    }
}
