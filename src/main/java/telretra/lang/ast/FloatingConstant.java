/*
 * Stores a floating constant only as its spelling, with no parsed value and no children.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// A floating constant, kept as its source spelling.
public record FloatingConstant(Span span, String spelling) implements Constant {

    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
