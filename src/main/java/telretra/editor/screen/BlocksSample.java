package telretra.editor.screen;

import net.minecraft.client.gui.FontRenderer;

import telretra.compat.canvas.Canvas;
import telretra.compat.text.Texts;
import telretra.editor.blocks.Callee;
import telretra.editor.gui.AbstractTelretraWidget;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.edit.LibraryIndexes;

/**
 * A widget that draws a fixed block document as a sample, sized to the
 * document's blocks.
 */
public final class BlocksSample extends AbstractTelretraWidget {

    private final SampleBlocks blocks;

    /** The font the sample's text is drawn and measured with. */
    final FontRenderer font;

    /**
     * @param document the sample document
     * @param font the font its text is drawn with
     * @param maxWidth the maximum pixel width of the blocks
     * @param language the language of the standard library palette
     */
    public BlocksSample(BlockDocument document, FontRenderer font, int maxWidth, String language) {
        // Position and size start at zero. Width and height come from the blocks, and the position
        // is read when drawing.
        super(0, 0, 0, 0);
        this.font = font;
        // Text is measured with the same font call that Ink.width uses below, so the layout and
        // the drawing agree on text widths.
        this.blocks = new SampleBlocks(document, EditorScreen::pattern,
                Callee.library(EditorScreen.Standard.PALETTE, LibraryIndexes.standard(), language),
                text -> font.func_238414_a_(Texts.literal(text)), font.field_78288_b + 3, maxWidth);
    }

    @Override
    public int width() {
        return blocks.width();
    }

    @Override
    public int height() {
        return blocks.height();
    }

    @Override
    protected void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        // Always drawn in the dark theme at the widget's current position, regardless of the
        // editor's theme.
        blocks.draw(canvas, new BlocksPanel.Ink() {
            @Override
            public void text(String text, int x, int y, int argb) {
                canvas.text(font, Texts.literal(text).func_241878_f(), x, y, argb, false);
            }

            @Override
            public int width(String text) {
                return font.func_238414_a_(Texts.literal(text));
            }
        }, Theme.DARK, x(), y());
    }
}
