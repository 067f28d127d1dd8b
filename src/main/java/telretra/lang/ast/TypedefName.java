/*
 * A leaf type specifier holding the typedef's name as a plain string rather than as an Identifier
 * node.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// An identifier naming a typedef, used as a type specifier.
public record TypedefName(Span span, String name) implements TypeSpecifier {

    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
