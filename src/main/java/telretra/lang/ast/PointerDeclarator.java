/*
 * One pointer level, as in `* const p`, with attributes and qualifiers copied unmodifiably;
 * children run attributes, qualifiers, then the declarator it points through.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `* attributes qualifiers inner`.
public record PointerDeclarator(
        Span span,
        List<AttributeSpecifier> attributes,
        List<TypeQualifier> qualifiers,
        Declarator inner)
        implements Declarator {

    public PointerDeclarator {
        attributes = List.copyOf(attributes);
        qualifiers = List.copyOf(qualifiers);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(attributes, qualifiers, Children.of(inner));
    }
}
