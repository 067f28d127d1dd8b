/*
 * Turns the number of bytes a libc call handles into extra cycles, rounding each started word up.
 */
package telretra.lang.libc;

/**
 * The cycles a libc call charges on top of its declared cost for the bytes it walks, copies or
 * writes.
 */
final class Costs {

    /** Bytes covered by one extra cycle. */
    static final int BYTES_PER_CYCLE = 8;

    private Costs() {}

    /** One cycle per started 8-byte word: 0 bytes cost nothing, 1 to 8 cost one, 9 cost two. */
    static long perBytes(long bytes) {
        // Adding 7 before dividing rounds up, so 17 bytes cost (17 + 7) / 8 = 3 cycles.
        return bytes <= 0 ? 0 : (bytes + BYTES_PER_CYCLE - 1) / BYTES_PER_CYCLE;
    }
}
