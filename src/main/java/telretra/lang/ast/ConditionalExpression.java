/*
 * Node for the `?:` operator whose children are the condition, the then branch and the else
 * branch, with any null one left out.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `condition ? thenExpression : elseExpression`.
public record ConditionalExpression(
        Span span,
        Expression condition,
        Expression thenExpression,
        Expression elseExpression)
        implements Expression {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(condition, thenExpression, elseExpression);
    }
}
