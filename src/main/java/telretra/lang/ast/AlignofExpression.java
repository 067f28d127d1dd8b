package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `alignof ( type-name )`, also spelled `_Alignof`.
public record AlignofExpression(Span span, TypeName typeName) implements Expression {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(typeName);
    }
}
