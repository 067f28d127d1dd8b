package telretra.compat.canvas;

/**
 * What a widget may ask of the screen that hosts it.
 */
@FunctionalInterface
public interface Host {
    /** Plays the UI click sound. */
    void playClick();
}
