/*
 * Holds a _Generic's controlling expression and its associations, copied unmodifiably in source
 * order; children list the controlling expression first, then each association.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `_Generic ( controllingExpression , associations )`.
public record GenericSelection(
        Span span,
        Expression controllingExpression,
        List<GenericAssociation> associations)
        implements Expression {

    public GenericSelection {
        associations = List.copyOf(associations);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(Children.of(controllingExpression), associations);
    }
}
