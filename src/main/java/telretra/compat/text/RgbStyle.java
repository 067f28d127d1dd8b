/*
 * Immutable builder for text formatting. Every with method copies all nine fields into a new
 * instance and changes one or two of them, so instances can be shared freely. Unset attributes are
 * held as null, or as -1 for the RGB value, and applyTo writes only the set ones onto a
 * component's style, wrapping the component when an RGB color is present.
 */
package telretra.compat.text;

import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;

import telretra.compat.canvas.RgbText;

/** Immutable style value that can optionally carry a 24-bit RGB color. */
public final class RgbStyle {
    /**
     * Holds no attributes at all; applying it changes nothing and returns the component unwrapped.
     */
    public static final RgbStyle EMPTY = new RgbStyle(-1, null, null, null, null, null, null, null, null);

    /**
     * A negative value means no RGB color is set; any value stored by withColor(int) lies in 0 to
     * 0xFFFFFF.
     */
    private final int rgb;
    private final TextFormatting color;
    /**
     * These flags are tri-state: null leaves the component's existing setting alone, while true or
     * false overwrites it.
     */
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent click;
    private final HoverEvent hover;

    private RgbStyle(int rgb, TextFormatting color, Boolean bold, Boolean italic, Boolean underlined,
            Boolean strikethrough, Boolean obfuscated, ClickEvent click, HoverEvent hover) {
        this.rgb = rgb;
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.click = click;
        this.hover = hover;
    }

    /**
     * Masking keeps only the low 24 bits, so 0x12345678 becomes 0x345678, and the named color is
     * cleared. An RGB color and a named color are therefore never set together by these builders.
     */
    public RgbStyle withColor(int rgb) {
        return new RgbStyle(rgb & 0xFFFFFF, null, bold, italic, underlined, strikethrough, obfuscated, click, hover);
    }

    public RgbStyle withColor(TextFormatting format) {
        if (format == null) {
            return this;
        }
        // When this check is true the named color is stored and any RGB value is dropped, which is
        // the reverse of withColor(int).
        if (format.func_96302_c()) {
            return new RgbStyle(-1, format, bold, italic, underlined, strikethrough, obfuscated, click, hover);
        }
        // Other formatting values are mapped onto the matching flag, and anything unlisted returns
        // this instance unchanged.
        switch (format) {
            case BOLD:
                return withBold(true);
            case ITALIC:
                return withItalic(true);
            case UNDERLINE:
                return withUnderlined(true);
            case STRIKETHROUGH:
                return withStrikethrough(true);
            case OBFUSCATED:
                return withObfuscated(true);
            default:
                return this;
        }
    }

    public RgbStyle withBold(Boolean value) {
        return new RgbStyle(rgb, color, value, italic, underlined, strikethrough, obfuscated, click, hover);
    }

    public RgbStyle withItalic(Boolean value) {
        return new RgbStyle(rgb, color, bold, value, underlined, strikethrough, obfuscated, click, hover);
    }

    public RgbStyle withUnderlined(Boolean value) {
        return new RgbStyle(rgb, color, bold, italic, value, strikethrough, obfuscated, click, hover);
    }

    public RgbStyle withStrikethrough(Boolean value) {
        return new RgbStyle(rgb, color, bold, italic, underlined, value, obfuscated, click, hover);
    }

    public RgbStyle withObfuscated(Boolean value) {
        return new RgbStyle(rgb, color, bold, italic, underlined, strikethrough, value, click, hover);
    }

    public RgbStyle withClickEvent(ClickEvent event) {
        return new RgbStyle(rgb, color, bold, italic, underlined, strikethrough, obfuscated, event, hover);
    }

    public RgbStyle withHoverEvent(HoverEvent event) {
        return new RgbStyle(rgb, color, bold, italic, underlined, strikethrough, obfuscated, click, event);
    }

    /**
     * Writes the set attributes into the component's own style and, when an RGB
     * color is set, wraps the component in an RGB text.
     */
    public MutableComponent applyTo(MutableComponent component) {
        // The attributes are written into the style object returned by the component itself; there
        // is no copy, so the component passed in is changed even when a wrapper is returned.
        Style style = component.func_150256_b();
        if (color != null) {
            style.func_150238_a(color);
        }
        if (bold != null) {
            style.func_150227_a(bold);
        }
        if (italic != null) {
            style.func_150217_b(italic);
        }
        if (underlined != null) {
            style.func_150228_d(underlined);
        }
        if (strikethrough != null) {
            style.func_150225_c(strikethrough);
        }
        if (obfuscated != null) {
            style.func_150237_e(obfuscated);
        }
        if (click != null) {
            style.func_150241_a(click);
        }
        if (hover != null) {
            style.func_150209_a(hover);
        }
        // With no RGB value the same component comes back. Otherwise the result is a new RgbText
        // holding empty text and the color, with the styled component appended as its child.
        return rgb < 0 ? component : new RgbText("", rgb).append(component);
    }
}
