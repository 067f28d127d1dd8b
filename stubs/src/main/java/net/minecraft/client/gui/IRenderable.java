// Stand-in for the game's client (Minecraft 1.16.5): something a screen draws.
package net.minecraft.client.gui;

import com.mojang.blaze3d.matrix.MatrixStack;

/** Draws itself. */
public interface IRenderable {
    /** Draws with the mouse at {@code mouseX}, {@code mouseY}. */
    void func_230430_a_(MatrixStack pose, int mouseX, int mouseY, float partialTick);
}
