package telretra.editor.client;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.ToastView;

/**
 * The advancement-style toast Telretra drops in the corner: an item on the left and
 * two lines of text, drawn over the {@code toast/advancement} backdrop.
 * One toast type serves both the quest and the snippet notices; the header, body
 * and item are passed in.
 **/
public final class TelretraToast implements ToastView {

    /** The translation key behind the quest toast's header. */
    public static final String QUEST_KEY = "ui.telretra.quest.toast";
    /** The translation key behind the snippet toast's header. */
    public static final String SNIPPET_KEY = "ui.telretra.snippet.toast";

    private static final ResourceLocation BACKGROUND = new ResourceLocation("toast/advancement");

    /** How long the toast holds, in milliseconds. */
    private static final long DISPLAY_MS = 5000L;
    /** The header's tint (yellow) and the body's (white). */
    private static final int HEADER_COLOR = 0xFFFFFF00;
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    /** The item's offset from the backdrop's top-left corner, both across and down. */
    private static final int ICON = 8;
    private static final int TEXT_X = 30;
    private static final int HEADER_Y = 7;
    /**
     * The header and body baselines sit 11 pixels apart, one line each.
     */
    private static final int TEXT_Y = 18;
    /** Wide enough for the backdrop once the icon column is cleared. */
    private static final int TEXT_WIDTH = 125;

    private final ITextComponent header;
    private final ITextComponent text;
    private final ItemStack icon;

    public TelretraToast(ITextComponent header, ITextComponent text, ItemStack icon) {
        this.header = header;
        this.text = text;
        this.icon = icon;
    }

    @Override
    public long displayMillis() {
        // Each toast holds for 5 seconds.
        return DISPLAY_MS;
    }

    @Override
    public void render(Canvas canvas) {
        FontRenderer font = canvas.font();
        // Everything is drawn relative to this 160 by 32 backdrop at the toast's origin.
        canvas.sprite(BACKGROUND, 0, 0, 160, 32);
        // The header and body are each clamped to one line; longer text is cut with an ellipsis.
        for (IReorderingProcessor line : QuestTracker.lines(font, header, TEXT_WIDTH, 1)) {
            canvas.text(font, line, TEXT_X, HEADER_Y, HEADER_COLOR, false);
        }
        for (IReorderingProcessor line : QuestTracker.lines(font, text, TEXT_WIDTH, 1)) {
            canvas.text(font, line, TEXT_X, TEXT_Y, TEXT_COLOR, false);
        }
        // The item is drawn last, over the backdrop, 8 pixels in from the top-left corner.
        canvas.fakeItem(icon, ICON, ICON);
    }
}
