// Stand-in for Brigadier, written from the mod's calls: a fixed message text.
package com.mojang.brigadier;

/// A message that is a fixed text.
public record LiteralMessage(String text) implements Message {

    @Override
    public String getString() {
        return text;
    }
}
