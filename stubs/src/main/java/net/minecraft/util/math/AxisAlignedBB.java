// Stand-in for the host game (Minecraft 1.16.5): an axis-aligned box, written from the mod's calls alone.
package net.minecraft.util.math;

public class AxisAlignedBB {
    public final double field_72340_a;
    public final double field_72338_b;
    public final double field_72339_c;
    public final double field_72336_d;
    public final double field_72337_e;
    public final double field_72334_f;

    public AxisAlignedBB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_72340_a = Math.min(x1, x2);
        this.field_72338_b = Math.min(y1, y2);
        this.field_72339_c = Math.min(z1, z2);
        this.field_72336_d = Math.max(x1, x2);
        this.field_72337_e = Math.max(y1, y2);
        this.field_72334_f = Math.max(z1, z2);
    }

    /** The unit cube of the block. */
    public AxisAlignedBB(BlockPos pos) {
        this(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(),
                pos.func_177958_n() + 1, pos.func_177956_o() + 1, pos.func_177952_p() + 1);
    }

    public AxisAlignedBB(BlockPos a, BlockPos b) {
        this(a.func_177958_n(), a.func_177956_o(), a.func_177952_p(),
                b.func_177958_n(), b.func_177956_o(), b.func_177952_p());
    }

    /** The smallest box holding both. */
    public AxisAlignedBB func_111270_a(AxisAlignedBB other) {
        return new AxisAlignedBB(
                Math.min(field_72340_a, other.field_72340_a), Math.min(field_72338_b, other.field_72338_b), Math.min(field_72339_c, other.field_72339_c),
                Math.max(field_72336_d, other.field_72336_d), Math.max(field_72337_e, other.field_72337_e), Math.max(field_72334_f, other.field_72334_f));
    }

    /** The box grown by {@code amount} on every side. */
    public AxisAlignedBB func_186662_g(double amount) {
        return new AxisAlignedBB(field_72340_a - amount, field_72338_b - amount, field_72339_c - amount,
                field_72336_d + amount, field_72337_e + amount, field_72334_f + amount);
    }

    /** The box moved by the offsets. */
    public AxisAlignedBB move(double dx, double dy, double dz) {
        return new AxisAlignedBB(field_72340_a + dx, field_72338_b + dy, field_72339_c + dz,
                field_72336_d + dx, field_72337_e + dy, field_72334_f + dz);
    }

    /** Whether the two boxes overlap (touching faces do not). */
    public boolean intersects(AxisAlignedBB other) {
        return field_72340_a < other.field_72336_d && field_72336_d > other.field_72340_a
                && field_72338_b < other.field_72337_e && field_72337_e > other.field_72338_b
                && field_72339_c < other.field_72334_f && field_72334_f > other.field_72339_c;
    }

    @Override
    public boolean equals(Object other) {
        // Coordinates are compared with ==, so here 0.0 equals -0.0 and a NaN corner never
        // matches, unlike Minecraft's box, which compares each coordinate with Double.compare and
        // so does the reverse in both cases.
        return other instanceof AxisAlignedBB box
                && box.field_72340_a == field_72340_a && box.field_72338_b == field_72338_b && box.field_72339_c == field_72339_c
                && box.field_72336_d == field_72336_d && box.field_72337_e == field_72337_e && box.field_72334_f == field_72334_f;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[] {field_72340_a, field_72338_b, field_72339_c, field_72336_d, field_72337_e, field_72334_f});
    }

    @Override
    public String toString() {
        return "AABB[" + field_72340_a + ", " + field_72338_b + ", " + field_72339_c + "] -> [" + field_72336_d + ", " + field_72337_e + ", " + field_72334_f + "]";
    }
}
