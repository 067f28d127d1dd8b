/*
 * The member counterpart of a simple declaration: leading attributes, a specifier-qualifier list
 * and member declarators, with both lists copied unmodifiably and children in written order.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// A member declaration of a struct or union.
public record SimpleMemberDeclaration(
        Span span,
        List<AttributeSpecifier> attributes,
        SpecifierQualifierList specifiers,
        List<MemberDeclarator> declarators)
        implements MemberDeclaration {

    public SimpleMemberDeclaration {
        attributes = List.copyOf(attributes);
        declarators = List.copyOf(declarators);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(attributes, Children.of(specifiers), declarators);
    }
}
