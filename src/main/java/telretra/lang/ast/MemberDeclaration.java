package telretra.lang.ast;

/**
 * Groups member declarations as AST nodes; it adds no members.
 */
public interface MemberDeclaration extends AstNode {}
