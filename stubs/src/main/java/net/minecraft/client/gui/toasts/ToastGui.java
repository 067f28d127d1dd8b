// Stand-in for the game's client (Minecraft 1.16.5): the toasts on screen. Their time on screen is
// counted in client ticks (50 ms each), so it only passes as the game ticks.
package net.minecraft.client.gui.toasts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.Minecraft;

/** Up to five toasts show at once, stacked down from the top right; the rest wait in order. */
public class ToastGui {
    private static final int SLOTS = 5;
    private static final int WIDTH = 160;
    private static final int HEIGHT = 32;
    private static final long TICK_MS = 50L;

    private record Shown(IToast toast, long since) {
    }

    private final Minecraft client;
    private final List<Shown> shown = new ArrayList<>();
    private final Deque<IToast> waiting = new ArrayDeque<>();

    public ToastGui(Minecraft client) {
        this.client = client;
    }

    /** Adds {@code toast}. */
    public void func_192988_a(IToast toast) {
        waiting.add(toast);
    }

    /** Draws the toasts on screen, dropping those that hide; waiting ones take free places first. */
    public void render(MatrixStack pose) {
        long now = client.ticks() * TICK_MS;
        while (shown.size() < SLOTS && !waiting.isEmpty()) {
            shown.add(new Shown(waiting.poll(), now));
        }
        int width = client.func_228018_at_().func_198107_o();
        for (int slot = 0; slot < shown.size(); slot++) {
            Shown toast = shown.get(slot);
            pose.func_227860_a_();
            // The toast sits fixed in its slot; the game slides each one in from the right edge.
            pose.func_227861_a_(width - WIDTH, slot * HEIGHT, 800.0);
            IToast.Visibility visibility = toast.toast().func_230444_a_(pose, this, now - toast.since());
            pose.func_227865_b_();
            if (visibility == IToast.Visibility.HIDE) {
                // The toast is removed at once; the game first slides a hidden toast back out over
                // a moment.
                shown.remove(slot--);
            }
        }
    }
}
