package telretra.editor.screen;

import net.minecraft.util.text.Color;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;

import telretra.compat.canvas.Canvas;

/** The interface's colours and metrics, named once. */
public final class TelretraStyle {

    // Surfaces.
    public static final int PANEL = 0xE010161C;

    public static final int EDGE = 0xFF5B6B7F;

    // Text.
    public static final int HEADING = 0xFF5CF2FF;

    public static final int MUTED = 0xFF8FA3B8;

    public static final int ACCENT = 0xFF8A5CF2;

    // Meaning.
    public static final int AVAILABLE = 0xFFFFC000;

    public static final int DONE = 0xFF5FBF5F;

    public static final int LINK = 0xFF7F7F7F;

    // Identity.
    public static final int MINER = 0xFFE8A33C;

    public static final int BUILDER = 0xFF3C7BE8;

    public static final int FARMER = 0xFF4FBF4A;

    // Text over those colours.
    public static final int MINER_TEXT = 0xFFF8D07A;

    public static final int BUILDER_TEXT = 0xFF86B2F7;

    public static final int FARMER_TEXT = 0xFF92E28A;

    private TelretraStyle() {}

    /** The panel frame: a dark fill under a one-pixel outline in {@link #EDGE}. */
    public static void panel(Canvas canvas, int x, int y, int w, int h) {
        // The fill comes first so the outline is drawn over its edge.
        canvas.fill(x, y, x + w, y + h, PANEL);
        canvas.outline(x, y, w, h, EDGE);
    }

    /** The style every panel heading carries. */
    public static IFormattableTextComponent heading(ITextComponent text) {
        return text.func_230532_e_().func_240700_a_(style -> style.func_240718_a_(Color.func_240743_a_(HEADING)));
    }

    /** Draws progress toward {@code total} as an outlined bar filled in {@link #ACCENT}. */
    public static void bar(Canvas canvas, int x, int y, int w, int done, int total) {
        canvas.outline(x, y, w, BAR_HEIGHT, EDGE);
        int filled = filled(w, done, total);
        // The fill sits one pixel inside the outline on every side.
        if (filled > 0) canvas.fill(x + 1, y + 1, x + 1 + filled, y + BAR_HEIGHT - 1, ACCENT);
    }

    private static final int BAR_HEIGHT = 6;

    /** Width of the fill inside the one-pixel outline, with {@code done} clamped to [0, total]. */
    static int filled(int w, int done, int total) {
        // A zero or negative total draws an empty bar rather than dividing by zero.
        if (total <= 0) return 0;
        // Multiplying before dividing keeps precision. With w 50, done 3 and total 4, the fill is
        // 48 * 3 / 4 = 36. A done above total fills the full width.
        return (w - 2) * Math.max(0, Math.min(done, total)) / total;
    }
}
