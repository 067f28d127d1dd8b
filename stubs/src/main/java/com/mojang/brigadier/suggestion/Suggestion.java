// Stand-in for Brigadier, written from the mod's calls: one completion of the word being typed.
package com.mojang.brigadier.suggestion;

/// A text that may replace the word being typed.
public record Suggestion(String text) {

    /**
     * There is no range or tooltip, unlike Brigadier's Suggestion.
     */
    public String getText() {
        return text;
    }
}
