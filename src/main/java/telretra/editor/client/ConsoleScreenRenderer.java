/*
 * Draws a console screen block entity by passing its lines, the packed light, the matrix stack and
 * the buffers to the shared line drawer. The lines are read from the tile on every frame, and the
 * partial tick and overlay are not used.
 */
package telretra.editor.client;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.tileentity.TileEntityRenderer;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;

import telretra.common.terminal.ConsoleScreenBlockEntity;
import telretra.compat.render.ConsoleLines;

/**
 * ConsoleScreenRenderer, draws the console screen's lines.
 **/
public final class ConsoleScreenRenderer extends TileEntityRenderer<ConsoleScreenBlockEntity>
{
  public ConsoleScreenRenderer(TileEntityRendererDispatcher dispatcher) { super(dispatcher); }

  @Override
  public void func_225616_a_(ConsoleScreenBlockEntity tile, float partialTick,
  MatrixStack pose, IRenderTypeBuffer buffers, int light, int overlay)
  { ConsoleLines.draw(tile.lines(), light, pose, buffers); }
}
