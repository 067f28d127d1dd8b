/*
 * One parameter of a function declarator; both declarator fields are nullable, which covers a
 * named parameter, a type-only one such as `int *`, and a bare `int`.
 */
package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/// One parameter: specifiers and a declarator, an abstract declarator, or neither.
public record ParameterDeclaration(
        Span span,
        List<AttributeSpecifier> attributes,
        DeclarationSpecifiers specifiers,
        @Nullable Declarator declarator,
        @Nullable AbstractDeclarator abstractDeclarator)
        implements AstNode {

    public ParameterDeclaration {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        // Children keep written order: attributes, specifiers, then the declarator field and the
        // abstract declarator field.
        return Children.concat(attributes, Children.of(specifiers, declarator, abstractDeclarator));
    }
}
