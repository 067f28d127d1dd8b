// Stand-in for the Minecraft host (1.16.5): an immutable text style, written from the mod's calls alone.
package net.minecraft.util.text;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;

import org.jspecify.annotations.Nullable;

/** Colour, formats, click and hover events and font; unset values are null. Every change returns a new style. */
public final class Style {
    /** The style with nothing set. */
    public static final Style field_240709_b_ = new Style(null, null, null, null, null, null, null, null, null);

    /**
     * Unlike the game's Style, there is no insertion text, and equals and hashCode are not
     * overridden, so two styles holding the same values are not equal.
     */
    private final @Nullable Color color;
    private final @Nullable Boolean bold;
    private final @Nullable Boolean italic;
    private final @Nullable Boolean underlined;
    private final @Nullable Boolean strikethrough;
    private final @Nullable Boolean obfuscated;
    private final @Nullable ClickEvent clickEvent;
    private final @Nullable HoverEvent hoverEvent;
    private final @Nullable ResourceLocation font;

    private Style(@Nullable Color color, @Nullable Boolean bold, @Nullable Boolean italic, @Nullable Boolean underlined,
            @Nullable Boolean strikethrough, @Nullable Boolean obfuscated, @Nullable ClickEvent clickEvent,
            @Nullable HoverEvent hoverEvent, @Nullable ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    public @Nullable Color color() { return color; }
    public boolean bold() { return Boolean.TRUE.equals(bold); }
    public boolean italic() { return Boolean.TRUE.equals(italic); }
    public boolean underlined() { return Boolean.TRUE.equals(underlined); }
    public boolean strikethrough() { return Boolean.TRUE.equals(strikethrough); }
    public boolean obfuscated() { return Boolean.TRUE.equals(obfuscated); }
    public @Nullable ClickEvent clickEvent() { return clickEvent; }
    public @Nullable HoverEvent hoverEvent() { return hoverEvent; }
    public @Nullable ResourceLocation font() { return font; }

    /** With the colour. */
    public Style func_240718_a_(@Nullable Color color) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    /** With bold set. */
    public Style func_240713_a_(@Nullable Boolean bold) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    /** With italic set. */
    public Style func_240722_b_(@Nullable Boolean italic) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    /** With underline set. */
    public Style func_244282_c(@Nullable Boolean underlined) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    /** With the click event. */
    public Style func_240715_a_(@Nullable ClickEvent clickEvent) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    /** With the font. */
    public Style func_240719_a_(@Nullable ResourceLocation font) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    /** With a colour or a format applied; RESET gives the empty style. */
    public Style func_240712_a_(TextFormatting format) {
        return switch (format) {
            case BOLD -> func_240713_a_(true);
            case ITALIC -> func_240722_b_(true);
            case UNDERLINE -> func_244282_c(true);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated, clickEvent, hoverEvent, font);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true, clickEvent, hoverEvent, font);
            case RESET -> field_240709_b_;
            default -> func_240718_a_(Color.func_240743_a_(format.rgb()));
        };
    }

    /** This style's set values, with the unset ones taken from {@code parent}. */
    public Style inheriting(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough, obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent,
                font != null ? font : parent.font);
    }
}
