package telretra.editor.gui;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.ITextProperties;
import net.minecraft.util.text.LanguageMap;

import telretra.compat.canvas.Canvas;
import telretra.compat.text.Texts;

/**
 * A piece of static text drawn as a widget.
 *
 * <p>The label sizes itself to the text's measured width. When a maximum width is set and the text
 * does not fit, it is cut short and an ellipsis appended.
 */
public final class Label extends AbstractTelretraWidget {
    private static final int WHITE = 0xFFFFFFFF;
    /** Height of one line of text. */
    private static final int LINE_HEIGHT = 9;
    private static final ITextComponent ELLIPSIS = Texts.literal("...");

    private final FontRenderer font;
    private ITextComponent message;
    private int maxWidth;

    /** Creates a label, sizing it to the text's measured width and one line of height. */
    public Label(int x, int y, ITextComponent message, FontRenderer font) {
        // The width is the text's measured width; the height is one line.
        this(x, y, font.func_243245_a(message.func_241878_f()), LINE_HEIGHT, message, font);
    }

    public Label(int x, int y, int width, int height, ITextComponent message, FontRenderer font) {
        super(x, y, width, height);
        this.font = font;
        this.message = message;
        // Inactive, so isMouseOver is always false and the label takes no pointer input.
        setActive(false);
    }

    public ITextComponent getMessage() {
        return message;
    }

    public void setMessage(ITextComponent message) {
        this.message = message;
        fit();
    }

    public Label setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        fit();
        return this;
    }

    /** Resizes the box to the text's measured width, capped by any {@link #setMaxWidth} limit. */
    private void fit() {
        int text = font.func_243245_a(message.func_241878_f());
        // A maxWidth of zero or below means no cap. The height is kept as it was.
        setSize(maxWidth > 0 ? Math.min(maxWidth, text) : text, height());
    }

    @Override
    protected void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        // Without a cap, the current width is the limit.
        int limit = maxWidth > 0 ? maxWidth : width();
        // Centers one line vertically, e.g. height 20 gives top y + 5.
        int top = y() + (height() - LINE_HEIGHT) / 2;

        if (font.func_238414_a_(message) > limit) {
            // Leave room for the ellipsis.
            ITextProperties cut = font.func_238417_a_(message, limit - font.func_238414_a_(ELLIPSIS));
            ITextProperties combined = ITextProperties.func_240655_a_(new ITextProperties[]{cut, ELLIPSIS});
            canvas.text(font, LanguageMap.func_74808_a().func_241870_a(combined), x(), top, WHITE, true);
        } else {
            canvas.text(font, message.func_241878_f(), x(), top, WHITE, true);
        }
    }
}
