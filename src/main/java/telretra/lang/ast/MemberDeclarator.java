/*
 * A struct or union member declarator in which either part may be null, so `x`, `: 3` and `x : 3`
 * all fit.
 */
package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/// A member declarator: a declarator, a bit-field width, or both.
public record MemberDeclarator(
        Span span,
        @Nullable Declarator declarator,
        @Nullable Expression bitFieldWidth)
        implements AstNode {

    /// Whether this declares a bit-field, that is, has a width.
    public boolean isBitField() {
        // Only the width decides, so an unnamed `: 3` is a bit-field and a plain `x` is not.
        return bitFieldWidth != null;
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.of(declarator, bitFieldWidth);
    }
}
