package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/// `element? [ static? qualifiers size ]`; `unspecifiedVariableLength` marks `[*]`.
public record ArrayAbstractDeclarator(
        Span span,
        @Nullable AbstractDeclarator element,
        List<TypeQualifier> qualifiers,
        boolean staticSize,
        @Nullable Expression size,
        boolean unspecifiedVariableLength,
        List<AttributeSpecifier> attributes)
        implements AbstractDeclarator {

    public ArrayAbstractDeclarator {
        qualifiers = List.copyOf(qualifiers);
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(Children.of(element), qualifiers, Children.of(size), attributes);
    }
}
