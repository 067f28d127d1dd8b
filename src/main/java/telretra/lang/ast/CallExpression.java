/*
 * Node for a function call whose children are the callee first, then the arguments in order.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `callee ( arguments )`.
public record CallExpression(
        Span span,
        Expression callee,
        List<Expression> arguments)
        implements Expression {

    public CallExpression {
        // Immutable copy; an empty list means a call with no arguments.
        arguments = List.copyOf(arguments);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(Children.of(callee), arguments);
    }
}
