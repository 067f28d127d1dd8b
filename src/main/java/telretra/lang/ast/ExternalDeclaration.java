package telretra.lang.ast;

/// Marker for [AstNode]s that are declared at file scope,
/// outside of any function.
public interface ExternalDeclaration extends AstNode {
}
