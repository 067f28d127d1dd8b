// Stand-in for the Minecraft host (1.16.5): marks where a pack comes from in its shown name (inert here).
package net.minecraft.resources;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;

/** Decorates a pack's shown name with its source. */
@FunctionalInterface
public interface IPackNameDecorator {
    /** A built-in pack. */
    IPackNameDecorator field_232626_b_ = name -> new StringTextComponent("").func_230529_a_(name).func_240702_b_(" (built-in)");

    ITextComponent decorate(ITextComponent name);
}
