// Stand-in for the game's client (Minecraft 1.16.5): something on a screen that takes input.
package net.minecraft.client.gui;

/** Takes mouse and keyboard input; each method returns whether it used the input. By default nothing is used. */
public interface IGuiEventListener {
    /** The mouse moved to {@code x}, {@code y}. */
    default void func_212927_b(double x, double y) {
    }

    /** A mouse button went down. */
    default boolean func_231044_a_(double x, double y, int button) {
        return false;
    }

    /** A mouse button went up. */
    default boolean func_231048_c_(double x, double y, int button) {
        return false;
    }

    /** The mouse moved by {@code dx}, {@code dy} with {@code button} down. */
    default boolean func_231045_a_(double x, double y, int button, double dx, double dy) {
        return false;
    }

    /** The wheel turned by {@code delta}. */
    default boolean func_231043_a_(double x, double y, double delta) {
        return false;
    }

    /** A key went down. */
    default boolean func_231046_a_(int key, int scancode, int modifiers) {
        return false;
    }

    /** A character was typed. */
    default boolean func_231042_a_(char codePoint, int modifiers) {
        return false;
    }

    /** Moves keyboard focus into or within this listener; false when it takes none. */
    default boolean func_231049_c__(boolean forward) {
        return false;
    }

    /** Whether {@code x}, {@code y} is over this listener. */
    default boolean func_231047_b_(double x, double y) {
        return false;
    }
}
