/*
 * Holds only static drawing and hit-testing helpers that share geometry with BlocksView and
 * BlockLayout, so what is drawn and what is hit agree. drawPalette passes the visible row count to
 * the view, and drawBlocks passes the panel size and refills the caller's list of drawn blocks.
 * The hit tests then read the view's scroll, panel width and menu position, and markerAt and
 * cutSentence read that list. Palette rows and menu items use the fixed ROW height. The plane is
 * drawn in layout coordinates under a zoom and scroll transform, while the hit tests convert
 * through screenX and screenY.
 */
package telretra.editor.screen;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

import telretra.common.terminal.Marker;
import telretra.compat.canvas.Canvas;
import telretra.editor.blocks.BlockDrag;
import telretra.editor.blocks.BlockLayout;
import telretra.editor.blocks.FieldEditor;
import telretra.lang.blocks.PaletteCategory;

/**
 * Draws the blocks side of the editor, and answers which palette row, menu item or dropdown
 * choice lies under a point: the palette column on the left, the block plane beside it with its
 * markers, debugger lines, drop indicator, open field, dropdown and menu. Every position a caller
 * passes to the {@code ...At} methods is relative to the top left corner of the area it names.
 */
final class BlocksPanel {

    /** Height of a palette row, a menu item and a dropdown choice. */
    static final int ROW = 11;
    /** Width of the block menu, as {@link BlocksView#openMenu} clamps it. */
    static final int MENU_WIDTH = 156;
    /** Height of the horizontal scroll bar under the plane. */
    static final int SCROLL_BAR = 4;
    /** Inner padding of palette rows. */
    private static final int PAD = 3;
    /** Darkening laid over a field, a body and an empty socket. */
    private static final int INSET = 0x40000000;
    /** Greying laid over a block the profile does not allow yet. */
    private static final int LOCKED_VEIL = 0x80808080;

    private BlocksPanel() {
    }

    /** How the panel draws and measures text, in the caller's font and style. */
    interface Ink {
        void text(String text, int x, int y, int argb);

        /**
         * Results are compared with column and menu widths in canvas pixels, so the units must
         * match.
         */
        int width(String text);
    }

    // ----------------------------------------------------------------------------- palette

    /** How many palette rows fit a column {@code height} pixels high. */
    static int paletteRows(int height) {
        // Never fewer than one row, even for a column shorter than ROW; a 100-pixel column gives 9
        // rows.
        return Math.max(1, height / ROW);
    }

    /** The palette row at {@code y} in a column showing {@code visible} rows, or -1. */
    static int paletteRowAt(BlocksView shown, int y, int visible) {
        // Negative y is rejected explicitly because integer division rounds toward zero, so y = -5
        // would otherwise land in slot 0.
        if (y < 0) {
            return -1;
        }
        int slot = y / ROW;
        int row = shown.rowScroll() + slot;
        // Both the slot and the list size are checked. y = 30 with rowScroll 4 gives slot 2 and
        // row 6, which counts only if visible exceeds 2 and at least 7 rows exist.
        return slot < visible && row < shown.rows().size() ? row : -1;
    }

    /** The text a palette row shows in front of its label. */
    private static String prefix(BlocksView.Row row) {
        // Headers get the category glyph and a space, and other rows get two spaces, so entries
        // sit indented under their header.
        return row.header() ? Theme.glyph(row.category()) + " " : "  ";
    }

    /**
     * The full label of the palette row at {@code y} when the column {@code width} pixels wide cut
     * it short, or {@code null}.
     */
    static @Nullable String cutRow(BlocksView shown, Function<BlocksView.Row, String> label, Ink ink,
            int width, int y, int visible) {
        int index = paletteRowAt(shown, y, visible);
        if (index < 0) {
            return null;
        }
        BlocksView.Row row = shown.rows().get(index);
        String text = label.apply(row);
        // The test uses the same prefix and padding as drawPalette, so the full label is offered
        // exactly when the drawn row was ellipsised; the label is returned without its prefix.
        return ink.width(prefix(row) + text) > width - PAD * 2 ? text : null;
    }

    /**
     * Draws the palette column: a header per category with its glyph, the open category's rows in
     * its colour, the selected row framed while the column has the focus, and the fit note at the
     * bottom when the rows are fitted to a slot.
     */
    static void drawPalette(Canvas canvas, Ink ink, Theme theme, BlocksView shown,
            Function<BlocksView.Row, String> label, @Nullable String fitsNote,
            int left, int top, int right, int bottom, boolean focused) {
        canvas.fill(left, top, right, bottom, theme.color(Theme.Role.PANEL));
        int visible = paletteRows(bottom - top);
        // The view is told the visible count before rowScroll is read below.
        shown.scrollRows(visible);
        // The fit note takes the bottom slot, so one row fewer is drawn.
        int shownRows = fitsNote != null ? visible - 1 : visible;
        canvas.clip(left, top, right, bottom);
        List<BlocksView.Row> rows = shown.rows();
        for (int slot = 0; slot < shownRows && shown.rowScroll() + slot < rows.size(); slot++) {
            int index = shown.rowScroll() + slot;
            BlocksView.Row row = rows.get(index);
            int y = top + slot * ROW;
            int color;
            // Headers are plain text, and rows with a positive locked() value use the locked
            // colour with no fill. Only the remaining entries get a bar in their category's
            // colour.
            if (row.header()) {
                color = theme.color(Theme.Role.TEXT);
            } else if (row.locked() > 0) {
                color = theme.color(Theme.Role.LOCKED);
            } else {
                // The bar stops at y + ROW - 1, which leaves a one-pixel gap between consecutive
                // rows.
                canvas.fill(left + PAD, y, right - PAD, y + ROW - 1, theme.blockFill(row.category()));
                color = theme.blockInk(row.category());
            }
            ink.text(cut(ink, prefix(row) + label.apply(row), right - left - PAD * 2), left + PAD, y + 1, color);
            // The frame is drawn only while the column has the focus, so an unfocused palette
            // shows no current row.
            if (index == shown.row() && focused) {
                canvas.outline(left + 1, y, right - left - 2, ROW, theme.color(Theme.Role.FOCUS));
            }
        }
        if (fitsNote != null) {
            // Placed at bottom - ROW + 1, in the slot that shownRows left free.
            ink.text(cut(ink, fitsNote, right - left - PAD * 2), left + PAD, bottom - ROW + 1,
                    theme.color(Theme.Role.STATUS));
        }
        canvas.unclip();
        if (focused) {
            canvas.outline(left, top, right - left, bottom - top, theme.color(Theme.Role.FOCUS));
        }
    }

    /** {@code text} cut with an ellipsis to {@code width} pixels. */
    private static String cut(Ink ink, String text, int width) {
        // Text that fits is returned unchanged, with no ellipsis.
        if (ink.width(text) <= width) {
            return text;
        }
        int end = text.length();
        // Drops one character at a time from the end and measures each try with the ellipsis
        // attached. If even the ellipsis alone is too wide, end reaches 0 and only the ellipsis is
        // returned.
        while (end > 0 && ink.width(text.substring(0, end) + "\u2026") > width) {
            end--;
        }
        return text.substring(0, end) + "\u2026";
    }

    // ----------------------------------------------------------------------------- the plane

    /**
     * Draws the block plane between {@code left} and {@code right}: every block that reaches the
     * view (collected into {@code scratch}), then the drop indicator, the open field with its
     * dropdown, the block menu and the scroll bar.
     */
    static void drawBlocks(Canvas canvas, Ink ink, Theme theme, BlocksView shown,
            Function<BlocksView.Action, String> menuLabel, List<BlockLayout.Placed> scratch,
            int left, int top, int right, int bottom, boolean focused) {
        int width = right - left;
        int height = bottom - top;
        BlockLayout layout = shown.layout();
        // The view gets the full panel size, while the layout's viewport loses SCROLL_BAR pixels
        // at the bottom for the bar.
        shown.setPanel(width, height);
        layout.setViewport(width, height - SCROLL_BAR);
        // scratch is refilled here with the blocks that reach the viewport, and the same list is
        // later passed to markerAt and cutSentence.
        layout.visible(scratch);
        canvas.fill(left, top, right, bottom, theme.color(Theme.Role.BACKGROUND));
        canvas.clip(left, top, right, bottom);
        // The order matters: move to the panel corner, scale by the zoom percent, then shift by
        // the scroll, so the scroll is in layout units. At zoom 150 and scrollX 40, layout x 40
        // lands on the panel's left edge and layout x 50 lands 15 pixels to its right.
        canvas.push();
        canvas.translate(left, top);
        float scale = layout.zoom() / 100f;
        canvas.scale(scale, scale);
        canvas.translate(-layout.scrollX(), -layout.scrollY());
        for (BlockLayout.Placed placed : scratch) {
            // The block is drawn first so that the veil, stop bar, breakpoint square, marker
            // outline and selection frame lie over it, in that order.
            drawBox(canvas, ink, theme, placed, shown.category(placed.path(), placed.box().kind()));
            BlockLayout.Box box = placed.box();
            int x = box.x();
            int y = placed.top() + box.y();
            if (shown.locked(placed.path())) {
                canvas.fill(x, y, x + box.width(), y + box.height(), LOCKED_VEIL);
            }
            if (shown.stopped(placed.path())) {
                canvas.fill(x, y, x + 2, y + box.height(), theme.color(Theme.Role.CARET));
            }
            if (shown.breakpoint(placed.path())) {
                // A 3-by-3 square set one pixel in from the block's top left corner.
                canvas.fill(x + 1, y + 1, x + 4, y + 4, theme.color(Theme.Role.ERROR));
            }
            Marker marker = shown.marker(placed.path());
            if (marker != null) {
                canvas.outline(x, y, box.width(), box.height(),
                        theme.color(marker.error() ? Theme.Role.ERROR : Theme.Role.WARNING));
            }
            if (shown.selected(placed.path().steps())) {
                // The selection frame sits one pixel outside the block, so it does not cover the
                // marker outline on the block's edge.
                canvas.outline(x - 1, y - 1, box.width() + 2, box.height() + 2, theme.color(Theme.Role.FOCUS));
            }
        }
        BlockDrag drag = shown.dragging();
        Optional<BlockDrag.Target> target = drag == null ? Optional.empty() : drag.target();
        // The width is at least 2, and the bar runs one pixel above and below the target, so a
        // target with zero width and height still shows as a 2-by-3 bar.
        target.ifPresent(at -> canvas.fill(at.x(), at.y() - 1, at.x() + Math.max(2, at.width()),
                at.y() + Math.max(1, at.height()) + 1, theme.color(Theme.Role.FOCUS)));
        // Everything after pop is in unscaled panel pixels, so the field, the menu and the scroll
        // bar keep their size at any zoom.
        canvas.pop();
        if (shown.outside() && drag != null) {
            canvas.cursor(Canvas.Cursor.NOT_ALLOWED);
        }
        FieldEditor editing = shown.field();
        if (editing != null) {
            drawField(canvas, ink, theme, shown, editing, left, top);
        }
        drawMenu(canvas, ink, theme, shown, menuLabel, left, top);
        // Content width is converted to screen pixels with the same zoom percent, and the bar
        // appears only when the content overflows the panel.
        int content = layout.contentWidth() * layout.zoom() / 100;
        if (content > width) {
            int barY = bottom - SCROLL_BAR;
            canvas.fill(left, barY, right, bottom, theme.color(Theme.Role.GUTTER));
            // The thumb is proportional to the visible fraction, with a minimum of 8: width 200
            // and content 800 give 50.
            int thumb = Math.max(8, width * width / content);
            // With width 200, content 800, thumb 50, zoom 100 and scrollX 300, the offset is 150 *
            // 300 / 600 = 75. Content exceeds width here, so the divisor is positive.
            int thumbX = left + (width - thumb) * layout.scrollX() * layout.zoom() / 100 / Math.max(1, content - width);
            // The thumb's right end is clamped to the panel's right edge.
            canvas.fill(thumbX, barY, Math.min(right, thumbX + thumb), bottom, theme.color(Theme.Role.LINE_NUMBER));
        }
        canvas.unclip();
        if (focused) {
            canvas.outline(left, top, width, height, theme.color(Theme.Role.FOCUS));
        }
    }

    /** Draws one block in its category's colour, at layout coordinates: frame, bodies, then pieces. */
    static void drawBox(Canvas canvas, Ink ink, Theme theme, BlockLayout.Placed placed, PaletteCategory category) {
        BlockLayout.Box box = placed.box();
        int top = placed.top();
        int x = box.x();
        int y = top + box.y();
        // RAW blocks take the panel and text colours instead of a category's.
        int fill = box.shape() == BlockLayout.Shape.RAW ? theme.color(Theme.Role.PANEL) : theme.blockFill(category);
        int text = box.shape() == BlockLayout.Shape.RAW ? theme.color(Theme.Role.TEXT) : theme.blockInk(category);
        canvas.fill(x, y, x + box.width(), y + box.height(), fill);
        if (box.shape() == BlockLayout.Shape.HAT) {
            // HAT blocks get a one-pixel line in the text colour along their top.
            canvas.fill(x, y, x + box.width(), y + 1, text);
        }
        for (BlockLayout.Mouth mouth : box.mouths()) {
            // Mouths are shaded with the translucent INSET over the fill. Like pieces, their y is
            // relative to the record's top.
            canvas.fill(mouth.x(), top + mouth.y(), mouth.x() + mouth.width(), top + mouth.y() + mouth.height(), INSET);
        }
        for (BlockLayout.Piece piece : box.pieces()) {
            int px = piece.x();
            int py = top + piece.y();
            switch (piece.kind()) {
                case WORD -> ink.text(piece.text(), px, py + 1, text);
                // Hints keep the text colour's RGB with the alpha replaced by 0xA0, so they read
                // as dimmer text.
                case HINT -> ink.text(piece.text(), px, py + 1, (text & 0x00FFFFFF) | 0xA0000000);
                case FIELD -> {
                    // The shade reaches one pixel beyond each side of the field's text.
                    canvas.fill(px - 1, py, px + piece.width() + 1, py + piece.height(), INSET);
                    for (int line = 0; line < piece.lines().size(); line++) {
                        ink.text(piece.lines().get(line), px, py + 1 + line * (piece.height() / piece.lines().size()), text);
                    }
                }
                // Empty sockets are only outlined, not filled.
                case EMPTY -> canvas.outline(px, py, piece.width(), piece.height(), text);
            }
        }
    }

    /** The screen bounds of the open field, relative to the plane: x, y, width, height. */
    private static int @Nullable [] fieldBounds(BlocksView shown, FieldEditor editing) {
        BlockLayout layout = shown.layout();
        // The result is null when the layout has no record for the field's block or the block has
        // no FIELD piece with the editor's index. In that case drawField draws nothing and
        // dropdownRowAt hits nothing.
        Optional<BlockLayout.Placed> placed = layout.placed(editing.block());
        if (placed.isEmpty()) {
            return null;
        }
        for (BlockLayout.Piece piece : placed.get().box().pieces()) {
            if (piece.kind() == BlockLayout.PieceKind.FIELD && piece.index() == editing.field()) {
                int x = layout.screenX(piece.x());
                int y = layout.screenY(placed.get().top() + piece.y());
                // Width and height are differences of converted corners rather than scaled sizes,
                // so they match the zoomed drawing to the pixel.
                return new int[] {x, y, layout.screenX(piece.x() + piece.width()) - x,
                        layout.screenY(placed.get().top() + piece.y() + piece.height()) - y};
            }
        }
        return null;
    }

    /** The width of the dropdown under the open field, measured with {@code width}. */
    private static int dropdownWidth(FieldEditor editing, ToIntFunction<String> width, int fieldWidth) {
        // Starting from the field's width keeps the list at least as wide as the field. PAD is
        // then added on both sides, so a 40-pixel field with a widest choice of 60 gives 66.
        int widest = fieldWidth;
        for (String choice : editing.choices()) {
            widest = Math.max(widest, width.applyAsInt(choice));
        }
        return widest + PAD * 2;
    }

    /** The dropdown choice of the open field at a point of the plane, or -1. */
    static int dropdownRowAt(BlocksView shown, ToIntFunction<String> width, int x, int y) {
        FieldEditor editing = shown.field();
        if (editing == null || editing.choices().isEmpty()) {
            return -1;
        }
        int[] field = fieldBounds(shown, editing);
        if (field == null) {
            return -1;
        }
        // Choices start one pixel below the field's bottom, the same offset drawField uses.
        int top = field[1] + field[3] + 1;
        // The width function must match the Ink used for drawing, or the hit area and the drawn
        // list will disagree.
        if (x < field[0] || x >= field[0] + dropdownWidth(editing, width, field[2]) || y < top) {
            return -1;
        }
        int row = (y - top) / ROW;
        // A point below the last choice gives -1.
        return row < editing.choices().size() ? row : -1;
    }

    /** Draws the open field's text and caret over the block, and its choices beneath it. */
    private static void drawField(Canvas canvas, Ink ink, Theme theme, BlocksView shown, FieldEditor editing,
            int left, int top) {
        int[] field = fieldBounds(shown, editing);
        if (field == null) {
            return;
        }
        String text = editing.text();
        // The box grows to fit the text plus 2 pixels for the caret, but never narrower than the
        // field.
        int width = Math.max(field[2], ink.width(text) + 2);
        int x = left + field[0];
        int y = top + field[1];
        canvas.fill(x - 1, y - 1, x + width + 1, y + ROW, theme.color(Theme.Role.INPUT_BOX));
        ink.text(text, x, y, theme.color(Theme.Role.TEXT));
        // The caret index is clamped to the text length before the prefix up to it is measured.
        int caretX = x + ink.width(text.substring(0, Math.min(editing.caret(), text.length())));
        canvas.fill(caretX, y - 1, caretX + 1, y + ROW - 1, theme.color(Theme.Role.CARET));
        List<String> choices = editing.choices();
        if (choices.isEmpty()) {
            return;
        }
        int below = y + field[3] + 1;
        // Measured with ink::width, which dropdownRowAt must also be given so that hits line up
        // with the drawn list.
        int menuWidth = dropdownWidth(editing, ink::width, field[2]);
        canvas.fill(x, below, x + menuWidth, below + choices.size() * ROW, theme.color(Theme.Role.POPUP));
        for (int i = 0; i < choices.size(); i++) {
            int rowY = below + i * ROW;
            if (i == editing.choice()) {
                canvas.fill(x, rowY, x + menuWidth, rowY + ROW, theme.color(Theme.Role.POPUP_SELECTED));
            }
            ink.text(choices.get(i), x + PAD, rowY + 1, theme.color(Theme.Role.TEXT));
        }
    }

    /** The block menu item at a point of the plane, or -1 when the point is off the menu. */
    static int menuRowAt(BlocksView shown, int x, int y) {
        List<BlocksView.Action> menu = shown.menu();
        // Rows start one pixel below menuY, past the outline, as drawMenu places them, and the hit
        // area uses the fixed MENU_WIDTH.
        if (menu.isEmpty() || x < shown.menuX() || x >= shown.menuX() + MENU_WIDTH
                || y < shown.menuY() + 1) {
            return -1;
        }
        int row = (y - shown.menuY() - 1) / ROW;
        // With menuY 20, y 33 gives row (33 - 21) / 11 = 1.
        return row < menu.size() ? row : -1;
    }

    /** Draws the open block menu, with its selected item highlighted. */
    private static void drawMenu(Canvas canvas, Ink ink, Theme theme, BlocksView shown,
            Function<BlocksView.Action, String> label, int left, int top) {
        List<BlocksView.Action> menu = shown.menu();
        if (menu.isEmpty()) {
            return;
        }
        int x = left + shown.menuX();
        int y = top + shown.menuY();
        // The background is 2 pixels taller than the rows, leaving room for the top and bottom
        // border.
        canvas.fill(x, y, x + MENU_WIDTH, y + menu.size() * ROW + 2, theme.color(Theme.Role.POPUP));
        canvas.outline(x, y, MENU_WIDTH, menu.size() * ROW + 2, theme.color(Theme.Role.FOCUS));
        for (int i = 0; i < menu.size(); i++) {
            int rowY = y + 1 + i * ROW;
            if (i == shown.menuRow()) {
                canvas.fill(x + 1, rowY, x + MENU_WIDTH - 1, rowY + ROW, theme.color(Theme.Role.POPUP_SELECTED));
            }
            // Labels are cut to the menu width minus padding on both sides.
            ink.text(cut(ink, label.apply(menu.get(i)), MENU_WIDTH - PAD * 2), x + PAD, rowY + 1,
                    theme.color(Theme.Role.TEXT));
        }
    }

    // ----------------------------------------------------------------------------- pointing

    /** The drawn records under a point of the plane, innermost last. */
    private static List<BlockLayout.Placed> under(BlocksView shown, List<BlockLayout.Placed> drawn, int x, int y) {
        BlockLayout layout = shown.layout();
        // Filtering keeps the order of drawn, which is where the innermost-last order comes from.
        // Each box is tested in screen pixels through screenX and screenY.
        return drawn.stream().filter(placed -> {
            BlockLayout.Box box = placed.box();
            int left = layout.screenX(box.x());
            int top = layout.screenY(placed.top() + box.y());
            return x >= left && x < layout.screenX(box.x() + box.width())
                    && y >= top && y < layout.screenY(placed.top() + box.y() + box.height());
        }).toList();
    }

    /** The marker of the innermost marked block under a point of the plane, or {@code null}. */
    static @Nullable Marker markerAt(BlocksView shown, List<BlockLayout.Placed> drawn, int x, int y) {
        Marker found = null;
        for (BlockLayout.Placed placed : under(shown, drawn, x, y)) {
            Marker marker = shown.marker(placed.path());
            if (marker != null) {
                // Later matches overwrite earlier ones, so the last marked block in the list wins,
                // even under an inner block with no marker.
                found = marker;
            }
        }
        return found;
    }

    /**
     * The whole sentence of the innermost block under a point of the plane when the plane's right
     * edge cuts it short, or {@code null}.
     */
    static @Nullable String cutSentence(BlocksView shown, List<BlockLayout.Placed> drawn, int x, int y) {
        List<BlockLayout.Placed> chain = under(shown, drawn, x, y);
        if (chain.isEmpty()) {
            return null;
        }
        BlockLayout.Placed innermost = chain.get(chain.size() - 1);
        BlockLayout.Box box = innermost.box();
        // Only a block whose right edge in screen pixels passes panelWidth counts as cut; any
        // other block gives null.
        if (shown.layout().screenX(box.x() + box.width()) <= shown.panelWidth()) {
            return null;
        }
        StringBuilder words = new StringBuilder();
        for (BlockLayout.Piece piece : box.pieces()) {
            // Every piece except empty sockets contributes its non-empty text, with single spaces
            // between pieces.
            if (piece.kind() != BlockLayout.PieceKind.EMPTY && !piece.text().isEmpty()) {
                if (!words.isEmpty()) {
                    words.append(' ');
                }
                words.append(piece.text());
            }
        }
        // A block with no text gives null rather than an empty string.
        return words.isEmpty() ? null : words.toString();
    }
}
