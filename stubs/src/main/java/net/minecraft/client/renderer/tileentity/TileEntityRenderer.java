// Stand-in for the game's client (Minecraft 1.16.5): draws one type of tile entity; nothing is painted.
package net.minecraft.client.renderer.tileentity;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.tileentity.TileEntity;

/** A tile entity renderer. */
public abstract class TileEntityRenderer<T extends TileEntity> {
    protected final TileEntityRendererDispatcher renderDispatcher;

    protected TileEntityRenderer(TileEntityRendererDispatcher renderDispatcher) {
        this.renderDispatcher = renderDispatcher;
    }

    /** Draws {@code tile}. */
    public abstract void func_225616_a_(T tile, float partialTick, MatrixStack pose, IRenderTypeBuffer buffers, int light, int overlay);
}
