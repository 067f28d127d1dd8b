// Stand-in for the host game (Minecraft 1.16.5): a point in homogeneous coordinates, written from the mod's calls alone.
package net.minecraft.util.math.vector;

public final class Vector4f {
    private float x;
    private float y;
    private float z;
    private float w;

    public Vector4f(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public float func_195910_a() {
        return x;
    }

    public float func_195913_b() {
        return y;
    }

    /** Multiplies this point by the matrix, in place. */
    public void func_229372_a_(Matrix4f matrix) {
        float nx = matrix.get(0, 0) * x + matrix.get(0, 1) * y + matrix.get(0, 2) * z + matrix.get(0, 3) * w;
        float ny = matrix.get(1, 0) * x + matrix.get(1, 1) * y + matrix.get(1, 2) * z + matrix.get(1, 3) * w;
        float nz = matrix.get(2, 0) * x + matrix.get(2, 1) * y + matrix.get(2, 2) * z + matrix.get(2, 3) * w;
        float nw = matrix.get(3, 0) * x + matrix.get(3, 1) * y + matrix.get(3, 2) * z + matrix.get(3, 3) * w;
        x = nx;
        y = ny;
        z = nz;
        w = nw;
    }
}
