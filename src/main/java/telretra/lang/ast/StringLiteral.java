/*
 * Keeps each adjacent piece's spelling unjoined, so "a" "b" has two pieces; the copy rejects null
 * pieces, and the node has no children.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// A string literal: the spellings of the adjacent string-literal tokens that concatenate into it, in order.
public record StringLiteral(Span span, List<String> pieces) implements Expression {

    public StringLiteral {
        pieces = List.copyOf(pieces);
    }

    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
