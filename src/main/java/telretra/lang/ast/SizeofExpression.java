/*
 * Covers only the expression form of `sizeof`, and its operand is the single child.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `sizeof` applied to an expression.
public record SizeofExpression(Span span, Expression operand) implements Expression {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(operand);
    }
}
