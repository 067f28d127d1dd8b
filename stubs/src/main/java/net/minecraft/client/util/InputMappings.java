// Stand-in for the game's client (Minecraft 1.16.5): keys as inputs, and which are held.
package net.minecraft.client.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MainWindow;

/** Input keys. */
public final class InputMappings {
    // GLFW's key, modifier and button codes.
    private static final int GLFW_KEY_UNKNOWN = -1;

    /** No key: the value of an unbound binding. */
    public static final Input field_197958_a = new Input(GLFW_KEY_UNKNOWN);

    private InputMappings() {
    }

    /** Whether {@code key} is held in the window with the handle {@code window}. */
    public static boolean func_216506_a(long window, int key) {
        // Only the game window is asked here, while the game polls GLFW for whatever window handle
        // is given.
        MainWindow main = Minecraft.func_71410_x().func_228018_at_();
        return main.func_198092_i() == window && main.isKeyDown(key);
    }

    /** One key. */
    public static final class Input {
        private final int code;

        Input(int code) {
            this.code = code;
        }

        /** The key code. */
        public int func_197937_c() {
            return code;
        }
    }
}
