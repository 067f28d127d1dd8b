// Stand-in for the game's client (Minecraft 1.16.5): an entity's model; nothing is painted.
package net.minecraft.client.renderer.entity.model;

import java.util.function.Function;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

/** A model posed from its entity and drawn into vertices. */
public abstract class EntityModel<T extends Entity> {
    protected final Function<ResourceLocation, RenderType> renderType;
    /** The texture sheet's width. */
    public int field_78090_t = 64;
    /** The texture sheet's height. */
    public int field_78089_u = 32;

    protected EntityModel(Function<ResourceLocation, RenderType> renderType) {
        this.renderType = renderType;
    }

    /** Poses the model from {@code entity}. */
    public abstract void func_225597_a_(T entity, float walk, float speed, float age, float headYaw, float headPitch);

    /** Draws the model. */
    public abstract void func_225598_a_(MatrixStack pose, IVertexBuilder vertices, int light, int overlay, float red, float green, float blue, float alpha);
}
