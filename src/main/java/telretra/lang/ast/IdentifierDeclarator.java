/*
 * The innermost part of a named declarator: the declared name and the attributes written after it,
 * with the name first among the children.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// The identifier a declarator declares, with the attributes that follow it.
public record IdentifierDeclarator(
        Span span,
        Identifier name,
        List<AttributeSpecifier> attributes)
        implements Declarator {

    public IdentifierDeclarator {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(Children.of(name), attributes);
    }
}
