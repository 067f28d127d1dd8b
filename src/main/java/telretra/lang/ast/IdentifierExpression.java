/*
 * A leaf expression for a name used in an expression, held as a plain string rather than as an
 * Identifier node.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// An identifier used as a primary expression.
public record IdentifierExpression(Span span, String name) implements Expression {

    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
