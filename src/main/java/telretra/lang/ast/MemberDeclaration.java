/*
 * Member declarations, each either a simple member declaration or a static assert.
 */
package telretra.lang.ast;

public sealed interface MemberDeclaration extends AstNode permits SimpleMemberDeclaration, StaticAssertDeclaration {}
