package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// A binary operator other than assignment and comma.
public record BinaryExpression(
        Span span,
        BinaryOperator operator,
        Expression left,
        Expression right)
        implements Expression {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(left, right);
    }
}
