/*
 * A return with its leading attributes and an optional value; a null value stands for a bare
 * `return;`, and children list the attributes before the value.
 */
package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/// `return value? ;`.
public record ReturnStatement(
        Span span,
        List<AttributeSpecifier> attributes,
        @Nullable Expression value)
        implements JumpStatement {

    public ReturnStatement {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(attributes, Children.of(value));
    }
}
