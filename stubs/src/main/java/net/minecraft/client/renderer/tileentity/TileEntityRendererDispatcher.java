// Stand-in for the game's client (Minecraft 1.16.5): the tile entity renderers' dispatcher; nothing is painted.
package net.minecraft.client.renderer.tileentity;

/** Dispatches tile entity drawing. */
public class TileEntityRendererDispatcher {
}
