/*
 * Computes how high each console text line floats above its block, so the lines stack upward from
 * just over the block's top.
 */
package telretra.compat.render;

/** Where the console's floating lines stand above their block. */
final class ConsoleLayout
{
    /** The lowest line's height above the block's base, in blocks: just over its top. */
    private static final double BASE = 1.25D;

    /** One line's height: a 10-unit text line at the 0.025 label scale. */
    private static final double LINE = 0.25D;

    private ConsoleLayout() {}

    /**
     * The height of line {@code index} of {@code count}: the last line is the lowest and each
     * earlier line stands one line higher.
     */
    static double height(int index, int count)
    {
        // With 3 lines: index 2 is at 1.25, index 1 at 1.5 and index 0 at 1.75.
        return BASE + (count - 1 - index) * LINE;
    }
}
