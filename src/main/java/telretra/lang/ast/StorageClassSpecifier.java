/*
 * A leaf declaration specifier holding one StorageClass value, which is an enum field rather than
 * a child.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// A storage-class specifier keyword.
public record StorageClassSpecifier(
        Span span,
        StorageClass storageClass)
        implements DeclarationSpecifier {

    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
