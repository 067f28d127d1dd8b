// Stand-in for the Minecraft host (1.16.5): text component helpers, written from the mod's calls alone.
package net.minecraft.util.text;

import java.util.Collection;
import java.util.function.Function;

/** Helpers over text components. */
public final class TextComponentUtils {
    private TextComponentUtils() {
    }

    /** {@code [component]}. */
    public static IFormattableTextComponent func_240647_a_(ITextComponent component) {
        // This stub puts literal brackets around the component; the game uses the
        // chat.square_brackets translation instead.
        return new StringTextComponent("[").func_230529_a_(component).func_240702_b_("]");
    }

    /** The component with its style filled in from {@code style}. */
    public static ITextComponent func_240648_a_(IFormattableTextComponent component, Style style) {
        return component.func_240703_c_(style);
    }

    /** The elements turned into components and joined with {@code ", "}. */
    public static <T> IFormattableTextComponent func_240649_b_(Collection<? extends T> elements, Function<T, ITextComponent> toText) {
        IFormattableTextComponent joined = new StringTextComponent("");
        boolean first = true;
        for (T element : elements) {
            if (!first) {
                joined.func_240702_b_(", ");
            }
            joined.func_230529_a_(toText.apply(element));
            first = false;
        }
        return joined;
    }
}
