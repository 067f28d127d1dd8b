/*
 * Node for a comma expression whose children are its left and right operands, left first.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `left , right`.
public record CommaExpression(Span span, Expression left, Expression right) implements Expression {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(left, right);
    }
}
