/*
 * One `type : expression` or `default : expression` entry of a _Generic; a null type name marks
 * the default, and children list the type name, then the result.
 */
package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/// One association of a generic selection; a `default` association has no type name.
public record GenericAssociation(
        Span span,
        @Nullable TypeName typeName,
        Expression result)
        implements AstNode {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(typeName, result);
    }
}
