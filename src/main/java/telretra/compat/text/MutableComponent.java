/*
 * Adds chainable styling and appending to ITextComponent through default methods, so an
 * implementing class only needs the ITextComponent API. Styling goes through RgbStyle, whose
 * applyTo can return a different object than the receiver, so callers must keep the returned
 * component.
 */
package telretra.compat.text;

import java.util.function.UnaryOperator;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextFormatting;

/** Minimal mutable component API on top of ITextComponent. */
public interface MutableComponent extends ITextComponent {
    default MutableComponent withStyle(TextFormatting format) {
        return (MutableComponent) Texts.withStyle(this, format);
    }

    /**
     * The operator starts from RgbStyle.EMPTY, so only the attributes it sets are written;
     * everything else on this component is left as it is.
     */
    default MutableComponent withStyle(UnaryOperator<RgbStyle> change) {
        return change.apply(RgbStyle.EMPTY).applyTo(this);
    }

    default MutableComponent withStyle(RgbStyle style) {
        return style.applyTo(this);
    }

    default MutableComponent withStyle(Style style) {
        func_150255_a(style.func_150232_l());
        return this;
    }

    /**
     * Behaves exactly like withStyle(RgbStyle): only the attributes set in the style are written,
     * and nothing already on the component is cleared.
     */
    default MutableComponent setStyle(RgbStyle style) {
        return style.applyTo(this);
    }

    default MutableComponent append(ITextComponent next) {
        func_150257_a(next.func_150259_f());
        return this;
    }

    default MutableComponent append(String next) {
        func_150257_a(Texts.literal(next));
        return this;
    }

    default MutableComponent copy() {
        return Texts.copy(this);
    }

    default String getString() {
        return func_150260_c();
    }

    default ITextComponent getVisualOrderText() {
        return this;
    }
}
