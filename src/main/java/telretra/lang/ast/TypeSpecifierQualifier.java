package telretra.lang.ast;

/// A type specifier, type qualifier or alignment specifier.
public sealed interface TypeSpecifierQualifier extends DeclarationSpecifier
        permits AlignmentSpecifier, TypeQualifier, TypeSpecifier {
}
