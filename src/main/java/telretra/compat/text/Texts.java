package telretra.compat.text;

import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.KeybindTextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TranslationTextComponent;

/** Factories for text components. */
public final class Texts
{

    private Texts() {}

    public static IFormattableTextComponent literal(String text)
    {
        return new StringTextComponent(text);
    }

    /** A translation key with its arguments. */
    public static IFormattableTextComponent translatable(String key, Object... args)
    {
        // The arguments travel as one array. translatable("k") gets an empty one.
        return new TranslationTextComponent(key, args);
    }

    /** An empty literal. */
    public static IFormattableTextComponent empty()
    {
        // Each call builds a new component, so styling one never affects another.
        return literal("");
    }

    /** A bound key, rendered as the player's own mapping. */
    public static IFormattableTextComponent keybind(String key)
    {
        return new KeybindTextComponent(key);
    }
}
