// Stand-in for Brigadier, written from the mod's calls: one node of the registered command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/// A literal word (when it has no argument type) or a named argument, with the nodes that may
/// follow it and the command run when the line ends on it. The root is a literal with an empty name.
public final class CommandNode<S> {

    private final String name;
    private final @Nullable ArgumentType<?> type;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private @Nullable Command<S> command;

    public CommandNode(String name, @Nullable ArgumentType<?> type, @Nullable Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    /// Null for a literal.
    public @Nullable ArgumentType<?> getType() {
        return type;
    }

    public @Nullable Command<S> getCommand() {
        return command;
    }

    /// In the order they were added.
    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /// A child with the name of an existing one is merged into it: its children are added there
    /// and its command, if any, replaces the old one.
    public void addChild(CommandNode<S> node) {
        var existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (var child : node.getChildren()) {
            existing.addChild(child);
        }
    }
}
