// Stand-in for the game's client (Minecraft 1.16.5): draws one type of entity; nothing is painted.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

/** An entity renderer. */
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRendererManager renderManager;
    /** The radius of the shadow. */
    protected float field_76989_e;

    protected EntityRenderer(EntityRendererManager renderManager) {
        this.renderManager = renderManager;
    }

    /** The texture of {@code entity}. */
    public abstract ResourceLocation func_110775_a(T entity);

    /** Whether {@code entity}, seen from {@code x}, {@code y}, {@code z}, is drawn. */
    public boolean func_225626_a_(T entity, ClippingHelper frustum, double x, double y, double z) {
        // Always true here; the game checks the render distance and the frustum.
        return true;
    }

    /** Draws {@code entity}. */
    public void func_225623_a_(T entity, float yaw, float partialTick, MatrixStack pose, IRenderTypeBuffer buffers, int light) {
    }
}
