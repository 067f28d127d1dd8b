package telretra.lang.sema;

import telretra.lang.ast.AstNode;

/// A node waiting on the dump's explicit stack together with its print depth; the dump walks
/// [AstNode#children] with a heap stack instead of recursion.
record PendingNode(AstNode node, int depth) {
}
