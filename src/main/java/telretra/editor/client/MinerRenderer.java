package telretra.editor.client;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.ResourceLocation;

import telretra.common.automaton.MinerEntity;
import telretra.compat.render.BotDraw;
import telretra.compat.render.ConsoleLines;

/**
 * MinerRenderer, poses the bot model from each miner's look, draws it and its speech bubble.
 **/
public final class MinerRenderer extends EntityRenderer<MinerEntity>
{
  // ** One model shared by all miners, posed anew for each
  private final BotModel model = new BotModel();

  /**
   * Per renderer, so bot memories live as long as this renderer does.
   */
  private final BotWatch watch = new BotWatch();

  // ^ Refilled for each rendered miner
  private final BotLook look = new BotLook();

  /**
   * The shadow radius is 0.35 blocks.
   */
  public MinerRenderer(EntityRendererManager dispatcher)
  {
    super(dispatcher);
    // ~ shadow radius
    this.field_76989_e = 0.35F;
  }

  @Override
  public ResourceLocation func_110775_a(MinerEntity entity)
  { return BotDraw.texture(); }

  @Override
  public void func_225623_a_(MinerEntity entity, float yaw, float partialTick,
  MatrixStack pose, IRenderTypeBuffer buffers, int light)
  {
    // Adding partialTick gives a fractional age, so motion is smooth between ticks; the shared
    // look is refilled in place.
    watch.look(entity, entity.field_70173_aa + partialTick, this.look);
    model.pose(this.look);
    BotDraw.draw(model, yaw, pose, buffers, light);

    // ~ The speech bubble, half a block above the bot
    entity.bubble().ifPresent(bubble ->
    {
      // The push and pop confine the bubble's translate so it does not affect later drawing.
      pose.func_227860_a_();
      // The entity's height plus 0.5.
      pose.func_227861_a_(0.0D, entity.func_213302_cg() + 0.5D, 0.0D);
      ConsoleLines.tag(bubble, light, pose, buffers);
      pose.func_227865_b_();
    });
  }
}
