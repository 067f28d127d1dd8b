/*
 * Holds the attributes of a `default :` label as an unmodifiable copy, which is also returned as
 * its child list.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `default :`.
public record DefaultLabel(Span span, List<AttributeSpecifier> attributes) implements Label {

    public DefaultLabel {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return attributes;
    }
}
