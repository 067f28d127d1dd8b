/*
 * The `.member` step of a designation; its only child is the member identifier.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `. member`.
public record MemberDesignator(Span span, Identifier member) implements Designator {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(member);
    }
}
