package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// A simple or compound assignment `target op= value`.
public record AssignmentExpression(
        Span span,
        AssignmentOperator operator,
        Expression target,
        Expression value)
        implements Expression {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(target, value);
    }
}
