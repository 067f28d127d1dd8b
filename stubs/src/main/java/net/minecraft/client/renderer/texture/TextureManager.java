// Stand-in for the game's client (Minecraft 1.16.5): the textures; nothing is loaded or painted, only
// the bound texture is kept.
package net.minecraft.client.renderer.texture;

import net.minecraft.util.ResourceLocation;

import org.jspecify.annotations.Nullable;

/** Binds textures. */
public class TextureManager {
    private @Nullable ResourceLocation bound;

    /** Binds {@code texture} for the draws that follow. */
    public void func_110577_a(ResourceLocation texture) {
        // The game also loads the texture if needed and binds it for drawing.
        bound = texture;
    }
}
