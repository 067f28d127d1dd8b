// Stand-in for the game's client (Minecraft 1.16.5): the texture atlases.
package net.minecraft.client.renderer.texture;

import net.minecraft.util.ResourceLocation;

/** A texture atlas. */
public class AtlasTexture {
    /** The block atlas. */
    public static final ResourceLocation field_110575_b = new ResourceLocation("textures/atlas/blocks.png");
}
