package telretra.editor.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.ITextProperties;
import net.minecraft.util.text.LanguageMap;
import net.minecraft.util.text.Style;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.Narration;
import telretra.compat.text.Texts;

/**
 * A read-only, multi-line, word-wrapping block of text.
 *
 * <p>It has two modes of use. As a <em>label</em> ({@link #setFocusable}{@code (false)}) it is
 * passive and cannot take focus: it sizes itself to its text, can be narrowed with
 * {@link #setMaxWidth} and truncated with {@link #setMaxRows}. As a <em>focusable display</em>
 * ({@link #setFocusable}{@code (true)}) it is padded, takes the full maximum width when one is set,
 * and can hold focus.
 */
public class WrappedText extends AbstractTelretraWidget {

    /**
     * Rows are spaced this many pixels apart; height() is rows times this plus padding, so three
     * lines with padding 4 give 3 * 9 + 8 = 35.
     */
    private static final int LINE_HEIGHT = 9;

    private static final int PADDING = 4;

    private static final int WHITE = 0xFFFFFFFF;

    private static final ITextComponent ELLIPSIS = Texts.literal("...");

    private final FontRenderer font;

    private ITextComponent message;

    /**
     * Integer.MAX_VALUE is the unbounded sentinel. split(), textWidth() and width() all test for
     * it exactly, so it must stay unchanged.
     */
    private int maxWidth = Integer.MAX_VALUE;

    private int maxRows = Integer.MAX_VALUE;

    private boolean centered;

    private boolean focusable;

    private @Nullable List<Line> lines;

    @RecordInfo({"text", "width"})
    private record Line(IReorderingProcessor text, int width) {}

    public WrappedText(int x, int y, ITextComponent message, FontRenderer font) {
        super(x, y, 0, 0);
        this.font = font;
        this.message = message;
    }

    // Setters ------------------------------------------------------------------------------------

    /**
     * Bounds the width available to the text. Text wraps to this width (less any padding), and an
     * unfocusable text is sized to what it actually occupies within it. {@link Integer#MAX_VALUE}
     * (the default) means unbounded — the text sizes to its own natural width.
     */
    public WrappedText setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        // Clearing the cache makes the next lines() call re-wrap to the new width.
        this.lines = null;
        return this;
    }

    /** Caps the number of rendered lines; the last one truncates with {@code ...}. */
    public WrappedText setMaxRows(int maxRows) {
        this.maxRows = maxRows;
        this.lines = null;
        return this;
    }

    /** Centres every line horizontally. Centring spans the whole widget, so it suits a focusable text. */
    public WrappedText setCentered(boolean centered) {
        // Centring only moves lines when drawn and does not change how they wrap, so the cached
        // lines stay valid.
        this.centered = centered;
        return this;
    }

    /**
     * Makes the text focusable. A focusable text takes the full width offered to it and can hold
     * focus; an unfocusable one is a passive label sized tightly to its text.
     */
    public WrappedText setFocusable(boolean focusable) {
        this.focusable = focusable;
        // Focus changes the padding and so the wrap width, so the cache is dropped.
        this.lines = null;
        return this;
    }

    public ITextComponent getMessage() {
        return this.message;
    }

    public void setMessage(ITextComponent message) {
        this.message = message;
        this.lines = null;
    }

    // Layout -------------------------------------------------------------------------------------

    private int padding() {
        return this.focusable ? PADDING : 0;
    }

    /** Splits the message into wrapped (and possibly truncated) lines, measured once and cached. */
    private List<Line> lines() {
        List<Line> cached = this.lines;
        if (cached == null) {
            cached = split();
            this.lines = cached;
        }
        return cached;
    }

    private List<Line> split() {
        // The sentinel is passed through unchanged so unbounded text never wraps. Otherwise
        // padding comes off both sides: a focusable text capped at 200 wraps at 192.
        int wrapAt = this.maxWidth == Integer.MAX_VALUE ? this.maxWidth : this.maxWidth - 2 * padding();
        List<ITextProperties> wrapped = this.font.func_238420_b_().func_238362_b_(this.message, wrapAt, Style.field_240709_b_);
        // A row cap of 0 keeps no lines, leaving only the padding in height().
        int rows = Math.min(wrapped.size(), this.maxRows);
        List<Line> result = new ArrayList<>(rows);
        for (int i = 0; i < rows; i++) {
            ITextProperties row = wrapped.get(i);
            // Only the last kept row gets an ellipsis, and only when more wrapped rows were cut off,
            // so a text that exactly fills the row cap is left as it is.
            if (i == rows - 1 && rows == this.maxRows && rows != wrapped.size()) {
                // The row is cut short by the ellipsis's width so the two together fit where the
                // row did. A 120-pixel row with a 9-pixel ellipsis is clipped to 111.
                ITextProperties clipped = this.font.func_238417_a_(row, this.font.func_238414_a_(row) - this.font.func_238414_a_(ELLIPSIS));
                // The ellipsis takes the message's own style so it matches the text it ends.
                row = ITextProperties.func_240655_a_(clipped, ELLIPSIS.func_230532_e_().func_240703_c_(this.message.func_150256_b()));
            }
            // Each line is turned into the ordered form the font measures and draws.
            IReorderingProcessor text = LanguageMap.func_74808_a().func_241870_a(row);
            // Widths are measured once here, so textWidth() and renderWidget() reuse them without
            // measuring again.
            result.add(new Line(text, this.font.func_243245_a(text)));
        }
        return result;
    }

    /** The width the text occupies — the widest line, bounded by {@linkplain #setMaxWidth the cap}. */
    private int textWidth() {
        int widest = 0;
        for (Line line : lines()) {
            widest = Math.max(widest, line.width());
        }
        // The padding is taken off the cap here and added back by width(), so a bounded label is
        // never wider than maxWidth.
        int cap = this.maxWidth == Integer.MAX_VALUE ? widest : this.maxWidth - 2 * padding();
        return Math.min(widest, cap);
    }

    // Sizing contract ----------------------------------------------------------------------------

    @Override
    public int width() {
        // A focusable text fills the width offered to it.
        if (this.focusable && this.maxWidth != Integer.MAX_VALUE) {
            // A focusable, bounded text reports the full maximum width however short its lines
            // are.
            return this.maxWidth;
        }
        return textWidth() + 2 * padding();
    }

    @Override
    public int height() {
        return lines().size() * LINE_HEIGHT + 2 * padding();
    }

    @Override
    public boolean isActive() {
        return isVisible() && this.focusable;
    }

    @Override
    public boolean isFocusable() {
        return this.focusable;
    }

    // Input --------------------------------------------------------------------------------------

    // No text input: a passive display. Only a focusable text can be clicked onto.

    @Override
    public boolean mouseClicked(MouseInput input) {
        // A click is consumed only when the text can take focus, is visible, and is hit with the
        // left button.
        return isActive() && input.isLeft() && isMouseOver(input.x(), input.y());
    }

    // Rendering ----------------------------------------------------------------------------------

    @Override
    protected void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        // Focus ring: a hairline around the bounds.
        if (isFocused()) {
            canvas.outline(x(), y(), width(), height(), WHITE);
        }

        int row = y() + padding();
        for (Line line : lines()) {
            // A centred line is placed around the middle of the whole widget. With width 100 and a
            // 40-pixel line it starts at x + 30.
            int lineX = this.centered ? x() + width() / 2 - line.width() / 2 : x() + padding();
            canvas.text(this.font, line.text(), lineX, row, WHITE, true);
            row += LINE_HEIGHT;
        }
    }

    @Override
    protected void narrateWidget(Narration out) {
        // A passive label narrates nothing.
        if (this.focusable) {
            out.add(Narration.Kind.TITLE, this.message);
        }
    }
}
