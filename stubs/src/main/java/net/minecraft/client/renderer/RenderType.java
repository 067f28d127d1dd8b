// Stand-in for the game's client (Minecraft 1.16.5): how vertices are drawn; nothing is painted.
package net.minecraft.client.renderer;

import net.minecraft.util.ResourceLocation;

/** A way of drawing, with the texture it draws from. */
public class RenderType {
    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** Entity parts with cut-out transparency, textured from {@code texture}. */
    public static RenderType func_228640_c_(ResourceLocation texture) {
        // Only a name and texture are kept; the game's type also fixes blending, lighting and
        // overlay state.
        return new RenderType("entity_cutout_no_cull", texture);
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
