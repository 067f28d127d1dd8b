// Stand-in for the game's client (Minecraft 1.16.5): a rotation, as the camera's orientation that
// world labels turn to face.
package net.minecraft.util.math.vector;

/** A rotation as a unit quaternion. */
public record Quaternion(float x, float y, float z, float w) {
    /** No rotation. */
    public static final Quaternion IDENTITY = new Quaternion(0.0F, 0.0F, 0.0F, 1.0F);
}
