// Stand-in for the host game (Minecraft 1.16.5): a chunk column position, written from the mod's calls alone.
package net.minecraft.util.math;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    /** The chunk packed by {@link #func_77272_a}. */
    public ChunkPos(long packed) {
        this(func_212578_a(packed), func_212579_b(packed));
    }

    /** Packs chunk x into the low 32 bits and chunk z into the high ones. */
    public static long func_77272_a(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public static int func_212578_a(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    public static int func_212579_b(long packed) {
        return (int) (packed >>> 32 & 0xFFFFFFFFL);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos pos && pos.x == x && pos.z == z;
    }

    @Override
    public int hashCode() {
        // Hashes the packed long, unlike Minecraft's own mixing of x and z; hashed iteration order
        // may differ.
        return Long.hashCode(func_77272_a(x, z));
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
