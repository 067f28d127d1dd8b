package telretra.editor.gui;

import net.minecraft.util.text.ITextComponent;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Bounds;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.Narration;

/**
 * A widget's tooltip: the text to show, the text to narrate, and the delay before it appears.
 */
public final class TooltipHolder {

    private static final int WRAP = 170;

    private @Nullable ITextComponent message;
    private @Nullable ITextComponent narration;

    /**
     * Zero by default, so the tooltip shows once any time has passed since display began.
     */
    private long delayMillis;

    /** When this tooltip began to be displayed, and whether it is: the delay counts from the start. */
    private long displayStart;
    private boolean wasDisplayed;

    /**
     * The narration defaults to the shown text.
     */
    public void set(@Nullable ITextComponent message) {
        set(message, message);
    }

    public void set(@Nullable ITextComponent message, @Nullable ITextComponent narration) {
        this.message = message;
        this.narration = narration;
    }

    public @Nullable ITextComponent get() {
        return message;
    }

    /** How long to hover or focus before the tooltip shows. */
    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Shows the tooltip once the widget has been hovered (or focused during keyboard navigation) for longer
     * than the delay; the delay restarts each time the tooltip starts being displayed.
     */
    public void refresh(Canvas canvas, int mouseX, int mouseY, boolean hovered,
                        boolean focused, Bounds widget) {
        ITextComponent text = message;
        if (text == null) {
            // Without a message the display state resets, so the delay starts over once one is
            // set.
            wasDisplayed = false;
            return;
        }

        // Focus alone only counts while the user is navigating with the keyboard.
        boolean shouldDisplay = hovered || (focused && canvas.keyboardNavigation());
        // displayStart moves only when display begins, not on every frame.
        if (shouldDisplay != wasDisplayed) {
            if (shouldDisplay) {
                displayStart = canvas.millis();
            }
            wasDisplayed = shouldDisplay;
        }

        // The wait must be strictly longer than the delay, and the text wraps at width 170.
        if (shouldDisplay && canvas.millis() - displayStart > delayMillis) {
            canvas.widgetTooltip(canvas.font(), canvas.font().func_238425_b_(text, WRAP), widget, mouseX, mouseY, hovered, focused);
        }
    }

    public void narrate(Narration out) {
        ITextComponent text = narration;
        if (text != null) {
            out.add(Narration.Kind.HINT, text);
        }
    }
}
