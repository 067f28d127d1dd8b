/*
 * A member access whose operator is an enum field rather than a child, so its children are just
 * the object and the member name.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `object . member` or `object -> member`.
public record MemberExpression(
        Span span,
        Expression object,
        MemberAccessOperator operator,
        Identifier member)
        implements Expression {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(object, member);
    }
}
