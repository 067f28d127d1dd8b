/*
 * Walks the syntax tree in three ways: a descent to the nodes covering a span, a preorder visit,
 * and a lookup of the innermost scope at an offset through the analysis's semantic model, which is
 * built on the descent.
 */
package telretra.lang.edit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import telretra.lang.ast.AstNode;
import telretra.lang.sema.Scope;
import telretra.lang.source.Span;

/** Walks over the syntax tree of an analysis. */
final class Trees {

    private Trees() {
    }

    /**
     * The nodes whose spans cover {@code span}, from {@code root} down to the innermost one; at
     * each level the last child covering the span is followed. Never empty: the root comes first.
     */
    static List<AstNode> pathCovering(AstNode root, Span span) {
        List<AstNode> path = new ArrayList<>();
        AstNode node = root;
        path.add(node);
        while (true) {
            AstNode next = null;
            for (AstNode child : node.children()) {
                Span covered = child.span();
                // Nodes from another source, such as an included file, never match. The test is
                // inclusive at both ends, so an empty span at a boundary can fall in two siblings.
                if (covered.sourceId() == span.sourceId()
                        && covered.start() <= span.start() && span.end() <= covered.end()) {
                    // There is no break, so a later covering child replaces an earlier one: at
                    // offset 5, between children spanning 0 to 5 and 5 to 9, the second is
                    // followed.
                    next = child;
                }
            }
            if (next == null) {
                return path;
            }
            path.add(next);
            node = next;
        }
    }

    /** Visits every node under {@code root}, the root first, each node before its children. */
    static void walk(AstNode root, Consumer<AstNode> visitor) {
        Deque<AstNode> pending = new ArrayDeque<>();
        pending.push(root);
        while (!pending.isEmpty()) {
            AstNode node = pending.pop();
            visitor.accept(node);
            List<? extends AstNode> children = node.children();
            // Children are pushed last first so the first child is popped next, which keeps source
            // order without recursion.
            for (int i = children.size() - 1; i >= 0; i--) {
                pending.push(children.get(i));
            }
        }
    }

    /**
     * The innermost scope at an offset of the analysed file: that of the innermost node around the
     * offset that opens a scope, or the file scope.
     */
    static Scope scopeAt(FileAnalysis analysis, int offset) {
        // An empty span at the offset, in the main file's source, picks the nodes around that
        // point.
        List<AstNode> path = pathCovering(analysis.unit, new Span(analysis.main.id(), offset, offset));
        // Searches from the innermost node outward, so the nearest enclosing scope wins.
        for (int i = path.size() - 1; i >= 0; i--) {
            var scope = analysis.model.scopeOf(path.get(i));
            if (scope.isPresent()) {
                return scope.get();
            }
        }
        return analysis.model.fileScope();
    }
}
