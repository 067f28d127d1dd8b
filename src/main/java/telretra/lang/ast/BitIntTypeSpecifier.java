/*
 * Node for a `_BitInt` specifier whose only child is its width expression, dropped when null.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `_BitInt ( width )`.
public record BitIntTypeSpecifier(Span span, Expression width) implements TypeSpecifier {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(width);
    }
}
