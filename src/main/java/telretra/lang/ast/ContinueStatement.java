/*
 * Node for a continue statement whose only children are the attribute specifiers written before
 * it.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `continue ;`.
public record ContinueStatement(
        Span span,
        List<AttributeSpecifier> attributes)
        implements JumpStatement {

    public ContinueStatement {
        // Immutable copy, which children() returns directly.
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return attributes;
    }
}
