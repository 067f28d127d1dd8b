package telretra.lang.ast;

/// Marker for [AstNode]s that are declared at file scope,
/// outside of any function.
public sealed interface ExternalDeclaration extends AstNode permits Declaration, FunctionDefinition {
}
