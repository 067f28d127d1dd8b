/*
 * Holds a declaration's specifiers and trailing attributes as unmodifiable copies, and yields them
 * as children with every specifier before any attribute.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// The `declaration-specifiers` in source order, then their trailing attributes.
public record DeclarationSpecifiers(
        Span span,
        List<DeclarationSpecifier> specifiers,
        List<AttributeSpecifier> attributes)
        implements AstNode {

    public DeclarationSpecifiers {
        // List.copyOf throws on a null list or a null element and keeps later changes to the
        // caller's lists out of the node.
        specifiers = List.copyOf(specifiers);
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(specifiers, attributes);
    }
}
