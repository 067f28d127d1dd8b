/*
 * Shared text constants plus two builders that concatenate components into a new empty container,
 * leaving the arguments and the input collection as they were.
 */
package telretra.compat.text;

import java.util.Collection;

import net.minecraft.util.text.ITextComponent;

/** Shared text component constants and helpers. */
public final class CommonComponents {
    private CommonComponents() {
    }

    /**
     * Each constant is a single static instance handed to every caller and used directly as the
     * separator in joinLines.
     */
    public static final MutableComponent EMPTY = Texts.literal("");
    public static final MutableComponent NEW_LINE = Texts.literal("\n");
    public static final MutableComponent SPACE = Texts.literal(" ");
    public static final MutableComponent ELLIPSIS = Texts.literal("...");
    public static final MutableComponent NARRATION_SEPARATOR = Texts.literal(". ");

    /** Formats a name/value pair as "name: value". */
    public static MutableComponent optionNameValue(ITextComponent name, ITextComponent value) {
        return Texts.empty().append(name).append(": ").append(value);
    }

    /** Joins lines with newline separators without mutating the input collection. */
    public static MutableComponent joinLines(Collection<? extends ITextComponent> lines) {
        MutableComponent joined = Texts.empty();
        boolean first = true;
        for (ITextComponent line : lines) {
            // The separator goes before every line except the first, so lines a, b and c give a,
            // newline, b, newline, c; an empty collection returns the empty container.
            if (!first) {
                joined.append(NEW_LINE);
            }
            joined.append(line);
            first = false;
        }
        return joined;
    }
}
