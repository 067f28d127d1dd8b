/*
 * Builds the codex index screen from ready-made rows: a heading with the unlocked count, one
 * button per row inside a scrolling panel, and a bottom bar of close, recipes and library buttons.
 * Locked rows get a gray, inactive button whose tooltip names the unlocking mission when one is
 * known. Picking an unlocked row asks follow for a page and switches to a CodexScreen whose back
 * action returns to this same screen instance, with follow and worker passed along.
 */
package telretra.editor.codex;

import static telretra.editor.codex.CodexIndexModel.ABOUT_ID;
import static telretra.editor.codex.CodexIndexModel.COUNT_KEY;
import static telretra.editor.codex.CodexIndexModel.LOCKED_BY_KEY;
import static telretra.editor.codex.CodexIndexModel.LOCKED_KEY;
import static telretra.editor.codex.CodexIndexModel.TITLE_KEY;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;

import telretra.compat.RuntimeCompat;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.editor.codex.CodexIndexModel.Row;
import telretra.editor.gui.Label;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;
import telretra.editor.screen.TelretraStyle;

/** The codex entry index: unlocked entries open their page, locked ones are disabled and show what unlocks them. */
public final class CodexIndexScreen extends HubScreen {
    private static final int MARGIN = 8;
    private static final int BUTTON_WIDTH = 90;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROWS_Y = 28;
    private static final int GAP = 4;

    private final List<Row> rows;
    private final Function<ContentId, Optional<CodexModel>> follow;
    private final Executor worker;
    private final Runnable library;

    public CodexIndexScreen(List<Row> rows, Function<ContentId, Optional<CodexModel>> follow,
                            Executor worker, Hub hub, Runnable library) {
        super(Texts.translatable(TITLE_KEY), HubTab.CODEX, hub);
        this.rows = RuntimeCompat.listCopyOf(rows);
        this.follow = follow;
        this.worker = worker;
        this.library = library;
    }

    @Override
    protected void func_231160_c_() {
        // Close, recipes and library buttons along the bottom edge.
        addTabBar();
        // One shared baseline for the bottom bar: with field_230709_l_ at 240 it is 240 - 8 - 20 =
        // 212.
        int buttonY = field_230709_l_ - MARGIN - BUTTON_HEIGHT;
        // Close is right-aligned; the recipes and library buttons fill from the left.
        PushButton close = add(PushButton.builder(Texts.translatable("ui.telretra.hub.close"), this::closeScreen)
                .bounds(field_230708_k_ - MARGIN - BUTTON_WIDTH, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        add(PushButton.builder(Texts.translatable("ui.telretra.codex.recipes"),
                () -> Mc.setScreen(field_230706_i_,
                        new RecipesScreen(hub(), () -> Mc.setScreen(field_230706_i_, this))))
                .bounds(MARGIN, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        // Sits one button and a gap right of recipes: x = 8 + 90 + 4 = 102.
        add(PushButton.builder(Texts.translatable("ui.telretra.library.open"), library)
                .bounds(MARGIN + BUTTON_WIDTH + GAP, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        // The rows scroll as one panel; 10 px are left for the scrollbar.
        boolean anyUnlocked = false;
        // With field_230708_k_ at 320, rows are 320 - 16 - 10 = 294 px wide.
        int rowWidth = field_230708_k_ - 2 * MARGIN - 10;
        LinearBox list = LinearBox.vertical().spacing(GAP);
        // The about row is left out so the heading counts only real entries, e.g. 3 of 5.
        List<Row> entries = RuntimeCompat.streamToList(rows.stream().filter(row -> !row.id().equals(ABOUT_ID)));
        list.add(new Label(0, 0, TelretraStyle.heading(Texts.translatable(COUNT_KEY,
                entries.stream().filter(Row::unlocked).count(), entries.size())), field_230712_o_));
        // Every row gets a button, the about row included; with rows from CodexIndexModel.of that
        // always-unlocked row alone makes anyUnlocked true.
        for (Row row : rows) {
            ITextComponent title = Texts.literal(row.title());
            PushButton entry = list.add(PushButton.builder(
                            row.unlocked() ? title : title.func_230532_e_().func_240699_a_(TextFormatting.GRAY),
                            () -> open(row.id()))
                    .bounds(0, 0, rowWidth, BUTTON_HEIGHT)
                    .tooltip(row.unlocked() ? null : locked(row)).build());
            entry.setActive(row.unlocked());
            anyUnlocked |= row.unlocked();
        }
        // Height is the space between ROWS_Y and the button bar, 212 - 4 - 28 = 180 in the
        // example, clamped to at least 1 on very short screens.
        ScrollPanel body = new ScrollPanel(list, Math.max(1, buttonY - GAP - ROWS_Y));
        body.setMinWidth(rowWidth);
        body.arrange(MARGIN, ROWS_Y);
        // The backing frame reaches 2 px beyond the panel on each side.
        bodyPanel(MARGIN - 2, ROWS_Y - 2, field_230708_k_ - 2 * MARGIN + 4,
                buttonY - GAP - ROWS_Y + 4);
        add(body);
        // When every row button is inactive, focus starts on close.
        if (!anyUnlocked) setInitialFocus(close);
    }

    /**
     * Uses LOCKED_BY_KEY only when a mission title is known, otherwise LOCKED_KEY with just the
     * entry title.
     */
    private static ITextComponent locked(Row row) {
        String lockedBy = row.lockedBy();
        return lockedBy == null
                ? Texts.translatable(LOCKED_KEY, row.title())
                : Texts.translatable(LOCKED_BY_KEY, row.title(), lockedBy);
    }

    private void open(ContentId id) {
        // An empty result leaves this screen showing.
        follow.apply(id).ifPresent(page ->
                Mc.setScreen(field_230706_i_, new CodexScreen(page,
                        () -> Mc.setScreen(field_230706_i_, this), follow, worker)));
    }
}
