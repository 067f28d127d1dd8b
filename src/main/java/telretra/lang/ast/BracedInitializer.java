/*
 * Node for a braced initializer whose children are its entries, in order.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `{ initializer-list }`, possibly empty.
public record BracedInitializer(
        Span span,
        List<InitializerListEntry> entries)
        implements Initializer {

    public BracedInitializer {
        // List.copyOf makes the list immutable, so children() can hand it out directly.
        entries = List.copyOf(entries);
    }

    @Override
    public List<? extends AstNode> children() {
        return entries;
    }
}
