/*
 * A leaf node pairing an identifier's name with its span; it has no children.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// An identifier as written, with its span.
public record Identifier(Span span, String name) implements AstNode {

    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
