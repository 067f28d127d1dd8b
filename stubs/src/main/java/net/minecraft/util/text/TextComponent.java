// Stand-in for the Minecraft host (1.16.5): the common base of the text components.
package net.minecraft.util.text;

import java.util.ArrayList;
import java.util.List;

/** Holds the style and siblings of a component; subclasses give its own text. */
public abstract class TextComponent implements IFormattableTextComponent {
    /**
     * Unlike the game's component, equals and hashCode are not overridden, so components that look
     * the same compare unequal.
     */
    protected final List<ITextComponent> siblings = new ArrayList<>();
    private Style style = Style.field_240709_b_;

    /** A copy of this component without its siblings and with the default style. */
    public abstract TextComponent copyRaw();

    @Override
    public Style func_150256_b() {
        return style;
    }

    @Override
    public List<ITextComponent> func_150253_a() {
        return siblings;
    }

    @Override
    public IFormattableTextComponent func_230530_a_(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public IFormattableTextComponent func_230529_a_(ITextComponent sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public IFormattableTextComponent func_230532_e_() {
        TextComponent copy = copyRaw();
        copy.style = style;
        for (ITextComponent sibling : siblings) {
            copy.siblings.add(sibling.func_230532_e_());
        }
        return copy;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getString() + "]";
    }
}
