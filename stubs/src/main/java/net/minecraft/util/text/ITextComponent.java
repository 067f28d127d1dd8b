// Stand-in for the Minecraft host (1.16.5): a text component, written from the mod's calls alone.
package net.minecraft.util.text;

import java.util.List;

import net.minecraft.util.IReorderingProcessor;

/** A text component: its own contents, a style and the components appended to it. */
public interface ITextComponent extends ITextProperties {
    /** The style. */
    Style func_150256_b();

    /** The component's own text, without its siblings. */
    String func_150261_e();

    /** The appended components. */
    List<ITextComponent> func_150253_a();

    /** A deep copy that can be styled and appended to without changing this one. */
    IFormattableTextComponent func_230532_e_();

    /** The own text followed by every sibling's text. */
    @Override
    default String getString() {
        StringBuilder text = new StringBuilder(func_150261_e());
        for (ITextComponent sibling : func_150253_a()) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    /** The text laid out for drawing. */
    default IReorderingProcessor func_241878_f() {
        String text = getString();
        return () -> text;
    }
}
