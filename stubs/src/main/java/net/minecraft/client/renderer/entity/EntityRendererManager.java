// Stand-in for the game's client (Minecraft 1.16.5): the entity renderers' dispatcher; nothing is
// painted, and the camera never turns.
package net.minecraft.client.renderer.entity;

import net.minecraft.util.math.vector.Quaternion;

/** Dispatches entity drawing; knows the camera. */
public class EntityRendererManager {
    /** The camera's orientation. */
    public Quaternion func_229098_b_() {
        // The game gives the active camera's rotation.
        return Quaternion.IDENTITY;
    }
}
