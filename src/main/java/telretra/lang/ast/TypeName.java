/*
 * A type name such as `int *`: a specifier-qualifier list plus an optional abstract declarator,
 * here the `*`, with children in that order.
 */
package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/// A `type-name`: a specifier-qualifier list and an optional abstract declarator.
public record TypeName(
        Span span,
        SpecifierQualifierList specifiers,
        @Nullable AbstractDeclarator abstractDeclarator)
        implements AstNode {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(specifiers, abstractDeclarator);
    }
}
