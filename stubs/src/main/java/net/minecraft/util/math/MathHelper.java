// Stand-in for the host game (Minecraft 1.16.5): numeric helpers, written from the mod's calls alone.
package net.minecraft.util.math;

public final class MathHelper {
    private MathHelper() {}

    /** Linear interpolation from {@code start} to {@code end} by {@code delta}. */
    public static double func_219803_d(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static int func_76125_a(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float func_76126_a(float radians) {
        // Exact Math.sin here; Minecraft reads a precomputed table, so its results differ
        // slightly.
        return (float) Math.sin(radians);
    }

    public static float func_76134_b(float radians) {
        return (float) Math.cos(radians);
    }

    /** The angle in degrees brought into [-180, 180). */
    public static float func_76142_g(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }
}
