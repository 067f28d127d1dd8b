/*
 * Node for a block statement whose children are its leading attributes followed by its block items
 * in order.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `{ block-items }`.
public record CompoundStatement(
        Span span,
        List<AttributeSpecifier> attributes,
        List<BlockItem> items)
        implements PrimaryBlock {

    public CompoundStatement {
        attributes = List.copyOf(attributes);
        // Immutable copy; an empty list is an empty block.
        items = List.copyOf(items);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(attributes, items);
    }
}
