// Stand-in for Brigadier, written from the mod's calls: the completions of a partial line.
package com.mojang.brigadier.suggestion;

import java.util.List;

/// The completions of the word being typed, in the order of the command tree.
public record Suggestions(List<Suggestion> list) {

    public List<Suggestion> getList() {
        return list;
    }
}
