package telretra.lang.ast;

/// One of the `declaration-specifiers`.
public sealed interface DeclarationSpecifier extends AstNode
        permits FunctionSpecifier, StorageClassSpecifier, TypeSpecifierQualifier {
}
