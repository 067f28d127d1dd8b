package telretra.compat.canvas;

import net.minecraft.client.settings.KeyBinding;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Factory and matcher for Telretra's key bindings. */
public final class TelretraKeys {
	/**
	 * Every binding made by mapping() is listed under this category.
	 */
	private static final String CATEGORY = "key.category.telretra.telretra";

	private TelretraKeys() {
	}

	/** Whether the key of the given input is the mapping's bound key. */
	public static boolean matches(KeyBinding mapping, KeyInput input) {
		return mapping.func_197976_a(input.key(), input.scancode());
	}

	/** The layout-dependent name of the key for the given input, or null. */
	public static @Nullable String layoutName(KeyInput input) {
		// GLFW gives null for keys with no printable name.
		return GLFW.glfwGetKeyName(input.key(), input.scancode());
	}

	/** Creates a Telretra key binding with the given name and default key. */
	public static KeyBinding mapping(String name, int defaultKey) {
		return new KeyBinding(name, defaultKey, CATEGORY);
	}
}
