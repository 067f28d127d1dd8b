/*
 * Node for a break statement whose only children are its leading attribute specifiers.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `break ;`.
public record BreakStatement(
        Span span,
        List<AttributeSpecifier> attributes)
        implements JumpStatement {

    public BreakStatement {
        // Immutable copy, which children() returns as it is.
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return attributes;
    }
}
