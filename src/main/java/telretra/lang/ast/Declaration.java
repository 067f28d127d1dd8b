package telretra.lang.ast;

/// A declaration, at file scope or as a block item.
public sealed interface Declaration extends ExternalDeclaration, BlockItem
        permits AttributeDeclaration, SimpleDeclaration, StaticAssertDeclaration {
}
