/*
 * `unqualified` marks `typeof_unqual`, and the operand sits in whichever nullable field matches
 * its form; children list the expression field before the type name field.
 */
package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/// `typeof` or `typeof_unqual` of an expression or a type name; exactly one of the two is set.
public record TypeofSpecifier(
        Span span,
        boolean unqualified,
        @Nullable Expression expression,
        @Nullable TypeName typeName)
        implements TypeSpecifier {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(expression, typeName);
    }
}
