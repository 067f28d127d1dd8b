package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/// `element [ static? qualifiers size ]`; `unspecifiedVariableLength` marks `[*]`.
public record ArrayDeclarator(
        Span span,
        Declarator element,
        List<TypeQualifier> qualifiers,
        boolean staticSize,
        @Nullable Expression size,
        boolean unspecifiedVariableLength,
        List<AttributeSpecifier> attributes)
        implements Declarator {

    public ArrayDeclarator {
        qualifiers = List.copyOf(qualifiers);
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(Children.of(element), qualifiers, Children.of(size), attributes);
    }
}
