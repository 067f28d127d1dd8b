// Stand-in for Brigadier, written from the mod's calls: a command line parsed against the tree.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;

import org.jspecify.annotations.Nullable;

/// How far a line matched the command tree: the nodes matched in order with where each stood in the
/// line and the value it read, the position where matching stopped, and the errors of the nodes
/// that failed there, in the order they were tried.
public final class ParseResults<S> {

    /// A matched node: the text from start to end of the line, and its value if it is an argument.
    record Matched<S>(CommandNode<S> node, int start, int end, @Nullable Object value) {
    }

    private final S source;
    private final String input;
    private final List<Matched<S>> path;
    private final int cursor;
    /**
     * A list in the order the children were tried, where real Brigadier keys these errors by the
     * node that raised them.
     */
    private final List<CommandSyntaxException> exceptions;

    ParseResults(S source, String input, List<Matched<S>> path, int cursor,
                 List<CommandSyntaxException> exceptions) {
        this.source = source;
        this.input = input;
        this.path = List.copyOf(path);
        this.cursor = cursor;
        this.exceptions = List.copyOf(exceptions);
    }

    S source() {
        return source;
    }

    String input() {
        return input;
    }

    List<Matched<S>> path() {
        return path;
    }

    int cursor() {
        return cursor;
    }

    /// Whether matching reached the end of the line.
    boolean consumed() {
        return cursor >= input.length();
    }

    List<CommandSyntaxException> exceptions() {
        return exceptions;
    }
}
