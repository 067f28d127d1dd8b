package telretra.editor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;

import org.jspecify.annotations.Nullable;

import telretra.common.net.Payloads;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.ClientHooks;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.editor.hub.QuestsScreen;
import telretra.editor.net.ClientNet;
import telretra.editor.quest.QuestListModel;
import telretra.editor.screen.TelretraStyle;

/**
 * The HUD quest tracker: the tracked quest's icon, title and text in the top-left
 * corner. It is drawn only while the HUD is shown, no screen is open, the tracker
 * is switched on and the server accepts hub packets.
 *
 * The tracked quest is rebuilt only when the completed quests, the pin, the
 * tracker switch or the client language change.
 **/
public final class QuestTracker {

    private static final int X = 4;
    private static final int Y = 4;
    private static final int PAD = 2;
    private static final int ICON = 16;
    private static final int TEXT_X = 26;
    private static final int WRAP = 160;
    private static final int LINES = 2;
    private static final int TITLE_COLOR = 0xFFFFFF55;
    private static final int TEXT_COLOR = 0xFFAAAAAA;

    private @Nullable Set<String> keyDone;
    private @Nullable ContentId keyPin;
    private boolean keyOff;
    private String keyLanguage = "";
    private QuestListModel.@Nullable Node node;
    private ItemStack icon = ItemStack.field_190927_a;

    /** Draws onto the HUD {@link Canvas}. */
    public void draw(Canvas canvas) {
        Minecraft client = Minecraft.func_71410_x();
        // When any check fails, nothing is drawn and the tracked-quest cache is left untouched.
        if (ClientHooks.hudHidden(client)
                || Mc.screen(client) != null
                || QuestsScreen.trackerOff()
                || !ClientNet.canSend(Payloads.HubOpened.TYPE)) {
            return;
        }
        // Null when no quest is tracked, so no panel is drawn.
        QuestListModel.Node shown = tracked(client);
        if (shown == null) {
            return;
        }
        FontRenderer font = Mc.font(client);

        // Narrow canvases shrink the wrap width. For a width of 320: 320 - 160 - 26 - 2 - 4 = 134,
        // so lines wrap at 134 instead of 160.
        int wrap = Math.min(WRAP, canvas.width() - WRAP - TEXT_X - PAD - X);

        // Split into lines, clamped to a tracker-height budget.
        List<IReorderingProcessor> title = lines(font, Texts.literal(shown.title()), wrap, 1);
        List<IReorderingProcessor> text = lines(font, Texts.literal(shown.text()), wrap, LINES);

        // The panel is the widest line's width and at least the icon's height.
        int width = 0;
        for (IReorderingProcessor line : title) {
            width = Math.max(width, font.func_243245_a(line));
        }
        for (IReorderingProcessor line : text) {
            width = Math.max(width, font.func_243245_a(line));
        }
        int count = title.size() + text.size();
        // With a font height of 9, three lines give max(16, 27) + 4 = 31. One line gives max(16,
        // 9) + 4 = 20, keeping the icon covered.
        int height = Math.max(ICON, count * font.field_78288_b) + 2 * PAD;

        // The panel runs from X to the end of the widest line plus PAD.
        canvas.fill(X, Y, TEXT_X + width + PAD, Y + height, TelretraStyle.PANEL);
        canvas.item(icon, X + PAD, Y + PAD);
        int y = Y + PAD + 1; // text starts one pixel below the icon's top
        for (IReorderingProcessor line : title) {
            canvas.text(font, line, TEXT_X, y, TITLE_COLOR, true);
            y += font.field_78288_b;
        }
        for (IReorderingProcessor line : text) {
            canvas.text(font, line, TEXT_X, y, TEXT_COLOR, true);
            y += font.field_78288_b;
        }
    }

    private QuestListModel.@Nullable Node tracked(Minecraft client) {
        Set<String> done = ClientQuests.done();
        ContentId pin = QuestsScreen.pinned();
        boolean off = QuestsScreen.trackerOff();
        // The components carry translated content, so the cache follows the
        // client language to rebuild the tracked quest in the new tongue.
        String language = Mc.language(client);
        // On the first call keyDone is null, so the tracked quest is always built once. After
        // that, the sets are compared by content.
        if (!done.equals(keyDone) || !Objects.equals(pin, keyPin) || off != keyOff || !language.equals(keyLanguage)) {
            keyDone = done;
            keyPin = pin;
            keyOff = off;
            keyLanguage = language;
            node = QuestListModel.tracked(QuestListModel.tree(TelretraClient.quests(), done, TelretraClient.render(client)), pin, off);
            // Nothing tracked means the empty stack, never a stale icon.
            icon = node == null ? ItemStack.field_190927_a : QuestsScreen.icon(node);
        }
        return node;
    }

    /** `font.split` clamped to {@code max} lines; when text is cut, the last kept line gets an ellipsis. */
    static List<IReorderingProcessor> lines(FontRenderer font, ITextComponent text, int width, int max) {
        // Requires max of at least 1. When the text fits, the font's own split is returned as is.
        List<IReorderingProcessor> lines = font.func_238425_b_(text, width);
        if (lines.size() <= max) {
            return lines;
        }
        List<IReorderingProcessor> kept = new ArrayList<>(
                font.func_238425_b_(text, width - font.func_238414_a_(new StringTextComponent("..."))).subList(0, max));
        kept.set(max - 1, IReorderingProcessor.func_242234_a(kept.get(max - 1), new StringTextComponent("...").func_241878_f()));
        return kept;
    }
}
