// Stand-in for the Minecraft host (1.16.5): the text colours and formats.
package net.minecraft.util.text;

import org.jspecify.annotations.Nullable;

/** The sixteen colours (with their RGB values) and the formats. */
public enum TextFormatting {
    BLACK(0x000000), DARK_BLUE(0x0000AA), DARK_GREEN(0x00AA00), DARK_AQUA(0x00AAAA), DARK_RED(0xAA0000),
    DARK_PURPLE(0xAA00AA), GOLD(0xFFAA00), GRAY(0xAAAAAA), DARK_GRAY(0x555555), BLUE(0x5555FF), GREEN(0x55FF55),
    AQUA(0x55FFFF), RED(0xFF5555), LIGHT_PURPLE(0xFF55FF), YELLOW(0xFFFF55), WHITE(0xFFFFFF),
    OBFUSCATED(-1), BOLD(-1), STRIKETHROUGH(-1), UNDERLINE(-1), ITALIC(-1), RESET(-1);

    private final int rgb;

    TextFormatting(int rgb) {
        this.rgb = rgb;
    }

    /** Whether this is a colour. */
    public boolean func_96302_c() {
        return rgb >= 0;
    }

    /** The RGB value of a colour, or null for a format. */
    public @Nullable Integer rgb() {
        return rgb >= 0 ? rgb : null;
    }

    /** The colour with the given index (0 black to 15 white), or null. */
    public static @Nullable TextFormatting func_175744_a(int index) {
        // Only -1 gives RESET here; the game's lookup gives RESET for every negative index.
        return index >= 0 && index < 16 ? values()[index] : index == -1 ? RESET : null;
    }
}
