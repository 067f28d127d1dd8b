// Stand-in for the game's client (Minecraft 1.16.5): a toast, a small note shown at the top right.
package net.minecraft.client.gui.toasts;

import com.mojang.blaze3d.matrix.MatrixStack;

/** A toast draws itself each frame and says whether it stays. */
public interface IToast {
    /** Whether a toast stays on screen. */
    enum Visibility {
        /**
         * Unlike the game's, these play no sound when a toast comes or goes.
         */
        SHOW, HIDE
    }

    /** Draws the toast, on screen for {@code visibleMs} so far; HIDE takes it away. */
    Visibility func_230444_a_(MatrixStack pose, ToastGui toasts, long visibleMs);
}
