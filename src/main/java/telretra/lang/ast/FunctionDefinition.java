/*
 * Joins a function definition's leading attributes, specifiers, declarator and compound body; only
 * the attribute list is copied, and the other parts are held as given.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// A function definition: specifiers, a declarator and the body.
public record FunctionDefinition(
        Span span,
        List<AttributeSpecifier> attributes,
        DeclarationSpecifiers specifiers,
        Declarator declarator,
        CompoundStatement body)
        implements ExternalDeclaration {

    public FunctionDefinition {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        // Children keep source order: attributes, specifiers, declarator, body.
        return Children.concat(attributes, Children.of(specifiers, declarator, body));
    }
}
