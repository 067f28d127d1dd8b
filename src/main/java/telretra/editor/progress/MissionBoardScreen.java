/*
 * Builds a screen that lists progression chapters as headed groups of row buttons inside a scroll
 * panel, with a close button in the footer. Initialisation places the footer first, so the scroll
 * panel's height can be worked out from footerY. A row button starts its mission through the
 * supplied consumer, then closes the board, but only when the row is AVAILABLE. The row whose id
 * matches the model's highlighted id is coloured yellow and gets an extra narration phrase. That
 * row receives initial focus; when no row matches, focus goes to the close button instead.
 */
package telretra.editor.progress;

import java.util.function.Consumer;

import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

import telretra.common.progression.BoardData;
import telretra.compat.text.Texts;
import telretra.editor.gui.Label;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.gui.WrappedText;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;
import telretra.editor.screen.TelretraStyle;

/**
 * The mission board: the progression chapter list the student picks levels from, shown under the
 * Story tab. Row colours distinguish locked/completed/NEXT; each button narrates its state; when
 * the content runs out the list ends with an end-of-content note.
 */
public final class MissionBoardScreen extends HubScreen {

    private static final int MARGIN = 8, BUTTON_HEIGHT = 20, BUTTON_WIDTH = 90, ROWS_Y = 28;
    private static final int GAP = 4, SCROLLBAR = 10;

    private final MissionBoardModel model;
    private final Consumer<String> start;

    public MissionBoardScreen(MissionBoardModel model, Consumer<String> start, Hub hub) {
        super(Texts.translatable("ui.telretra.board.title"), HubTab.STORY, hub);
        this.model = model;
        this.start = start;
    }

    @Override
    protected void func_231160_c_() {
        addTabBar();
        // Anchors the footer to the bottom margin; for example, a height of 240 gives 240 - 8 - 20
        // = 212.
        int footerY = this.field_230709_l_ - MARGIN - BUTTON_HEIGHT;
        PushButton close = add(PushButton.builder(Texts.translatable("ui.telretra.board.close"),
                this::closeScreen).bounds(this.field_230708_k_ - MARGIN - BUTTON_WIDTH, footerY,
                BUTTON_WIDTH, BUTTON_HEIGHT).build());
        // Rows span the width minus both margins and the scrollbar; for example, a width of 320
        // gives 320 - 16 - 10 = 294.
        int rowWidth = this.field_230708_k_ - 2 * MARGIN - SCROLLBAR;
        LinearBox list = LinearBox.vertical().spacing(GAP);
        // Holds the highlighted row's button. If several rows match the highlighted id, the last
        // one built wins.
        PushButton next = null;
        for (MissionBoardModel.Chapter chapter : model.chapters()) {
            list.add(new Label(0, 0, TelretraStyle.heading(Texts.translatable(chapter.headingKey(),
                    chapter.headingArgs().toArray())), this.field_230712_o_), GAP);
            for (BoardData.Row row : chapter.rows()) {
                PushButton button = list.add(rowButton(row, rowWidth));
                if (model.highlighted().filter(row.id()::equals).isPresent()) {
                    next = button;
                }
            }
        }
        if (model.endOfContent()) {
            list.add(new WrappedText(0, 0, Texts.translatable("ui.telretra.board.end_of_content"),
                    this.field_230712_o_).setMaxWidth(rowWidth));
        }
        // The viewport is the space between ROWS_Y and the footer, less the gap. It is clamped to
        // at least 1 so a very short window never yields a zero or negative height. With footerY
        // 212 it is 212 - 4 - 28 = 180.
        ScrollPanel body = add(new ScrollPanel(list, Math.max(1, footerY - GAP - ROWS_Y)));
        body.arrange(MARGIN, ROWS_Y);
        // Frames the scroll area 2 pixels outside it on every side, hence the -2 offsets and the
        // +4 sizes.
        bodyPanel(MARGIN - 2, ROWS_Y - 2, this.field_230708_k_ - 2 * MARGIN + 4,
                footerY - GAP - ROWS_Y + 4);
        // When a highlighted row exists, focus starts inside the scroll panel on that row.
        if (next != null) {
            body.preferFocus(next);
            setInitialFocus(body);
        } else {
            setInitialFocus(close);
        }
    }

    private PushButton rowButton(BoardData.Row row, int rowWidth) {
        // Repeats the highlight test from the layout loop, so styling and narration agree with the
        // button that gets focus.
        boolean next = model.highlighted().filter(row.id()::equals).isPresent();
        IFormattableTextComponent state = Texts.translatable(MissionBoardModel.narrationKey(row.state()));
        if (next) state.func_230529_a_(new StringTextComponent(". ")).func_230529_a_(
                Texts.translatable("ui.telretra.board.narration.next"));
        // Availability is captured when the button is built. Clicking a row in any other state
        // does nothing, and only available rows get the start tooltip.
        boolean available = row.state() == BoardData.State.AVAILABLE;
        return PushButton.builder(styled(row, next), () -> {
            if (available) {
                start.accept(row.id());
                this.func_231175_as__();  // close the board once the mission has started
            }
        }).bounds(0, 0, rowWidth, BUTTON_HEIGHT).narrationSuffix(state)
                .tooltip(available ? Texts.translatable("ui.telretra.board.start") : null).build();
    }

    /**
     * The label is the title followed by the earned and total stars. Yellow for the highlighted
     * row overrides the state colour, so a highlighted completed row shows yellow rather than
     * green.
     */
    private static IFormattableTextComponent styled(BoardData.Row row, boolean next) {
        IFormattableTextComponent text = Texts.literal(row.title()).func_230529_a_(Texts.literal(" "))
                .func_230529_a_(Texts.translatable("ui.telretra.board.stars",
                        row.starsEarned(), row.starsTotal()));
        if (next) return text.func_240699_a_(TextFormatting.YELLOW);
        // The switch expression must cover every State constant. AVAILABLE keeps the default
        // colour.
        return switch (row.state()) {
            case LOCKED -> text.func_240699_a_(TextFormatting.GRAY);
            case AVAILABLE -> text;
            case COMPLETED -> text.func_240699_a_(TextFormatting.GREEN);
        };
    }
}
