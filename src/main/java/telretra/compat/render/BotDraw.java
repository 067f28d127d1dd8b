/*
 * Draws a posed bot model for one entity. It turns the pose to the entity's yaw, converts model
 * sixteenths into blocks with y flipped, shifts the model 24 units down to its feet, and renders
 * through the vertex buffer for the bot texture. aroundY builds the yaw quaternion by hand from
 * the half-angle sine and cosine.
 */
package telretra.compat.render;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Quaternion;

import telretra.editor.client.BotModel;

/** Draws the posed bot model in the world. */
public final class BotDraw
{
    /** The bot's 64x64 sprite sheet. */
    private static final ResourceLocation TEXTURE = new ResourceLocation("telretra", "textures/entity/bot.png");

    private BotDraw() {}

    /**
     * Lets other code refer to the same sprite sheet that draw uses.
     */
    public static ResourceLocation texture()
    {
        return TEXTURE;
    }

    /**
     * Draws {@code model}, already posed, turned to the entity's yaw: model space points down
     * with y, in sixteenths of a block, from 24 units above the feet.
     */
    public static void draw(BotModel model, float yaw, MatrixStack pose, IRenderTypeBuffer buffers, int light)
    {
        pose.func_227860_a_();
        // The turn is 180 minus yaw: at yaw 0 the model turns 180 degrees, and at yaw 90 it turns
        // 90 degrees.
        pose.func_227863_a_(aroundY(180.0F - yaw));
        // The factors -1/16, -1/16 and 1/16 match the documented model space: sixteenths of a
        // block, with y pointing down and x mirrored to suit.
        pose.func_227862_a_(-1.0F / 16.0F, -1.0F / 16.0F, 1.0F / 16.0F);
        // The -24 in model units matches the model origin, which sits 24 units above the feet.
        pose.func_227861_a_(0.0D, -24.0D, 0.0D);
        // The vertices come from the buffer for a render type built from TEXTURE.
        IVertexBuilder vertices = buffers.getBuffer(RenderType.func_228640_c_(TEXTURE));
        model.func_225598_a_(pose, vertices, light, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
        pose.func_227865_b_();
    }

    /** A turn of {@code degrees} about the vertical axis. */
    private static Quaternion aroundY(float degrees)
    {
        // A turn of angle theta about y is (0, sin(theta/2), 0, cos(theta/2)). For 180 degrees the
        // half-angle is pi/2, which gives (0, 1, 0, 0).
        double half = Math.toRadians(degrees) / 2.0D;
        return new Quaternion(0.0F, (float) Math.sin(half), 0.0F, (float) Math.cos(half));
    }
}
