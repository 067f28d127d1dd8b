/*
 * Models a function suffix in an abstract declarator, where the inner declarator may be null as
 * well as the parameter list, and a null parameter list stands for `()`.
 */
package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/// `inner? ( parameters )`; `parameters` is null for `()`.
public record FunctionAbstractDeclarator(
        Span span,
        @Nullable AbstractDeclarator inner,
        @Nullable ParameterTypeList parameters,
        List<AttributeSpecifier> attributes)
        implements AbstractDeclarator {

    public FunctionAbstractDeclarator {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        // Children come in written order: inner, then parameters, then the attributes that follow
        // the closing parenthesis.
        return Children.concat(Children.of(inner, parameters), attributes);
    }
}
