/*
 * Node for a case label whose children are the attribute specifiers followed by the case value.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `case value :`.
public record CaseLabel(
        Span span,
        List<AttributeSpecifier> attributes,
        Expression value)
        implements Label {

    public CaseLabel {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        // The value goes after the attributes, in source order, and Children.of drops it if it is
        // null.
        return Children.concat(attributes, Children.of(value));
    }
}
