/*
 * Draws a marker entity as its block state, moved by the marker's offset and scaled by its scale
 * inside one pushed matrix. Markers whose state is air are skipped.
 */
package telretra.editor.client;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.block.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;

import telretra.compat.marker.MarkerEntity;
import telretra.compat.marker.Vec3f;

/**
 * MarkerRenderer, draws the marker's block state, moved by its offset and scaled by its scale.
 **/
public final class MarkerRenderer extends EntityRenderer<MarkerEntity>
{
  public MarkerRenderer(EntityRendererManager dispatcher) { super(dispatcher); }

  /**
   * Returns a constant from AtlasTexture whatever the marker.
   */
  @Override
  public ResourceLocation func_110775_a(MarkerEntity entity) { return AtlasTexture.field_110575_b; }

  /**
   * The frustum is not consulted, and the entity's own method decides from the given coordinates.
   */
  @Override
  public boolean func_225626_a_(MarkerEntity entity, ClippingHelper frustum, double x, double y, double z) { return entity.func_145770_h(x, y, z); }

  @Override
  public void func_225623_a_(MarkerEntity entity, float yaw, float partialTick,
  MatrixStack pose, IRenderTypeBuffer buffers, int light)
  {
    BlockState state = entity.state();
    if (state.func_196958_f()) return; // ~ nothing to draw for air

    Vec3f offset = entity.offset();
    Vec3f scale = entity.scale();
    // The push here and the pop at the end keep the translation and scale from reaching later
    // renders. The offset comes before the scale, so the scale does not multiply it: an offset of
    // 1 with a scale of 2 moves the block one unit and doubles its size.
    pose.func_227860_a_();
    pose.func_227861_a_(offset.x(), offset.y(), offset.z());
    pose.func_227862_a_(scale.x(), scale.y(), scale.z());
    Minecraft.func_71410_x().func_175602_ab().func_228791_a_(state, pose, buffers, light, OverlayTexture.field_229196_a_);
    pose.func_227865_b_();
  }
}
