// Stand-in for the Minecraft host (1.16.5): a piece of text, written from the mod's calls alone.
package net.minecraft.util.text;

/** A piece of text with its plain string. */
@FunctionalInterface
public interface ITextProperties {
    /** The plain text. */
    String getString();

    /** The parts joined in order. */
    static ITextProperties func_240655_a_(ITextProperties... parts) {
        ITextProperties[] kept = parts.clone();
        return () -> {
            StringBuilder text = new StringBuilder();
            for (ITextProperties part : kept) {
                text.append(part.getString());
            }
            return text.toString();
        };
    }
}
