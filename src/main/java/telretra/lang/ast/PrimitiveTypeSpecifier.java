/*
 * A leaf type specifier for a single primitive keyword, so `unsigned int` takes two of these in a
 * specifier list.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// One keyword of a primitive type, such as `unsigned` or `int`.
public record PrimitiveTypeSpecifier(
        Span span,
        PrimitiveTypeKeyword keyword)
        implements TypeSpecifier {

    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
