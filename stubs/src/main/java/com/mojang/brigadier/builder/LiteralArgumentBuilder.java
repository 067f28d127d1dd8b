// Stand-in for Brigadier, written from the mod's calls: the builder of a literal word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

/// A node matched by one exact word of the line.
public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {

    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public CommandNode<S> build() {
        return addChildren(new CommandNode<>(literal, null, getCommand()));
    }
}
