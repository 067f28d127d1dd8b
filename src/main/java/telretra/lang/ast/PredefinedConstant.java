/*
 * A leaf constant for `true`, `false` or `nullptr`, identified by its kind rather than by a
 * spelling.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// One of the predefined constants `true`, `false` and `nullptr`.
public record PredefinedConstant(Span span, PredefinedConstantKind kind) implements Constant {

    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
