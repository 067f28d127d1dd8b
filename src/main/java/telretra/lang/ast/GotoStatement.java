/*
 * A goto with its leading attributes and its target label, held as an Identifier node so that the
 * label appears among the children after the attributes.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `goto label ;`.
public record GotoStatement(
        Span span,
        List<AttributeSpecifier> attributes,
        Identifier label)
        implements JumpStatement {

    public GotoStatement {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(attributes, Children.of(label));
    }
}
