// Stand-in for the Minecraft host (1.16.5): a text colour.
package net.minecraft.util.text;

/** An RGB text colour. */
public final class Color {
    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb & 0xFFFFFF;
    }

    /** The colour with the given RGB value. */
    public static Color func_240743_a_(int rgb) {
        return new Color(rgb);
    }

    /** The RGB value. */
    public int rgb() {
        return rgb;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Color c && c.rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }

    @Override
    public String toString() {
        return String.format("#%06X", rgb);
    }
}
