package telretra.editor.gui;

import java.util.List;
import java.util.function.Function;

import net.minecraft.util.text.ITextComponent;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.compat.canvas.Narration;
import telretra.compat.text.Texts;

/**
 * A button that cycles a value through an ordered list of choices, showing one of them at a time.
 *
 * <p>A press or scrolling down advances; a reverse press or scrolling up steps back, and the list
 * wraps at either end. The displayed text is {@code "Label: <value>"}, or just {@code "<value>"}
 * when {@link Builder#valueOnly()} is set.
 */
public final class ChoiceButton<T> extends PushButton {
    private final ITextComponent name;
    private final List<T> values;
    private final Function<T, ITextComponent> label;
    private final @Nullable Function<T, @Nullable ITextComponent> tooltip;
    private final boolean valueOnly;
    private final OnChange<T> onChange;

    private int index;
    private T value;

    ChoiceButton(Builder<T> builder, int x, int y, int width, int height, ITextComponent name, OnChange<T> onChange) {
        // Starts with an empty message; refresh at the end of the constructor sets the real text.
        super(x, y, width, height, Texts.empty());
        this.name = name;
        this.values = builder.values;
        this.label = builder.label;
        this.tooltip = builder.tooltip;
        this.valueOnly = builder.valueOnly;
        this.onChange = onChange;

        // indexOf uses equals. An initial value absent from the list gives -1, so the first choice
        // is shown. An empty list makes values.get fail.
        int start = values.indexOf(builder.initial);
        this.index = Math.max(start, 0);
        this.value = values.get(index);
        refresh();
    }

    /** Starts a {@code ChoiceButton} over an arbitrary value domain, translating each through {@code label}. */
    public static <T> Builder<T> builder(Function<T, ITextComponent> label, T initial) {
        return new Builder<>(label, initial);
    }

    /** Starts a {@code ChoiceButton} over the standard {@code On}/{@code Off} domain. */
    public static Builder<Boolean> onOff(boolean initial) {
        // True comes first, so a forward press from On goes to Off and then wraps back.
        return new Builder<>(on -> Texts.translatable(on ? "options.on" : "options.off"), initial)
            .values(RuntimeCompat.listOf(true, false));
    }

    /** The currently displayed value. */
    public T getValue() {
        return value;
    }

    /** Sets the displayed value. A value outside the list is ignored (and does not fire {@link OnChange}). */
    public void setValue(T newValue) {
        // A value not in the list leaves index, value and text unchanged. setValue never calls
        // onChange.
        int found = values.indexOf(newValue);
        if (found >= 0) {
            index = found;
            value = newValue;
            refresh();
        }
    }

    private ITextComponent fullName(T shown) {
        return Texts.translatable("options.generic_value", name, label.apply(shown));
    }

    private void refresh() {
        setMessage(valueOnly ? label.apply(value) : fullName(value));
        Function<T, @Nullable ITextComponent> tip = tooltip;
        setTooltip(tip == null ? null : tip.apply(value));
    }

    private void cycle(int delta) {
        // floorMod keeps a backward step in range: index 0, delta -1, three values gives 2.
        index = Math.floorMod(index + delta, values.size());
        value = values.get(index);
        refresh();
        // The listener runs after the text and tooltip are refreshed. With a one-element list it
        // still fires, with the same value.
        onChange.changed(this, value);
    }

    @Override
    protected void onPress(boolean reverse) {
        cycle(reverse ? -1 : 1);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Positive vertical scroll steps back and negative advances. Zero changes nothing, but the
        // event is still reported as handled.
        if (vertical > 0.0) {
            cycle(-1);
        } else if (vertical < 0.0) {
            cycle(1);
        }
        return true;
    }

    @Override
    protected void narrateWidget(Narration out) {
        // With valueOnly the message lacks the name, so the narration speaks the full "name:
        // value" form.
        out.add(Narration.Kind.TITLE, Texts.translatable("gui.narrate.button", valueOnly ? fullName(value) : getMessage()));
        if (isActive()) {
            // Announces the value a forward press would select, and only while the button can take
            // input.
            ITextComponent next = valueOnly ? label.apply(next()) : fullName(next());
            out.add(Narration.Kind.USAGE, Texts.translatable(isFocused() ? "narration.cycle_button.usage.focused" : "narration.cycle_button.usage.hovered", next));
        }
    }

    private T next() {
        return values.get(Math.floorMod(index + 1, values.size()));
    }

    /** Builds a {@link ChoiceButton}: the value domain, how to show it, and its optional tooltip. */
    public static final class Builder<T> {
        final Function<T, ITextComponent> label;
        final T initial;
        List<T> values;
        @Nullable Function<T, @Nullable ITextComponent> tooltip;
        boolean valueOnly;

        Builder(Function<T, ITextComponent> label, T initial) {
            this.label = label;
            this.initial = initial;
            // The default list holds only the initial value until values() replaces it.
            this.values = RuntimeCompat.listOf(initial);
        }

        /** Sets the full, ordered list of choices; if the starting value is absent, the first is shown. */
        public Builder<T> values(List<T> values) {
            this.values = RuntimeCompat.listCopyOf(values);
            return this;
        }

        /** Supplies a per-value tooltip. */
        public Builder<T> tooltip(Function<T, @Nullable ITextComponent> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /** Displays the value alone, for a self-describing domain. */
        public Builder<T> valueOnly() {
            this.valueOnly = true;
            return this;
        }

        public ChoiceButton<T> build(int x, int y, int width, int height, ITextComponent name, OnChange<T> onChange) {
            return new ChoiceButton<>(this, x, y, width, height, name, onChange);
        }
    }

    /** Invoked after every cycle with the new selection. */
    public interface OnChange<T> {
        void changed(ChoiceButton<T> button, T value);
    }
}
