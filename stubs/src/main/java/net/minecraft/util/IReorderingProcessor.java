// Stand-in for the Minecraft host (1.16.5): text laid out for drawing, written from the mod's calls alone.
package net.minecraft.util;

/** Text in the order it is drawn; here it keeps the plain string it shows. */
@FunctionalInterface
public interface IReorderingProcessor {
    /** The characters shown, in order. */
    String getString();

    /** {@code first} followed by {@code second}. */
    static IReorderingProcessor func_242234_a(IReorderingProcessor first, IReorderingProcessor second) {
        // Joins plain strings; the game's joins character visitors that carry styles.
        return () -> first.getString() + second.getString();
    }
}
