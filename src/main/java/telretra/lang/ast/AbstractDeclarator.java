package telretra.lang.ast;

/// An abstract declarator: the declarator part of a type name, without an identifier.
public sealed interface AbstractDeclarator extends AstNode
        permits ArrayAbstractDeclarator, FunctionAbstractDeclarator, ParenthesizedAbstractDeclarator,
        PointerAbstractDeclarator {
}
