/*
 * Names the six ways keyboard focus can reach a widget, as handed to setFocused and offerFocus.
 */
package telretra.compat.canvas;

/**
 * How keyboard focus arrives at a widget: stepped with Tab (next or previous), or moved with an
 * arrow key.
 */
public enum FocusMove {
    NEXT, PREVIOUS, UP, DOWN, LEFT, RIGHT
}
