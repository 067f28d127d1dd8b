// Stand-in for the game's client (Minecraft 1.16.5): the game window, with no window behind it; it
// keeps its sizes and which keys are held.
package net.minecraft.client;

import java.util.HashSet;
import java.util.Set;

/** A 1280 by 720 pixel window at GUI scale 2, so screens are 640 by 360. */
public final class MainWindow {
    /**
     * A fixed handle with no GLFW window behind it, unlike the game's, which comes from creating
     * the window.
     */
    private static final long HANDLE = 1L;
    private static final int WIDTH = 1280;
    /**
     * Fixed here, while the game's sizes and GUI scale follow the real window and the settings.
     */
    private static final int HEIGHT = 720;
    private static final int SCALE = 2;

    private final Set<Integer> held = new HashSet<>();

    /** The window's handle. */
    public long func_198092_i() {
        return HANDLE;
    }

    /** The width in GUI units. */
    public int func_198107_o() {
        return WIDTH / SCALE;
    }

    /** The height in GUI units. */
    public int func_198087_p() {
        return HEIGHT / SCALE;
    }

    /** Pixels per GUI unit. */
    public double func_198100_s() {
        return SCALE;
    }

    /** The height in pixels. */
    public int func_198091_l() {
        return HEIGHT;
    }

    /** Whether {@code key} is held down (see {@link #setKeyDown}). */
    public boolean isKeyDown(int key) {
        return held.contains(key);
    }

    /** Holds {@code key} down or lets it go (the stand-in's own, for whoever plays the user). */
    public void setKeyDown(int key, boolean down) {
        if (down) {
            held.add(key);
        } else {
            held.remove(key);
        }
    }
}
