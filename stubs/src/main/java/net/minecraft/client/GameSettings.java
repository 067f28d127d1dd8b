// Stand-in for the game's client (Minecraft 1.16.5): the options the mod reads, and the key bindings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.settings.KeyBinding;

/** The client's options. */
public class GameSettings {
    // GLFW's key, modifier and button codes.
    private static final int GLFW_KEY_R = 82;

    /** Whether the HUD is hidden. */
    public boolean field_74319_N;
    /** Whether the debug overlay is shown. */
    public boolean field_74330_P;
    /** The language code. */
    public String field_74363_ab = "en_us";
    /** The key that shows how to make the item under the cursor. */
    public final KeyBinding field_151445_Q = new KeyBinding("key.recipe", GLFW_KEY_R, "key.categories.inventory");

    private final List<KeyBinding> keyBindings = new ArrayList<>(List.of(field_151445_Q));

    /** The opacity of the background behind world text, at most {@code max}. */
    public float func_216840_a(float max) {
        // This stub always gives the argument back, ignoring the player's text background opacity
        // option that the game applies.
        return max;
    }

    /** Every key binding the client knows, the mods' included. */
    public List<KeyBinding> keyBindings() {
        return keyBindings;
    }
}
