/*
 * The parameter list of a function declarator; `variadic` is a flag rather than a node, so a
 * trailing `...` adds no child and only the parameters are children.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// The parameters of a function declarator, and whether `...` ends them.
public record ParameterTypeList(
        Span span,
        List<ParameterDeclaration> parameters,
        boolean variadic)
        implements AstNode {

    public ParameterTypeList {
        parameters = List.copyOf(parameters);
    }

    @Override
    public List<? extends AstNode> children() {
        return parameters;
    }
}
