/*
 * Shows the stats tab. The layout method adds the tab bar, a close button, a body panel, a label
 * for each model row and a grid of level buttons, and sets barX just right of the widest row
 * label. draw then paints one progress bar per row at barX, so it depends on that layout having
 * run for the current width. Only the novice level button is active and initially focused; the
 * others show a coming-soon tooltip and their press action does nothing.
 */
package telretra.editor.hub;

import java.util.List;

import net.minecraft.util.text.ITextComponent;

import telretra.compat.canvas.Canvas;
import telretra.compat.text.Texts;
import telretra.editor.gui.Label;
import telretra.editor.gui.PushButton;
import telretra.editor.screen.ProfileKeys;
import telretra.editor.screen.TelretraStyle;

/** The stats tab: counters with progress bars, plus the level picker where only novice is active. */
public final class StatsScreen extends HubScreen {

    /**
     * Layout sizes: rows start at LINES_Y and step down by LINE, and the level grid starts at
     * LEVEL_Y.
     */
    private static final int MARGIN = 8;
    static final int BUTTON_WIDTH = 90;
    static final int BUTTON_HEIGHT = 20;
    private static final int LEVEL_WIDTH = 196;
    private static final int LEVEL_COLUMNS = 2;
    private static final int GAP = 4;
    private static final int LINE = 12;
    private static final int TOP = 28;
    private static final int LINES_Y = TOP + GAP;
    private static final int LEVEL_Y = 96;
    private static final int BAR_LENGTH = 60;
    private static final int BAR_GAP = 8;

    private final StatsModel model;
    /**
     * Left edge of the progress bars, set during layout from the widest label and read on every
     * draw.
     */
    private int barX;

    public StatsScreen(StatsModel model, Hub hub) {
        super(Texts.translatable(HubTab.STATS.titleKey()), HubTab.STATS, hub);
        this.model = model;
    }

    /** Two level columns on screens at least 412 wide; one column otherwise. */
    public static int levelColumns(int screenWidth) {
        // 412 is exactly two LEVEL_WIDTH columns plus one GAP plus both margins: 2 * 196 + 4 + 2 *
        // 8 = 412.
        return 412 <= screenWidth ? 2 : 1;
    }

    @Override
    protected void func_231160_c_() {
        addTabBar();
        int bottom = field_230709_l_ - MARGIN - BUTTON_HEIGHT;
        add(PushButton.builder(Texts.translatable(StatsModel.CLOSE_KEY), this::closeScreen)
            .bounds(field_230708_k_ - MARGIN - BUTTON_WIDTH, bottom, BUTTON_WIDTH, BUTTON_HEIGHT)
            .build());

        // On a 480 by 270 screen, bottom is 242, so the panel is 480 - 16 + 4 = 468 wide and 242 -
        // 28 = 214 tall.
        bodyPanel(6, 26,
            field_230708_k_ - 2 * MARGIN + GAP,
            bottom - GAP - TOP + GAP);

        List<StatsModel.Line> lines = model.lines();
        int widest = 0;
        // Each row's text is measured with the same font the label uses, so one barX lines up
        // every bar.
        for (int i = 0; i < lines.size(); i++) {
            var line = lines.get(i);
            ITextComponent text = Texts.translatable(line.key(), line.done(), line.total());
            widest = Math.max(widest, field_230712_o_.func_238414_a_(text));
            add(new Label(MARGIN, LINES_Y + i * LINE, text, field_230712_o_));
        }
        barX = MARGIN + widest + BAR_GAP;

        ITextComponent levelHeader = Texts.translatable(StatsModel.LEVEL_KEY);
        add(new Label(MARGIN, LEVEL_Y, levelHeader, field_230712_o_));
        int columns = levelColumns(field_230708_k_);
        for (int i = 0; i < ProfileKeys.LEVELS.size(); i++) {
            String level = ProfileKeys.LEVELS.get(i);
            ITextComponent name = Texts.translatable(ProfileKeys.levelKey(level));
            boolean novice = level.equals("novice");
            // Levels fill the grid row by row: with two columns, index 3 goes to column 1, row 1.
            int column = i % columns;
            int row = i / columns;
            var entry = add(PushButton.builder(
                novice
                    ? Texts.translatable(StatsModel.CURRENT_KEY, name)
                    : name, () -> {
                    })
                .bounds(MARGIN + column * (LEVEL_WIDTH + GAP),
                    LEVEL_Y + LINE + row * (BUTTON_HEIGHT + GAP), LEVEL_WIDTH, BUTTON_HEIGHT)
                .tooltip(novice
                    ? null
                    : Texts.translatable("ui.telretra.profile.coming"))
                .build());
            // Only the novice entry can be clicked, and it also receives the initial focus.
            entry.setActive(novice);
            if (novice) setInitialFocus(entry);
        }
    }

    @Override
    protected void draw(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        super.draw(canvas, mouseX, mouseY, partialTick);
        // With a widest label of 150, barX is 166 and the bars end at 226, so screens narrower
        // than 234 draw no bars.
        if (barX + BAR_LENGTH > field_230708_k_ - MARGIN) return; // a narrow window drops the bars
        List<StatsModel.Line> lines = model.lines();
        for (int i = 0; i < lines.size(); i++) {
            var line = lines.get(i);
            // Each bar starts one unit below its row's label top and gets that row's done and
            // total.
            TelretraStyle.bar(canvas, barX, LINES_Y + i * LINE + 1, BAR_LENGTH, line.done(), line.total());
        }
    }
}
