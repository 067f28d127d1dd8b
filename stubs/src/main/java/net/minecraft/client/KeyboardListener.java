// Stand-in for the game's client (Minecraft 1.16.5): the keyboard helper, with an in-memory clipboard.
package net.minecraft.client;

/** The clipboard and whether held keys repeat. */
public class KeyboardListener {
    /**
     * Nothing here reaches the system clipboard, unlike the game, which reads and writes it
     * through GLFW.
     */
    private String clipboard = "";
    private boolean repeatEvents;

    /** Puts {@code text} on the clipboard. */
    public void func_197960_a(String text) {
        clipboard = text;
    }

    /** The clipboard's text. */
    public String func_197965_a() {
        return clipboard;
    }

    /** Turns key repeat on or off. */
    public void func_197967_a(boolean repeat) {
        repeatEvents = repeat;
    }
}
