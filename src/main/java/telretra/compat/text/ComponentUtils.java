package telretra.compat.text;

import java.util.Collection;

import net.minecraft.util.text.ITextComponent;

/** Text component helpers. */
public final class ComponentUtils {
    private ComponentUtils() {
    }

    public static final MutableComponent DEFAULT_NO_STYLE_SEPARATOR = Texts.literal(", ");

    /** Wraps a component in square brackets. */
    public static MutableComponent wrapInSquareBrackets(ITextComponent component) {
        return Texts.literal("[").append(component).append("]");
    }

    /** Joins components to a fresh container without mutating the collection. */
    public static MutableComponent formatList(Collection<? extends ITextComponent> items, ITextComponent separator) {
        MutableComponent joined = Texts.empty();
        boolean first = true;
        for (ITextComponent item : items) {
            if (!first) {
                joined.append(separator);
            }
            joined.append(item);
            first = false;
        }
        return joined;
    }

    /** Applies the given style to the component. */
    public static MutableComponent mergeStyles(MutableComponent component, RgbStyle style) {
        return style.applyTo(component);
    }

    /** Concatenates two components into a fresh container. */
    public static MutableComponent composite(ITextComponent first, ITextComponent second) {
        return Texts.empty().append(first).append(second);
    }
}
