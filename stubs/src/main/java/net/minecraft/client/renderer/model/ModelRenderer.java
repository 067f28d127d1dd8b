// Stand-in for the game's client (Minecraft 1.16.5): one part of a model; inert: it keeps its pivot,
// rotation and flags, and paints nothing.
package net.minecraft.client.renderer.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

/** A model part: a pivot, a rotation, boxes cut from the texture sheet, and child parts. */
public class ModelRenderer {
    public float field_78800_c;
    public float field_78797_d;
    public float field_78798_e;
    public float field_78795_f;
    public float field_78796_g;
    public float field_78808_h;
    /** Whether the part (with its children) is drawn. */
    public boolean field_78806_j = true;
    /** Whether boxes added from now on are mirrored. */
    public boolean field_78809_i;

    /** A part on a {@code textureWidth} by {@code textureHeight} sheet, its boxes textured from {@code u}, {@code v}. */
    public ModelRenderer(int textureWidth, int textureHeight, int u, int v) {
    }

    /** Sets the pivot. */
    public void func_78793_a(float x, float y, float z) {
        field_78800_c = x;
        field_78797_d = y;
        field_78798_e = z;
    }

    /** Sets where the next boxes' texture starts. */
    public ModelRenderer func_78784_a(int u, int v) {
        // The offset is dropped; the game keeps it for the boxes that follow.
        return this;
    }

    /** Adds a box. */
    public ModelRenderer func_228300_a_(float x, float y, float z, float width, float height, float depth) {
        // No box is kept; the game adds one to the part's list, mirrored when the mirror flag is
        // set.
        return this;
    }

    /** Adds a child part. */
    public void func_78792_a(ModelRenderer child) {
    }

    /** Draws the part and its children. */
    public void func_228309_a_(MatrixStack pose, IVertexBuilder vertices, int light, int overlay, float red, float green, float blue, float alpha) {
    }
}
