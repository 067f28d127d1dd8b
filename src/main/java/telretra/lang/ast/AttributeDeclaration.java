package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// An attribute declaration: attribute specifiers followed by `;`.
public record AttributeDeclaration(
        Span span,
        List<AttributeSpecifier> attributes)
        implements Declaration {

    public AttributeDeclaration {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return attributes;
    }
}
