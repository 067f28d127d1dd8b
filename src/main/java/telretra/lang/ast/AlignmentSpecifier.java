package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/// `alignas ( type-name )` or `alignas ( constant-expression )`; exactly one of the two is set.
public record AlignmentSpecifier(
        Span span,
        @Nullable TypeName typeName,
        @Nullable Expression expression)
        implements TypeSpecifierQualifier {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(typeName, expression);
    }
}
