/*
 * Sets out what a screen adapter drives for a widget. The adapter reads bounds, visibility and
 * isMouseOver, and calls render every frame. It passes adapted mouse and key input to the
 * handlers, and it walks focus by calling offerFocus before setFocused. Every input handler
 * defaults to false, so a widget overrides only the inputs it actually uses.
 */
package telretra.compat.canvas;

import org.jspecify.annotations.Nullable;

/**
 * One of the mod's widgets, independent of the host's widget classes. A {@link TelretraScreen}
 * hosts it through an adapter that turns the screen's raw input into {@link MouseInput} and
 * {@link KeyInput} and its focus walk into {@link FocusMove}s. The input methods answer whether
 * the widget used the input; by default it uses none.
 */
public interface TelretraWidget {

    /**
     * How strongly a widget asks to be narrated, weakest first: the strongest state wins.
     */
    enum Priority {
        /**
         * Declaration order is the ranking, weakest first: comparing ordinals picks the winning
         * state, so a new constant must go in at its strength.
         */
        NONE, HOVERED, FOCUSED
    }

    /** Where the widget is drawn. */
    Bounds bounds();

    boolean isVisible();

    boolean isActive();

    boolean isFocused();

    /**
     * Gives or takes the keyboard focus.
     *
     * @param via the move that brought the focus, or {@code null} when it was set directly
     */
    void setFocused(boolean focused, @Nullable FocusMove via);

    /** Called once when a screen takes the widget in. */
    void attach(Host host);

    /** Whether the widget can hold the keyboard focus at all. */
    default boolean isFocusable() {
        // With this default, a widget is skipped by offerFocus for every move until it overrides
        // isFocusable.
        return false;
    }

    /**
     * Whether the widget takes the focus for this move. A plain widget takes it when it can hold
     * it and does not already; a widget with inner stops (such as a tab bar) may move within
     * itself instead.
     */
    default boolean offerFocus(FocusMove move) {
        // Refusing while already focused keeps a plain widget from taking the focus twice. A
        // widget with inner stops overrides this so it can step within itself.
        return isFocusable() && isActive() && !isFocused();
    }

    boolean isMouseOver(double x, double y);

    void render(Canvas canvas, int mouseX, int mouseY, float partialTick);

    Priority narrationPriority();

    void narrate(Narration out);

    default boolean mouseClicked(MouseInput input) {
        return false;
    }

    default boolean mouseReleased(MouseInput input) {
        return false;
    }

    default boolean mouseDragged(MouseInput input, double dx, double dy) {
        return false;
    }

    default boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return false;
    }

    default boolean keyPressed(KeyInput input) {
        return false;
    }
}
