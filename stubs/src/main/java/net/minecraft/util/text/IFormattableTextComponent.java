// Stand-in for the Minecraft host (1.16.5): a component that can be styled and appended to.
package net.minecraft.util.text;

import java.util.function.UnaryOperator;

/** A text component that can be styled and appended to; every method returns this component. */
public interface IFormattableTextComponent extends ITextComponent {
    /** Replaces the style. */
    IFormattableTextComponent func_230530_a_(Style style);

    /** Appends {@code sibling}. */
    IFormattableTextComponent func_230529_a_(ITextComponent sibling);

    /** Appends a literal. */
    default IFormattableTextComponent func_240702_b_(String text) {
        return func_230529_a_(new StringTextComponent(text));
    }

    /** Changes the style through {@code change}. */
    default IFormattableTextComponent func_240700_a_(UnaryOperator<Style> change) {
        return func_230530_a_(change.apply(func_150256_b()));
    }

    /** Applies {@code format} over the style. */
    default IFormattableTextComponent func_240699_a_(TextFormatting format) {
        return func_230530_a_(func_150256_b().func_240712_a_(format));
    }

    /** Keeps the style's set values and fills the rest from {@code parent}. */
    default IFormattableTextComponent func_240703_c_(Style parent) {
        // Here the current style wins; in Minecraft the argument's set values win and the current
        // style only fills gaps.
        return func_230530_a_(func_150256_b().inheriting(parent));
    }
}
