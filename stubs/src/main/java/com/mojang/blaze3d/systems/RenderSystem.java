// Stand-in for the game's client (Minecraft 1.16.5): the render state; nothing is painted. Only the
// model-view matrix stack is kept, since it places the text the item renderer records.
package com.mojang.blaze3d.systems;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.util.math.vector.Matrix4f;

/** Global render state. */
public final class RenderSystem {
    private static final Deque<Matrix4f> MODEL_VIEW = new ArrayDeque<>();

    static {
        MODEL_VIEW.push(new Matrix4f());
    }

    private RenderSystem() {
    }

    public static void pushMatrix() {
        MODEL_VIEW.push(new Matrix4f(MODEL_VIEW.peek()));
    }

    public static void popMatrix() {
        if (MODEL_VIEW.size() == 1) {
            throw new IllegalStateException("model-view stack underflow");
        }
        MODEL_VIEW.pop();
    }

    /** Multiplies the current model-view matrix by {@code matrix}. */
    public static void multMatrix(Matrix4f matrix) {
        Matrix4f product = MatrixStack.times(MODEL_VIEW.pop(), matrix);
        MODEL_VIEW.push(product);
    }

    /** The current model-view matrix (a copy). */
    public static Matrix4f modelView() {
        return new Matrix4f(MODEL_VIEW.peek());
    }

    /** Clears buffers; nothing is painted here. */
    public static void clear(int mask, boolean checkError) {
    }

    /**
     * The scissor, colour, blend and depth calls here set no state, while the game's versions
     * change OpenGL state.
     */
    public static void enableScissor(int x, int y, int width, int height) {
    }

    public static void disableScissor() {
    }

    public static void color4f(float red, float green, float blue, float alpha) {
    }

    public static void enableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
    }
}
