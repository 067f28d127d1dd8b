/*
 * A while loop with leading attributes, a required condition and a body; the attribute list is an
 * unmodifiable copy, and children run attributes, condition, body.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `while ( condition ) body`.
public record WhileStatement(
        Span span,
        List<AttributeSpecifier> attributes,
        Expression condition,
        Statement body)
        implements IterationStatement {

    public WhileStatement {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(attributes, Children.of(condition, body));
    }
}
