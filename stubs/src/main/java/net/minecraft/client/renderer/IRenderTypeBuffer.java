// Stand-in for the game's client (Minecraft 1.16.5): the vertex buffers of a frame; nothing is painted.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.IVertexBuilder;

/** Buffers by render type. */
public interface IRenderTypeBuffer {

    /** The buffer that takes vertices of {@code type}. */
    IVertexBuilder getBuffer(RenderType type);
}
