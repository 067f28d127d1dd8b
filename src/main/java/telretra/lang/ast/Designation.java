/*
 * Keeps the designators in the order given, as an unmodifiable copy that is also returned as the
 * node's child list.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// The designators before `=` in an initializer-list entry.
public record Designation(Span span, List<Designator> designators) implements AstNode {

    public Designation {
        designators = List.copyOf(designators);
    }

    @Override
    public List<? extends AstNode> children() {
        return designators;
    }
}
