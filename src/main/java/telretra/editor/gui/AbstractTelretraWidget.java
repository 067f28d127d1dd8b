/*
 * Holds the geometry, visibility, input, focus, hover and tooltip state shared by editor widgets,
 * leaving only drawing and narration text to subclasses. Each render call skips invisible widgets,
 * recomputes hover from the pointer, lets the subclass draw, then hands the fresh hover and focus
 * state to the tooltip holder. Narration follows the same pattern: the subclass speaks first and
 * the tooltip appends its own lines. The host defaults to a no-op until attach supplies a real
 * one.
 */
package telretra.editor.gui;

import net.minecraft.util.text.ITextComponent;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Bounds;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.FocusMove;
import telretra.compat.canvas.Host;
import telretra.compat.canvas.Narration;
import telretra.compat.canvas.TelretraWidget;

/**
 * A renderer-agnostic {@link TelretraWidget} base. It owns position, size, focus, visibility, hover
 * and tooltip state; a subclass draws itself in {@link #renderWidget}.
 */
public abstract class AbstractTelretraWidget implements TelretraWidget {
    /**
     * A do-nothing host, so that host() returns a usable object even before attach has been
     * called.
     */
    private static final Host NO_HOST = () -> { };

    private int x;
    private int y;
    private int width;
    private int height;
    private boolean visible = true;
    private boolean active = true;
    private boolean focused;
    /**
     * Written only by render, so it reflects the pointer position of the last frame that drew this
     * widget.
     */
    private boolean hovered;
    private Host host = NO_HOST;
    private final TooltipHolder tooltip = new TooltipHolder();

    protected AbstractTelretraWidget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // ---------------------------------------------------------------- layout

    public final int x() {
        return x;
    }

    public final int y() {
        return y;
    }

    /**
     * Width and height are overridable, and right, bottom and bounds read them through these
     * accessors, so a subclass override feeds into all of them.
     */
    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public final int right() {
        return x() + width();
    }

    public final int bottom() {
        return y() + height();
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Bounds bounds() {
        return new Bounds(x(), y(), width(), height());
    }

    @Override
    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isActive() {
        // An unseen control cannot take input, whatever its armed flag says.
        return visible && active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isHovered() {
        return hovered;
    }

    /**
     * Lets focus stand in for hover, so keyboard focus can drive the same highlight a pointer
     * would.
     */
    public final boolean isHoveredOrFocused() {
        return hovered || focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    // ------------------------------------------------------------- lifecycle

    @Override
    public void setFocused(boolean focused, @Nullable FocusMove via) {
        // The move that caused the focus change is ignored here; only the flag is stored.
        this.focused = focused;
    }

    @Override
    public void attach(Host host) {
        this.host = host;
    }

    /** The host this widget was attached to, or a no-op host before attachment. */
    protected final Host host() {
        return host;
    }

    public final void setTooltip(@Nullable ITextComponent message) {
        tooltip.set(message);
    }

    public final void setTooltip(@Nullable ITextComponent message, @Nullable ITextComponent narration) {
        tooltip.set(message, narration);
    }

    /** Whether a pointer at the given point falls inside this widget's bounds. */
    protected boolean isInside(double pointX, double pointY) {
        return bounds().contains(pointX, pointY);
    }

    // --------------------------------------------------------------- input

    @Override
    public boolean isMouseOver(double x, double y) {
        // Goes through isActive, so both an invisible widget and a disarmed widget report the
        // pointer as not over them.
        return isActive() && isInside(x, y);
    }

    // ------------------------------------------------------------ rendering

    @Override
    public final void render(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        // Hover is not updated for a hidden widget, so it keeps whatever value it had when the
        // widget was last drawn.
        if (!visible) {
            return;
        }
        // The point must be accepted both by the canvas and by this widget's bounds to count as
        // hovering.
        hovered = canvas.contains(mouseX, mouseY) && isInside(mouseX, mouseY);
        // Hover is set before drawing so that renderWidget sees the state for this frame.
        renderWidget(canvas, mouseX, mouseY, partialTick);
        // Runs after drawing, passing the freshly computed hover flag so the tooltip can decide
        // whether to show for this frame.
        tooltip.refresh(canvas, mouseX, mouseY, hovered, focused, bounds());
    }

    /** Draws this widget through the given canvas; the hover state is already updated. */
    protected abstract void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick);

    @Override
    public TelretraWidget.Priority narrationPriority() {
        // Focus outranks hover: a widget that is both focused and hovered reports FOCUSED.
        if (focused) {
            return TelretraWidget.Priority.FOCUSED;
        }
        return hovered ? TelretraWidget.Priority.HOVERED : TelretraWidget.Priority.NONE;
    }

    @Override
    public final void narrate(Narration out) {
        // The widget's own narration is added before the tooltip's.
        narrateWidget(out);
        tooltip.narrate(out);
    }

    /** Supplies this widget's own narration. Defaults to silence. */
    protected void narrateWidget(Narration out) {
    }
}
