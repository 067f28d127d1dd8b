package telretra.editor.screen;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.Style;

import telretra.compat.canvas.Canvas;
import telretra.compat.text.Texts;
import telretra.editor.model.BlackBoxModel;

/**
 * Paints the black-box documentation viewer as a plain text panel. The rows
 * and their styles come from {@link BlackBoxModel}; this class wraps and trims
 * them to the panel and maps styles to theme colour roles.
 */
final class BlackBoxPanel {

    private BlackBoxPanel() { }

    /** The viewer's pixel width for the given screen width. */
    static int width(int screenWidth) {
        // Half the screen capped at 320 pixels, but never less than two fifths of it. A width of
        // 400 gives 200, 640 gives 320 and 1000 gives 400.
        return Math.max(screenWidth * 2 / 5, Math.min(320, screenWidth / 2));
    }

    /**
     * Translates one documentation row into display text: the literal prefix
     * first, then the translation for the key (if any) with the row's arguments.
     */
    static ITextComponent text(BlackBoxModel.Row row) {
        IFormattableTextComponent text = Texts.literal(row.prefix());
        // A row with an empty key shows only its literal prefix.
        return row.key().isEmpty() ? text
                : text.func_230529_a_(Texts.translatable(row.key(), row.arguments().toArray()));
    }

    /**
     * Paints the viewer into the rectangle {@code [left, right) x [top, bottom)} in
     * screen pixels: a panel fill, a focus-coloured outline while the viewer has
     * keyboard focus, then the rows - word-wrapped to the panel's inner width and
     * trimmed to what fits - each in the colour of its style.
     *
     * @param style the style applied to every row's text
     * @param scale the scale the text is drawn at
     */
    static void draw(Canvas canvas, FontRenderer font, Theme theme, Style style, float scale,
                     BlackBoxModel box, boolean reportHeld, boolean focused, int variable,
                     int left, int top, int right, int bottom) {
        canvas.fill(left, top, right, bottom, theme.color(Theme.Role.PANEL));
        if (focused) {
            canvas.outline(left, top, right - left, bottom - top, theme.color(Theme.Role.FOCUS));
        }
        // Font height plus one pixel of spacing. A row that wraps to n lines is n times this tall,
        // as the height computed below confirms.
        int rowHeight = font.field_78288_b + 1;
        // The 4 pixels are the 2-pixel inset on each side, and the row height is scaled because
        // the text is drawn scaled. A 100-pixel-high panel with a 9-pixel font at scale 1 holds 96
        // / 10 = 9 lines. The minimum of one keeps a tiny panel showing the focus row.
        int capacity = Math.max(1, (int) ((bottom - top - 4) / (rowHeight * scale)));
        // Wrapping happens before the scale is applied, so this width is in unscaled text units.
        int innerWidth = Math.max(1, (int) ((right - left - 4) / scale));
        // Splits a row into the lines it wraps to at the panel's inner width.
        Function<BlackBoxModel.Row, List<IReorderingProcessor>> split =
                row -> font.func_238425_b_(text(row).func_230532_e_().func_230530_a_(style), innerWidth);
        // Clipping just inside the border keeps the focus outline visible while rows that overflow
        // are cut off.
        canvas.clip(left + 1, top + 1, right - 1, bottom - 1);
        canvas.push();
        canvas.translate(left + 2, top + 2);
        canvas.scale(scale, scale);
        int y = 0;
        for (BlackBoxModel.Row row : shown(box, reportHeld, variable, capacity, row -> split.apply(row).size())) {
            List<IReorderingProcessor> lines = split.apply(row);
            int height = (lines.size() - 1) * rowHeight + font.field_78288_b + 1;
            if (row.style() == BlackBoxModel.Style.SELECTED) {
                canvas.fill(0, y - 1, innerWidth, y - 1 + height, theme.color(Theme.Role.SELECTION));
            } else if (row.style() == BlackBoxModel.Style.FOCUSED) {
                canvas.outline(0, y - 1, innerWidth, height, theme.color(Theme.Role.FOCUS));
            }
            for (IReorderingProcessor line : lines) {
                canvas.text(font, line, 0, y, color(theme, row.style()), false);
                y += rowHeight;
            }
        }
        // Undone in the reverse order of the setup above.
        canvas.pop();
        canvas.unclip();
    }

    /**
     * Rows actually drawn: the model's page, requested again with fewer rows
     * when wrapping adds extra lines, then trimmed from the front so that the
     * focused, viewed or selected row stays within {@code capacity} lines.
     */
    static List<BlackBoxModel.Row> shown(BlackBoxModel box, boolean reportHeld, int variable,
                                         int capacity, ToIntFunction<BlackBoxModel.Row> lines) {
        List<BlackBoxModel.Row> rows = box.rows(reportHeld, capacity, variable);
        // Extra lines added by wrapping, beyond one line per row.
        int wrapped = rows.stream().mapToInt(lines).sum() - rows.size();
        if (wrapped > 0) {
            // Asking for fewer rows leaves room for the wrapped lines. The new page may wrap
            // differently, and the trimming below absorbs that.
            rows = box.rows(reportHeld, capacity - wrapped, variable);
        }
        int focus = focus(rows, BlackBoxModel.Style.FOCUSED);
        if (focus < 0) {
            focus = focus(rows, BlackBoxModel.Style.VIEWED);
        }
        if (focus < 0) {
            // otherwise the selected row, or the first row
            focus = Math.max(0, focus(rows, BlackBoxModel.Style.SELECTED));
        }
        int first = 0;
        // Lines used up to and including the focus row.
        int end = rows.subList(0, focus + 1).stream().mapToInt(lines).sum();
        // Drops leading rows until the focus row's last line fits, but never drops the focus row
        // itself. Rows after it may overflow and are clipped when drawn. With capacity 5 and three
        // 2-line rows focused on the last, end is 6, so the first row goes and end becomes 4.
        while (end > capacity && first < focus) {
            end -= lines.applyAsInt(rows.get(first++));
        }
        return rows.subList(first, rows.size());
    }

    /**
     * Index of the first row with the given style, or -1 when no row has it.
     */
    private static int focus(List<BlackBoxModel.Row> rows, BlackBoxModel.Style style) {
        for (int i = 0; i < rows.size(); ++i) {
            if (rows.get(i).style() == style) return i;
        }
        return -1;
    }

    /** Maps a row style to its theme colour role. */
    private static int color(Theme theme, BlackBoxModel.Style style) {
        switch (style) {
            case TITLE:
            case TEXT:
            case SELECTED:
            case FOCUSED:
                return theme.color(Theme.Role.TEXT);
            case HEADING:
                return theme.color(Theme.Role.STATUS);
            case FAULT:
                return theme.color(Theme.Role.ERROR);
            case WARNING:
                return theme.color(Theme.Role.WARNING);
            case GREYED:
                return theme.color(Theme.Role.LINE_NUMBER);
            case VIEWED:
                return theme.color(Theme.Role.NOTE);
            default:
                // Reached only if BlackBoxModel.Style gains a constant not handled here.
                throw new IncompatibleClassChangeError();
        }
    }
}
