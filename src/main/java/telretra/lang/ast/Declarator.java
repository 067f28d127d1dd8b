package telretra.lang.ast;

/// A declarator that names what it declares.
public sealed interface Declarator extends AstNode
        permits ArrayDeclarator, FunctionDeclarator, IdentifierDeclarator, ParenthesizedDeclarator,
        PointerDeclarator {
}
