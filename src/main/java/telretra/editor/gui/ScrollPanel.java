/*
 * Wraps a LinearBox in a clipped, scrollable viewport with a scroll bar in a gutter on the right.
 * Scrolling moves the content box itself: place sets its y to the panel top minus the scroll
 * amount, so children keep screen coordinates for hit tests and drawing. Focus moves in two steps:
 * offerFocus picks a target child into pending, then setFocused lands on it, unfocusing the old
 * child and scrolling the new one into view. arrange has to run after construction and after each
 * content change so the panel size and the bar match the content.
 */
package telretra.editor.gui;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.FocusMove;
import telretra.compat.canvas.Host;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.Narration;

/**
 * A scrolling viewport over a {@link LinearBox}: the box's widgets are drawn clipped to the panel,
 * a scroll bar sits in the gutter on the right, and the keyboard focus walks through the focusable
 * widgets inside, scrolling each into view as it lands.
 */
public final class ScrollPanel extends AbstractTelretraWidget {

    /** Room kept right of the content for the scroll bar. */
    private static final int GUTTER = 10;
    /**
     * The rate the scroll bar is built with; wheel and arrow steps reach it through scrollBy.
     */
    private static final int SCROLL_RATE = 12;

    private final ScrollBar bar = new ScrollBar(SCROLL_RATE);
    /**
     * Not final, because setContent swaps it.
     */
    private LinearBox content;
    /**
     * Zero by default, so the content width alone decides until setMinWidth is called.
     */
    private int minWidth;
    /** The widget inside that holds the keyboard focus while the panel has it. */
    private @Nullable AbstractTelretraWidget focusedChild;
    /** Where the focus lands when it next enters the panel. */
    private @Nullable AbstractTelretraWidget preferred;
    /** The target offerFocus chose, applied by setFocused. */
    private @Nullable AbstractTelretraWidget pending;

    /**
     * Width starts at zero and position at the origin; arrange sets the real ones.
     */
    public ScrollPanel(LinearBox content, int height) {
        super(0, 0, 0, height);
        this.content = content;
    }

    /** The least width of the content column, whatever the content measures. */
    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    /** Places the panel with its top-left corner at the given point and lays the content out. */
    public void arrange(int x, int y) {
        setPosition(x, y);
        content.arrange();
        // Width is the larger of the minimum and the content width, plus the gutter, while the
        // height from construction stays; content 150 wide with minimum 200 gives 210.
        setSize(Math.max(minWidth, content.width()) + GUTTER, height());
        // The bar goes at the right edge inside the gutter and is given the view height and the
        // content height, against which it bounds the scroll.
        bar.place(right() - ScrollBar.WIDTH, y(), height(), content.height());
        // Moves the content to the bar's amount as it stands after the bar was placed again.
        place();
    }

    /** Replaces the content, keeping the panel where it is; the scroll is clamped to the new content. */
    public void setContent(LinearBox content) {
        // The old inner child loses focus before the content is swapped, so no widget of the old
        // box stays focused.
        blur();
        this.content = content;
        // Preferred and pending point into the old content, so both are dropped.
        this.preferred = null;
        this.pending = null;
        // The new children are attached to the host the panel already has.
        for (AbstractTelretraWidget child : children()) {
            child.attach(host());
        }
        // Arranging again at the same corner sizes the panel and the bar for the new content.
        arrange(x(), y());
    }

    /** How far the content is scrolled, in pixels. */
    public double scroll() {
        return bar.amount();
    }

    /**
     * Moves the content to match whatever amount the bar holds after the set.
     */
    public void setScroll(double scroll) {
        bar.set(scroll);
        place();
    }

    /** Makes {@code child} the widget the focus lands on when it enters the panel. */
    public void preferFocus(AbstractTelretraWidget child) {
        this.preferred = child;
    }

    /**
     * Moves the inner focus to {@code child} at once when the panel has the focus, otherwise makes
     * it where the focus lands next.
     */
    public void focus(AbstractTelretraWidget child) {
        // When focused, the focus moves at once, unfocusing the old child and scrolling the new
        // one into view; when unfocused, the child is only remembered.
        if (isFocused()) {
            land(child, null);
        } else {
            this.preferred = child;
        }
    }

    private List<AbstractTelretraWidget> children() {
        return content.children();
    }

    /** Lays the content out at the current scroll. */
    private void place() {
        // Rounding keeps the content on whole pixels; a scroll of 12.6 puts it 13 pixels above the
        // panel top.
        content.setPosition(x(), y() - (int) Math.round(bar.amount()));
    }

    @Override
    public void attach(Host host) {
        // Children are attached too, so they share the panel's host.
        super.attach(host);
        for (AbstractTelretraWidget child : children()) {
            child.attach(host);
        }
    }

    // ---------------------------------------------------------------- focus

    @Override
    public boolean isFocusable() {
        // Focusable only while some child is both focusable and active, so an empty box never is,
        // and then the arrow keys scroll instead.
        return children().stream().anyMatch(ScrollPanel::takesFocus);
    }

    private static boolean takesFocus(AbstractTelretraWidget child) {
        return child.isFocusable() && child.isActive();
    }

    @Override
    public boolean offerFocus(FocusMove move) {
        // An inactive panel refuses every move.
        if (!isActive()) {
            return false;
        }
        AbstractTelretraWidget from = focusedChild;
        // Inside the panel the child may move within itself first.
        if (from != null && from.offerFocus(move)) {
            // The focused child took the move itself, so setFocused will land on that same child.
            pending = from;
            return true;
        }
        // NEXT, DOWN and RIGHT walk forward; any other move walks back.
        boolean forward = move == FocusMove.NEXT || move == FocusMove.DOWN || move == FocusMove.RIGHT;
        // With a child focused, a left or right move the child did not take is refused rather than
        // stepping to a sibling.
        if (from != null && (move == FocusMove.LEFT || move == FocusMove.RIGHT)) {
            return false;
        }
        AbstractTelretraWidget target;
        // Entering from outside goes to the preferred child only if it can still take focus and is
        // still in the content; otherwise it goes to the first focusable child going forward or
        // the last going back.
        if (from == null && preferred != null && takesFocus(preferred) && children().contains(preferred)) {
            target = preferred;
        } else {
            target = step(from, forward);
        }
        // setFocused reads this target; the result is false when no child lies that way.
        pending = target;
        return target != null;
    }

    /** The next focusable child after {@code from} (or the first, from nothing) in the direction. */
    private @Nullable AbstractTelretraWidget step(@Nullable AbstractTelretraWidget from, boolean forward) {
        List<AbstractTelretraWidget> children = children();
        // Starting from nothing uses an index just outside the list, so forward begins at 0 and
        // backward at the last index; a from no longer in the list gives -1, which starts forward
        // at 0 and finds nothing backward.
        int at = from == null ? (forward ? -1 : children.size()) : children.indexOf(from);
        for (int i = at + (forward ? 1 : -1); i >= 0 && i < children.size(); i += forward ? 1 : -1) {
            if (takesFocus(children.get(i))) {
                return children.get(i);
            }
        }
        return null;
    }

    @Override
    public void setFocused(boolean focused, @Nullable FocusMove via) {
        super.setFocused(focused, via);
        if (!focused) {
            blur();
            return;
        }
        // pending is used only when the focus arrives with a move; with a null via it goes to
        // preferred or the first focusable child.
        AbstractTelretraWidget target = via != null ? pending : null;
        if (target == null) {
            // Falls back to the preferred child while it is still in the content, otherwise to the
            // first focusable child; with neither, nothing inside is focused.
            target = preferred != null && children().contains(preferred) ? preferred : step(null, true);
        }
        // Cleared every time so that a stale choice from an earlier offer is never reused.
        pending = null;
        if (target != null) {
            land(target, via);
        }
    }

    private void land(AbstractTelretraWidget child, @Nullable FocusMove via) {
        AbstractTelretraWidget old = focusedChild;
        // Landing on the child that already has the focus skips the unfocus, so that child only
        // gets setFocused(true) again.
        if (old != null && old != child) {
            old.setFocused(false, null);
        }
        focusedChild = child;
        child.setFocused(true, via);
        // Scrolls only when the child lies partly outside the viewport.
        reveal(child);
    }

    private void blur() {
        AbstractTelretraWidget old = focusedChild;
        // The field is cleared before the old child is told, so a call back into the panel during
        // that sees no inner focus.
        focusedChild = null;
        if (old != null) {
            old.setFocused(false, null);
        }
    }

    /** Scrolls just enough for the whole of {@code child} to show. */
    private void reveal(AbstractTelretraWidget child) {
        // A child above the top scrolls back by the gap, so its top meets the panel top.
        if (child.y() < y()) {
            setScroll(bar.amount() - (y() - child.y()));
        } else if (child.bottom() > bottom()) {
            // A child below the bottom scrolls forward by its overflow, but never further than its
            // distance from the top, so a child taller than the panel shows its top; top 40 below
            // the panel top with bottom 100 past the panel bottom scrolls 40.
            setScroll(bar.amount() + Math.min(child.bottom() - bottom(), child.y() - y()));
        }
    }

    // ---------------------------------------------------------------- input

    @Override
    public boolean mouseClicked(MouseInput input) {
        // The bar is asked before the bounds test, so its own hit test decides.
        if (bar.press(input)) {
            return true;
        }
        if (!isInside(input.x(), input.y())) {
            return false;
        }
        for (AbstractTelretraWidget child : children()) {
            if (child.isVisible() && child.isMouseOver(input.x(), input.y()) && child.mouseClicked(input)) {
                // A child that handles the click takes the inner focus at once if the panel is
                // focused; otherwise it becomes the place where focus lands next.
                if (takesFocus(child) && isFocused()) {
                    land(child, null);
                } else if (takesFocus(child)) {
                    preferred = child;
                }
                // The first child that handles the click ends the search, even if it cannot take
                // focus.
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseInput input) {
        // A release the bar handles never reaches the children.
        if (bar.release()) {
            return true;
        }
        // Releases go to the children in order until one handles them, with no bounds or
        // visibility test.
        for (AbstractTelretraWidget child : children()) {
            if (child.mouseReleased(input)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseInput input, double dx, double dy) {
        // A drag the bar handles moves the content to the new scroll; any other drag goes only to
        // the focused child.
        if (bar.drag(input, dy)) {
            place();
            return true;
        }
        AbstractTelretraWidget child = focusedChild;
        return child != null && child.mouseDragged(input, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // The wheel outside the panel is left to others; inside, it is always consumed, even at
        // either end.
        if (!isInside(x, y)) {
            return false;
        }
        // A positive vertical amount goes to the bar negated, in the same direction as the up
        // arrow's -1.
        bar.scrollBy(-vertical);
        place();
        return true;
    }

    @Override
    public boolean keyPressed(KeyInput input) {
        AbstractTelretraWidget child = focusedChild;
        if (child != null && child.keyPressed(input)) {
            return true;
        }
        // With nothing to focus inside, the arrows scroll the content.
        if (!isFocusable() && (input.isUp() || input.isDown())) {
            // The scroll before the step shows whether the arrow did anything; if the amount did
            // not change, the key is reported as not handled.
            double before = bar.amount();
            bar.scrollBy(input.isUp() ? -1 : 1);
            place();
            return Double.compare(bar.amount(), before) != 0;
        }
        return false;
    }

    // ------------------------------------------------------------ rendering

    @Override
    protected void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        // The clip stops at the gutter so content never draws under the scroll bar, which is drawn
        // after unclipping.
        canvas.clip(x(), y(), right() - GUTTER, bottom());
        for (AbstractTelretraWidget child : children()) {
            // Only widgets that reach into the viewport are drawn.
            if (child.bottom() > y() && child.y() < bottom()) {
                child.render(canvas, mouseX, mouseY, partialTick);
            }
        }
        canvas.unclip();
        bar.draw(canvas, mouseX, mouseY);
    }

    @Override
    protected void narrateWidget(Narration out) {
        AbstractTelretraWidget child = focusedChild;
        // With no focused child, the last hovered child in list order is the one narrated.
        if (child == null) {
            for (AbstractTelretraWidget each : children()) {
                if (each.isHovered()) {
                    child = each;
                }
            }
        }
        if (child != null) {
            child.narrate(out);
        }
    }
}
