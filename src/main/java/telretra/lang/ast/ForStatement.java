/*
 * Represents a for loop in which each left-out clause is a null field, with separate fields for a
 * declaration init and an expression init.
 */
package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/// `for ( init ; condition ; step ) body`; the init clause is a declaration or an expression, or neither.
public record ForStatement(
        Span span,
        List<AttributeSpecifier> attributes,
        @Nullable Declaration initDeclaration,
        @Nullable Expression initExpression,
        @Nullable Expression condition,
        @Nullable Expression step,
        Statement body)
        implements IterationStatement {

    public ForStatement {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        // Children follow source order: attributes, then the two init fields, condition, step and
        // body, with the nullable fields passed to Children.of as they are.
        return Children.concat(attributes, Children.of(initDeclaration, initExpression, condition, step, body));
    }
}
