package telretra.editor.screen;

/**
 * The geometry of the split view: the blocks on the left and the code on the right, the border
 * between them placed in thousandths of the width they share, and dragged or double-clicked.
 */
final class SplitLayout {

    /** The narrowest either side may be for the split to be shown. */
    static final int MIN_SIDE = 120;
    /** The gap between the blocks and the code, where the border is drawn. */
    static final int GAP = 2;
    /** How far from the border a press still grabs it. */
    static final int GRAB = 2;
    /** The most milliseconds between two presses that make a double click. */
    static final long DOUBLE_CLICK_MILLIS = 400L;
    /** The range a split is kept in, as the settings load it. */
    static final int MIN_PERMILLE = 100;
    static final int MAX_PERMILLE = 900;

    private SplitLayout() {
    }

    /** The right edge of the blocks for a split of {@code permille} between {@code left} and {@code right}. */
    static int blocksRight(int left, int right, int permille) {
        return left + Math.max(0, right - left) * permille / 1000;
    }

    /** Whether both the blocks and the code keep at least {@link #MIN_SIDE} pixels. */
    static boolean fits(int left, int right, int permille) {
        int border = blocksRight(left, right, permille);
        return border - left >= MIN_SIDE && right - border - GAP >= MIN_SIDE;
    }

    /** Whether {@code x} grabs the border that follows the blocks ending at {@code blocksRight}. */
    static boolean onBorder(int x, int blocksRight) {
        return x >= blocksRight - GRAB && x <= blocksRight + GAP + GRAB;
    }

    /** Whether a press at {@code now} follows the one at {@code pressedAt} ({@code -1} for none) as a double click. */
    static boolean doubleClick(long pressedAt, long now) {
        return pressedAt >= 0 && now - pressedAt <= DOUBLE_CLICK_MILLIS;
    }

    /** The split that puts the border at {@code x}, kept within the range the settings allow. */
    static int permilleAt(int left, int right, int x) {
        int width = Math.max(1, right - left);
        int permille = (int) ((long) (x - left) * 1000 / width);
        return Math.max(MIN_PERMILLE, Math.min(MAX_PERMILLE, permille));
    }
}
