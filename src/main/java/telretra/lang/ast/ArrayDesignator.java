package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `[ index ]`.
public record ArrayDesignator(Span span, Expression index) implements Designator {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(index);
    }
}
