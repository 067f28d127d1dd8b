package telretra.lang.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/// Builds the child lists of the nodes.
final class Children {

    private Children() {
    }

    /// The given nodes in order, leaving out the null ones.
    static List<AstNode> of(@Nullable AstNode... nodes) {
        List<AstNode> children = new ArrayList<>(nodes.length);
        for (AstNode node : nodes) {
            if (node != null) {
                children.add(node);
            }
        }
        return Collections.unmodifiableList(children);
    }

    /// The given lists joined in order.
    @SafeVarargs
    static List<AstNode> concat(List<? extends AstNode>... lists) {
        List<AstNode> children = new ArrayList<>();
        for (List<? extends AstNode> list : lists) {
            children.addAll(list);
        }
        return Collections.unmodifiableList(children);
    }
}
