/*
 * Node for a cast whose children are the target type name followed by the operand.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `( type-name ) operand`.
public record CastExpression(
        Span span,
        TypeName typeName,
        Expression operand)
        implements Expression {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(typeName, operand);
    }
}
