// Stand-in for the host game (Minecraft 1.16.5): a 4x4 transform matrix, written from the mod's calls alone.
package net.minecraft.util.math.vector;

public final class Matrix4f {
    private final float[] values = new float[16];

    /** The identity. */
    public Matrix4f() {
        // Identity here; Minecraft's no-argument constructor leaves all entries zero.
        for (int i = 0; i < 4; i++) {
            values[i * 4 + i] = 1.0F;
        }
    }

    public Matrix4f(Matrix4f other) {
        System.arraycopy(other.values, 0, values, 0, 16);
    }

    /** The entry at the row and column. */
    public float get(int row, int column) {
        return values[row * 4 + column];
    }

    public void set(int row, int column, float value) {
        values[row * 4 + column] = value;
    }
}
