// Stand-in for the game's client (Minecraft 1.16.5): draws block states; nothing is painted.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.block.BlockState;

/** Draws blocks. */
public class BlockRendererDispatcher {
    /** Draws {@code state} at the pose's origin. */
    public void func_228791_a_(BlockState state, MatrixStack pose, IRenderTypeBuffer buffers, int light, int overlay) {
    }
}
