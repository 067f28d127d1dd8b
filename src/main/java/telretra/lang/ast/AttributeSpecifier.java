package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// An attribute specifier `[[ attribute-list ]]`; an empty list is allowed.
public record AttributeSpecifier(Span span, List<Attribute> attributes) implements AstNode {

    public AttributeSpecifier {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return attributes;
    }
}
