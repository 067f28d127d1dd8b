// Stand-in for the game's client (Minecraft 1.16.5): the font's line splitter.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.text.ITextProperties;
import net.minecraft.util.text.Style;

/** Splits text into lines that fit a width: at line breaks, then between words, and inside a word too long for a line. */
public class CharacterManager {
    private final FontRenderer font;

    CharacterManager(FontRenderer font) {
        this.font = font;
    }

    /** {@code text} split into lines no wider than {@code width} ({@code style} applies to all of it; it is dropped). */
    public List<ITextProperties> func_238362_b_(ITextProperties text, int width, Style style) {
        List<ITextProperties> lines = new ArrayList<>();
        for (String line : wrap(text.getString(), width)) {
            // Each line is a bare string, so the styles of the input's parts are lost, unlike the
            // game's splitter, which keeps each part's style.
            lines.add(() -> line);
        }
        return lines;
    }

    /** The lines of {@code text} wrapped at {@code width}. */
    List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (font.func_78256_a(rest) > width) {
                String fits = font.func_238412_a_(rest, width);
                if (fits.isEmpty()) {
                    // Not even one character fits: it takes a line of its own.
                    fits = rest.substring(0, rest.offsetByCodePoints(0, 1));
                }
                int space = rest.length() > fits.length() && rest.charAt(fits.length()) == ' ' ? fits.length() : fits.lastIndexOf(' ');
                if (space > 0) {
                    lines.add(rest.substring(0, space));
                    rest = rest.substring(space + 1);
                } else {
                    lines.add(fits);
                    rest = rest.substring(fits.length());
                }
            }
            lines.add(rest);
        }
        return lines;
    }
}
