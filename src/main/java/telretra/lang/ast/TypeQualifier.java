/*
 * A leaf qualifier node; because it is a TypeSpecifierQualifier, it may also appear among
 * declaration specifiers.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// A type qualifier keyword.
public record TypeQualifier(
        Span span,
        TypeQualifierKeyword keyword)
        implements TypeSpecifierQualifier {

    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
