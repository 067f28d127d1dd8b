// Stand-in for the game's client (Minecraft 1.16.5): the view frustum; nothing is culled here.
package net.minecraft.client.renderer.culling;

/** What the camera can see. */
public class ClippingHelper {
}
