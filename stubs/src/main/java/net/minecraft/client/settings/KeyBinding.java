// Stand-in for the game's client (Minecraft 1.16.5): a named key binding that counts its presses.
package net.minecraft.client.settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;

/** A binding of an action to a key; presses queue until {@link #func_151468_f} takes them. */
public class KeyBinding {
    // GLFW's key, modifier and button codes.
    private static final int GLFW_KEY_UNKNOWN = -1;
    private static final int GLFW_KEY_0 = 48;
    private static final int GLFW_KEY_9 = 57;
    private static final int GLFW_KEY_A = 65;
    private static final int GLFW_KEY_Z = 90;

    private static final Map<String, KeyBinding> BY_DESCRIPTION = new ConcurrentHashMap<>();

    private final String description;
    private final String category;
    private final int key;
    private int presses;

    /** A binding named {@code description}, on {@code key} ({@code -1}: unbound), listed under {@code category}. */
    public KeyBinding(String description, int key, String category) {
        this.description = description;
        this.key = key;
        this.category = category;
        BY_DESCRIPTION.put(description, this);
    }

    /** The binding named {@code description}, or null when none was made. */
    public static KeyBinding byDescription(String description) {
        return BY_DESCRIPTION.get(description);
    }

    /** Takes one queued press; false when none is left. */
    public boolean func_151468_f() {
        if (presses == 0) {
            return false;
        }
        presses--;
        return true;
    }

    /** Whether the key {@code key} is this binding's (an unbound binding matches none). */
    public boolean func_197976_a(int key, int scancode) {
        // The scancode is ignored; the game matches a binding with no key code by its scancode.
        return this.key != GLFW_KEY_UNKNOWN && this.key == key;
    }

    /** The bound key's name as shown to the player: the character of a printable key, otherwise its code. */
    public ITextComponent func_238171_j_() {
        if (key == GLFW_KEY_UNKNOWN) {
            return new StringTextComponent("-");
        }
        if (key >= GLFW_KEY_0 && key <= GLFW_KEY_9 || key >= GLFW_KEY_A && key <= GLFW_KEY_Z) {
            return new StringTextComponent(String.valueOf((char) key));
        }
        // Here other keys show as their code; the game shows a translated key name.
        return new StringTextComponent("key " + key);
    }

    /** Counts one press of the key (the keyboard does this). */
    public void press() {
        presses++;
    }
}
