// Stand-in for the game's client (Minecraft 1.16.5): the vertex buffers of a frame; nothing is painted.
package net.minecraft.client.renderer;

/** Buffers by render type. */
public interface IRenderTypeBuffer {
}
