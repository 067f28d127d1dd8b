// Stand-in for the game's client (Minecraft 1.16.5): the overlay tint of entities.
package net.minecraft.client.renderer.texture;

/** Overlay tints, packed. */
public class OverlayTexture {
    /** No tint. */
    public static final int field_229196_a_ = 0;
}
