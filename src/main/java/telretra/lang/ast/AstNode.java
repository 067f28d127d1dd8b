package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/// A node of the C syntax tree. Every node knows the source span it covers and lists its child
/// nodes in source order; absent optional parts are left out of [#children()].
public sealed interface AstNode
        permits AbstractDeclarator, Attribute, AttributeArgumentClause, AttributeSpecifier, BlockItem,
        DeclarationSpecifier, DeclarationSpecifiers, Declarator, Designation, Designator, EnumTypeSpecifier,
        Enumerator, Expression, ExternalDeclaration, GenericAssociation, Identifier, InitDeclarator,
        Initializer, InitializerListEntry, MemberDeclaration, MemberDeclarator, ParameterDeclaration,
        ParameterTypeList, SpecifierQualifierList, Statement, TranslationUnit, TypeName {

    /// The source span this node covers.
    Span span();

    /// The child nodes in source order.
    List<? extends AstNode> children();
}
