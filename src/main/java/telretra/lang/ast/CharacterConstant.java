package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// A character constant, kept as its source spelling (prefix and quotes included).
public record CharacterConstant(Span span, String spelling) implements Constant {

    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
