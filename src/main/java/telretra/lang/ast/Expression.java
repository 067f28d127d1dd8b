package telretra.lang.ast;

/// Marker for [AstNode]s that compute a value.
public interface Expression extends AstNode {
}
