/*
 * A leaf node for one function specifier; its keyword is an enum field, not a child node.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `inline` or `_Noreturn`.
public record FunctionSpecifier(
        Span span,
        FunctionSpecifierKeyword keyword)
        implements DeclarationSpecifier {

    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
