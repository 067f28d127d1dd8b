// Stand-in for the Minecraft host (1.16.5): what hovering over a piece of chat shows.
package net.minecraft.util.text.event;

import net.minecraft.util.text.ITextComponent;

/** Text shown on hover. */
public class HoverEvent {
    /**
     * Only text here; the game's hover event can also show items and entities.
     */
    private final ITextComponent text;

    public HoverEvent(ITextComponent text) {
        this.text = text;
    }

    /** The text shown. */
    public ITextComponent text() {
        return text;
    }
}
