/*
 * A declaration with its leading attributes, specifiers and init-declarators; both lists are
 * copied unmodifiably, an empty declarator list is allowed, and children follow source order.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// A declaration: specifiers and zero or more init-declarators.
public record SimpleDeclaration(
        Span span,
        List<AttributeSpecifier> attributes,
        DeclarationSpecifiers specifiers,
        List<InitDeclarator> declarators)
        implements Declaration {

    public SimpleDeclaration {
        attributes = List.copyOf(attributes);
        declarators = List.copyOf(declarators);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(attributes, Children.of(specifiers), declarators);
    }
}
