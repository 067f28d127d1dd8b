package telretra.compat.canvas;

/**
 * The content of one toast, drawn by {@link ToastWindow} in its own frame.
 */
public interface ToastView {
    /** How long the toast stays up, in milliseconds. */
    long displayMillis();

    /** Draws the toast relative to its top-left corner. */
    void render(Canvas canvas);
}
