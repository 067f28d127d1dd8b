// Stand-in for Brigadier, written from the mod's calls: the shared part of the command builders.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/// Builds one node of a command tree: what may follow it ({@link #then}) and what runs when the
/// line ends on it ({@link #executes}). Both return this builder for chaining.
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {

    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private @Nullable Command<S> command;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    protected @Nullable Command<S> getCommand() {
        return command;
    }

    /// The node with its children built and added.
    public abstract CommandNode<S> build();

    protected CommandNode<S> addChildren(CommandNode<S> node) {
        for (var child : children) {
            node.addChild(child.build());
        }
        return node;
    }
}
