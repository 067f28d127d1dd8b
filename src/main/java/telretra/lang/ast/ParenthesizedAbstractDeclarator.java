/*
 * Keeps the parentheses that group an abstract declarator, such as `(*)` in `int (*)[3]`, with the
 * grouped part as its only child.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `( inner )` in an abstract declarator.
public record ParenthesizedAbstractDeclarator(
        Span span,
        AbstractDeclarator inner)
        implements AbstractDeclarator {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(inner);
    }
}
