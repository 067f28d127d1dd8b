/*
 * Node for a compound literal whose children are its storage-class specifiers, type name and
 * braced initializer, in that order.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// `( storage-class-specifiers type-name ) braced-initializer`.
public record CompoundLiteral(
        Span span,
        List<StorageClassSpecifier> storageClassSpecifiers,
        TypeName typeName,
        BracedInitializer initializer)
        implements Expression {

    public CompoundLiteral {
        // Immutable copy, so the record's list cannot change after construction.
        storageClassSpecifiers = List.copyOf(storageClassSpecifiers);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(storageClassSpecifiers, Children.of(typeName, initializer));
    }
}
