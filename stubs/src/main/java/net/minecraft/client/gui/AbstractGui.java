// Stand-in for the game's client (Minecraft 1.16.5): the GUI drawing primitives. Fills and textured
// rectangles paint nothing here; only text is recorded (by the font).
package net.minecraft.client.gui;

import com.mojang.blaze3d.matrix.MatrixStack;

/** Base of GUI elements, with the fill and blit primitives. */
public abstract class AbstractGui {
    /** Fills the rectangle from {@code left}, {@code top} to {@code right}, {@code bottom} with {@code argb}. */
    public static void func_238467_a_(MatrixStack pose, int left, int top, int right, int bottom, int argb) {
    }

    /** Draws the {@code width} by {@code height} region at {@code u}, {@code v} of the bound texture at {@code x}, {@code y}. */
    public static void func_238463_a_(MatrixStack pose, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    /** Draws the {@code uWidth} by {@code vHeight} region at {@code u}, {@code v}, scaled into {@code width} by {@code height}. */
    public static void func_238466_a_(MatrixStack pose, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }
}
