// Stand-in for the host game (Minecraft 1.16.5): an integer block position, written from the mod's calls alone.
package net.minecraft.util.math;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Direction;

public class BlockPos implements Comparable<BlockPos> {
    public static final BlockPos field_177992_a = new BlockPos(0, 0, 0);

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos(double x, double y, double z) {
        this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int func_177958_n() {
        return x;
    }

    public int func_177956_o() {
        return y;
    }

    public int func_177952_p() {
        return z;
    }

    /** This position moved by the given offsets. */
    public BlockPos func_177982_a(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    /** The neighbour one step towards the given side. */
    public BlockPos func_177972_a(Direction side) {
        return func_177982_a(side.stepX(), side.stepY(), side.stepZ());
    }

    public BlockPos func_177968_d() {
        return func_177982_a(0, 0, 1);
    }

    /** Squared distance between the two positions. */
    public double func_177951_i(BlockPos other) {
        // Plain corner-to-corner squared distance here; Minecraft first adds 0.5 to this
        // position's coordinates, so the same position gives 0.75 there and 0 here.
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The immutable form: positions here are always immutable. */
    public BlockPos func_185334_h() {
        return this;
    }

    /** Packs the position into one long (26 bits x, 26 bits z, 12 bits y). */
    public long func_218275_a() {
        return pack(x, y, z);
    }

    private static long pack(int x, int y, int z) {
        long packed = 0L;
        packed |= ((long) x & ((1L << XZ_BITS) - 1)) << (XZ_BITS + Y_BITS);
        packed |= ((long) z & ((1L << XZ_BITS) - 1)) << Y_BITS;
        packed |= (long) y & ((1L << Y_BITS) - 1);
        return packed;
    }

    /** The position packed by {@link #func_218275_a()}. */
    public static BlockPos func_218283_e(long packed) {
        int x = (int) (packed << (64 - XZ_BITS - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        return new BlockPos(x, y, z);
    }

    /** Every position of the box spanned by both corners, corners included. */
    public static Iterable<BlockPos> func_191531_b(int x1, int y1, int z1, int x2, int y2, int z2) {
        // Builds every position up front as a new immutable BlockPos, unlike Minecraft, whose
        // iterable lazily reuses one mutable position, so callers there must copy any they keep.
        List<BlockPos> all = new ArrayList<>();
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
                    all.add(new BlockPos(x, y, z));
                }
            }
        }
        return all;
    }

    /** Ordered by y, then z, then x. */
    @Override
    public int compareTo(BlockPos other) {
        if (y != other.y) return Integer.compare(y, other.y);
        if (z != other.z) return Integer.compare(z, other.z);
        return Integer.compare(x, other.x);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockPos pos && pos.x == x && pos.y == y && pos.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
