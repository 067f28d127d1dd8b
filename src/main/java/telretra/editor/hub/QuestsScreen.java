package telretra.editor.hub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.Registry;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextComponentUtils;
import net.minecraft.util.text.TextFormatting;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.FocusMove;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.gui.WrappedText;
import telretra.editor.quest.QuestListModel;
import telretra.editor.screen.TelretraStyle;

/**
 * The Quests tab: the quest graph in a pannable field. The state is drawn as an unobtained frame
 * grayed out (locked), an unobtained frame with a gold ring (to do), or the obtained frame with a
 * check (done). Click a quest to read its description in the panel beside the field; drag the
 * field to pan; arrows step through quests and keep them revealed.
 */
public final class QuestsScreen extends HubScreen {

    private static final int MARGIN = 8;
    private static final int TOP = 28;
    private static final int GAP = 4;
    private static final int FRAME = 26;
    private static final int CELL = 32;
    private static final int PAD = 8;
    private static final int PANEL_MAX_WIDTH = 200;
    private static final int SCROLLBAR = 10;
    private static final int SCROLL_STEP = 16;

    private static final int LOCKED_SHADE = 0x90000000;
    private static final int HOVERED_RING = 0x80FFFFFF;
    private static final int BUTTON_PADDING = 12;
    private static final int ADVANCEMENTS_WIDTH = 120;

    static final ResourceLocation LOCK = new ResourceLocation("container/cartography_table/locked");
    static final ResourceLocation CHECK = new ResourceLocation("icon/checkmark");

    /**
     * Translation key for an item with its count.
     */
    private static final String STACK_KEY = "ui.telretra.quest.stack";

    // The view you were looking at: leaving and coming back returns to the same quest with the
    // same pan, unless its state changed since.
    private static @Nullable ContentId keptId;
    private static QuestListModel.@Nullable State keptState;
    private static double keptPanX, keptPanY;

    // The quest pinned to the HUD tracker, and whether the tracker is turned off.
    private static @Nullable ContentId pinned;
    private static boolean trackerOff;

    private final List<QuestListModel.Node> nodes;
    private final Runnable advancements;
    private final Map<ContentId, QuestListModel.Node> byId = new HashMap<>();
    private final List<NodeButton> buttons = new ArrayList<>();
    private List<IReorderingProcessor> help = RuntimeCompat.listOf();

    // The field's geometry, the panel beside it, and the size of the whole graph.
    private int graphX, graphY, graphWidth, graphHeight;
    private int panelX, panelWidth, contentWidth, contentHeight;

    private double panX, panY;
    private boolean panning;

    /**
     * The quest shown in the panel.
     */
    QuestListModel.@Nullable Node selected;
    /**
     * The side panel, rebuilt on every selection.
     */
    @Nullable
    ScrollPanel panel;
    private final List<PushButton> bottomButtons = new ArrayList<>();

    /**
     * Creates the Quests screen over a copy of the quest graph.
     */
    public QuestsScreen(List<QuestListModel.Node> nodes, Hub hub, Runnable advancements) {
        super(Texts.translatable(HubTab.QUESTS.titleKey()), HubTab.QUESTS, hub);
        this.nodes = RuntimeCompat.listCopyOf(nodes);
        this.advancements = advancements;
        this.nodes.forEach(node -> byId.put(node.id(), node));
    }

    @Override
    protected void func_231160_c_() {
        addTabBar();
        int footerY = this.field_230709_l_ - MARGIN - 20;
        this.bottomButtons.clear();
        this.bottomButtons.add(PushButton
            .builder(Texts.translatable("ui.telretra.hub.quests.advancements"), this.advancements)
            .bounds(MARGIN, footerY, ADVANCEMENTS_WIDTH, 20)
            .build());
        this.bottomButtons.add(PushButton.builder(Texts.translatable("ui.telretra.hub.close"), () -> this.closeScreen())
            .bounds(this.field_230708_k_ - MARGIN - 90, footerY, 90, 20)
            .build());
        this.buttons.clear();
        this.panel = null;
        if (this.nodes.isEmpty()) {
            this.help = RuntimeCompat.listOf();
            addBottomButtons();
            return;
        }

        // The drag hint, wrapped between the two footer buttons.
        int textWidth = Math.max(1, this.field_230708_k_
            - MARGIN * 2 - 8 - ADVANCEMENTS_WIDTH - 90);
        this.help = this.field_230712_o_.func_238425_b_(
            Texts.translatable("ui.telretra.hub.quests.drag"), textWidth);

        int gridBottom = this.field_230709_l_ - MARGIN;
        // The field ends above the wrapped hint or the footer buttons, whichever is higher.
        int helpTop = Math.min(footerY, gridBottom - this.help.size()
            * this.field_230712_o_.field_78288_b) - GAP;

        this.panelWidth = Math.min(PANEL_MAX_WIDTH, this.field_230708_k_ * 2 / 5);
        this.panelX = this.field_230708_k_ - MARGIN - this.panelWidth;
        this.graphX = MARGIN;
        this.graphY = TOP;
        this.graphWidth = Math.max(1, this.panelX - GAP - MARGIN);
        this.graphHeight = Math.max(1, helpTop - TOP);

        int columns = this.nodes.stream().mapToInt(QuestListModel.Node::column).max().orElse(0) + 1;
        int rows = this.nodes.stream().mapToInt(QuestListModel.Node::row).max().orElse(0) + 1;
        this.contentWidth = columns * CELL - (CELL - FRAME) + PAD * 2;
        this.contentHeight = rows * CELL - (CELL - FRAME) + PAD * 2;

        // Row-major, so Tab steps left to right through each row; arrows follow next().
        this.nodes.stream()
            .sorted(Comparator.comparingInt(QuestListModel.Node::row)
                .thenComparingInt(QuestListModel.Node::column))
            .forEach(node -> this.buttons.add(addInputOnly(new NodeButton(node))));

        // The quest you were looking at comes back, unless its state changed since: then the
        // first quest to do instead.
        QuestListModel.Node kept = keptId == null ? null : this.byId.get(keptId);
        if (kept != null && kept.state() == keptState) {
            this.selected = kept;
            pan(keptPanX, keptPanY);
        } else {
            QuestListModel.Node start = firstToDo();
            this.selected = start;
            pan((double) this.graphWidth / 2 - (PAD + start.column() * CELL + FRAME / 2.0),
                (double) this.graphHeight / 2 - (PAD + start.row() * CELL + FRAME / 2.0));
        }
        showPanel();
        focusSelected();
    }

    /**
     * Re-adds the footer buttons after the panel so they stay last in the widget order.
     */
    private void addBottomButtons() {
        for (PushButton button : this.bottomButtons) {
            remove(button);
            add(button);
        }
    }

    private void focusSelected() {
        QuestListModel.Node shown = this.selected;
        this.buttons.stream()
            .filter(button -> button.node.equals(shown))
            .findFirst()
            .ifPresent(this::setInitialFocus);
    }

    /**
     * No default initial focus: focusSelected() puts it on the selected quest.
     */
    @Override
    protected void setInitialFocus() {
    }

    /**
     * The first quest to do; with none, the last done quest; else the first quest.
     */
    private QuestListModel.Node firstToDo() {
        return RuntimeCompat.optionalOr(this.nodes.stream()
                .filter(node -> node.state() == QuestListModel.State.AVAILABLE).findFirst(),
            () -> this.nodes.stream().filter(node -> node.state() == QuestListModel.State.DONE)
                .reduce((first, last) -> last))
            .orElse(this.nodes.get(0));
    }

    private void pan(double x, double y) {
        this.panX = clamp(x, this.graphWidth, this.contentWidth);
        this.panY = clamp(y, this.graphHeight, this.contentHeight);
        for (NodeButton button : this.buttons) {
            button.setPosition(nodeX(button.node), nodeY(button.node));
        }
        QuestListModel.Node shown = this.selected;
        if (shown != null) {
            // A pan means you looked around — keep the spot for a revisit (clamped: a graph that
            // fits inside the field is always centered).
            remember(shown, this.panX, this.panY);
        }
    }

    private static double clamp(double offset, int area, int content) {
        return content <= area ? (double) (area - content) / 2
            : Math.min(0, Math.max(offset, area - content));
    }

    private int nodeX(QuestListModel.Node node) {
        return this.graphX + (int) Math.round(this.panX) + PAD + node.column() * CELL;
    }

    private int nodeY(QuestListModel.Node node) {
        return this.graphY + (int) Math.round(this.panY) + PAD + node.row() * CELL;
    }

    /**
     * Pans to a node only as far as needed to bring it fully into view.
     */
    void reveal(QuestListModel.Node node) {
        double x = this.panX;
        double y = this.panY;
        int left = PAD + node.column() * CELL;
        int top = PAD + node.row() * CELL;
        x = Math.max(x, PAD - left);
        x = Math.min(x, this.graphWidth - PAD - FRAME - left);
        y = Math.max(y, PAD - top);
        y = Math.min(y, this.graphHeight - PAD - FRAME - top);
        pan(x, y);
    }

    /**
     * Selects a node and rebuilds the panel for it.
     */
    void select(QuestListModel.Node node) {
        if (node.equals(this.selected)) {
            return;
        }
        this.selected = node;
        remember(node, this.panX, this.panY);
        showPanel();
    }

    /**
     * Remembers a view (forgetView() clears it).
     */
    private static void remember(QuestListModel.Node node, double x, double y) {
        keptId = node.id();
        keptState = node.state();
        keptPanX = x;
        keptPanY = y;
    }

    /**
     * Forgets the remembered view and the tracker pin.
     */
    public static void forgetView() {
        keptId = null;
        keptState = null;
        pinned = null;
        trackerOff = false;
    }

    /**
     * The quest pinned to the HUD tracker, or null.
     */
    public static @Nullable ContentId pinned() {
        return pinned;
    }

    /**
     * Pins a quest to the HUD tracker; null turns the tracker off.
     */
    public static void track(@Nullable ContentId quest) {
        pinned = quest;
        trackerOff = quest == null;
    }

    public static boolean trackerOff() {
        return trackerOff;
    }

    private void showPanel() {
        QuestListModel.Node shown = this.selected;
        if (shown == null) {
            return;
        }
        ScrollPanel previous = this.panel;
        if (previous != null) {
            remove(previous);
        }
        int textWidth = Math.max(1, this.panelWidth - GAP / 2 - SCROLLBAR);
        LinearBox column = LinearBox.vertical().spacing(GAP);
        column.add(text(describe(shown), textWidth));
        // Done quests get no track button.
        if (shown.state() != QuestListModel.State.DONE) {
            column.add(new TrackButton(shown, textWidth));
        }
        ScrollPanel body = new ScrollPanel(column, Math.max(1, this.graphHeight - GAP / 2));
        body.arrange(this.panelX + 1, this.graphY + 1);
        this.panel = add(body);
        addBottomButtons();
    }

    boolean isTracked(QuestListModel.Node node) {
        QuestListModel.Node tracked = QuestListModel.tracked(this.nodes, pinned, trackerOff);
        return tracked != null && tracked.id().equals(node.id());
    }

    ITextComponent trackLabel(QuestListModel.Node node) {
        return Texts.translatable(isTracked(node)
            ? "ui.telretra.hub.quests.untrack" : "ui.telretra.hub.quests.track");
    }

    int buttonWidth(ITextComponent label, int max) {
        return Math.min(max, this.field_230712_o_.func_238414_a_(label) + BUTTON_PADDING);
    }

    /**
     * Focusable wrapped text for the panel.
     */
    private WrappedText text(ITextComponent line, int width) {
        return new WrappedText(0, 0, line, this.field_230712_o_)
            .setMaxWidth(width).setFocusable(true);
    }

    private ITextComponent describe(QuestListModel.Node node) {
        int done = (int) this.nodes.stream().filter(each -> each.state() == QuestListModel.State.DONE).count();
        IFormattableTextComponent text = (done == this.nodes.size()
            ? Texts.translatable("ui.telretra.hub.quests.all_done")
            : Texts.translatable("ui.telretra.hub.quests.progress", done, this.nodes.size()))
            .func_230529_a_(new StringTextComponent("\n")).func_230529_a_(new StringTextComponent("\n"));
        text.func_230529_a_(Texts.literal(node.title()))
            .func_230529_a_(new StringTextComponent(" "))
            .func_230529_a_(TextComponentUtils.func_240647_a_(stateWord(node.state()))
                .func_240699_a_(switch (node.state()) {
                    case AVAILABLE -> TextFormatting.YELLOW;
                    case LOCKED -> TextFormatting.GRAY;
                    case DONE -> TextFormatting.GREEN;
                }))
            .func_230529_a_(new StringTextComponent("\n"))
            .func_240702_b_(node.text());
        // The hint only for a quest to do.
        if (node.state() == QuestListModel.State.AVAILABLE) {
            text.func_230529_a_(new StringTextComponent("\n"))
                .func_230529_a_(Texts.translatable("ui.telretra.hub.quests.hint", node.hint()));
        }
        // The items to bring, unless the quest is done.
        List<ITextComponent> load = stacks(node.load());
        if (node.state() != QuestListModel.State.DONE && !load.isEmpty()) {
            text.func_230529_a_(new StringTextComponent("\n"))
                .func_230529_a_(Texts.translatable("ui.telretra.hub.quests.load",
                    telretra.compat.canvas.Texts.commaList(load)));
        }
        // The unfinished parents a locked quest still waits on.
        List<ITextComponent> unfinished = RuntimeCompat.streamToList(node.parents().stream().map(this.byId::get)
            .filter(parent -> parent != null && parent.state() != QuestListModel.State.DONE)
            .map(parent -> Texts.literal(parent.title())));
        if (node.state() == QuestListModel.State.LOCKED && !unfinished.isEmpty()) {
            text.func_230529_a_(new StringTextComponent("\n"))
                .func_230529_a_(Texts.translatable("ui.telretra.hub.quests.requires",
                        telretra.compat.canvas.Texts.commaList(unfinished))
                    .func_240699_a_(TextFormatting.GRAY));
        }
        List<ITextComponent> stacks = stacks(node.reward());
        if (!stacks.isEmpty()) {
            text.func_230529_a_(new StringTextComponent("\n"))
                .func_230529_a_(Texts.translatable("ui.telretra.hub.quests.reward",
                    telretra.compat.canvas.Texts.commaList(stacks)));
        }
        return text;
    }

    static ITextComponent stateWord(QuestListModel.State state) {
        return Texts.translatable(switch (state) {
            case AVAILABLE -> "ui.telretra.hub.quests.available";
            case LOCKED -> "ui.telretra.hub.quests.locked";
            case DONE -> "ui.telretra.hub.quests.done";
        });
    }

    private static List<ITextComponent> stacks(Map<ContentId, Integer> reward) {
        List<ITextComponent> stacks = new ArrayList<>();
        reward.forEach((id, count) -> item(id).ifPresent(item -> stacks.add(
            Texts.translatable(STACK_KEY, item.func_190903_i().func_200301_q(), count))));
        return stacks;
    }

    /**
     * The node's item icon, or an empty stack.
     */
    public static ItemStack icon(QuestListModel.Node node) {
        ContentId id = node.icon();
        return id == null ? ItemStack.field_190927_a
            : item(id).map(Item::func_190903_i).orElse(ItemStack.field_190927_a);
    }

    private static Optional<Item> item(ContentId id) {
        return Registry.field_212630_s.func_241873_b(new ResourceLocation(id.namespace(), id.path()));
    }

    @Override
    protected boolean keyPressed(KeyInput input) {
        // Left or Shift+Tab in the panel steps back to the selected quest.
        ScrollPanel shown = this.panel;
        if (this.selected != null && shown != null && shown.isFocused()
            && (input.isLeft() || input.isCycleFocus() && input.hasShiftDown()
                && !input.hasControlDown())) {
            focusSelected();
            return true;
        }
        NodeButton from = focusedNode();
        if (from != null) {
            int dx = input.isRight() ? 1 : input.isLeft() ? -1 : 0;
            int dy = input.isDown() ? 1 : input.isUp() ? -1 : 0;
            Optional<NodeButton> next = dx != 0 || dy != 0
                ? next(from.node, dx, dy) : Optional.empty();
            if (next.isPresent()) {
                setInitialFocus(next.get());
                return true;
            }
        }
        return super.keyPressed(input);
    }

    private @Nullable NodeButton focusedNode() {
        for (NodeButton button : this.buttons) {
            if (button.isFocused()) {
                return button;
            }
        }
        return null;
    }

    /**
     * The nearest quest ahead in the arrow's direction, preferring ones close to its axis.
     */
    private Optional<NodeButton> next(QuestListModel.Node from, int dx, int dy) {
        return this.buttons.stream()
            .filter(button -> dx * (button.node.column() - from.column())
                + dy * (button.node.row() - from.row()) > 0)
            .min(Comparator.comparingInt(button -> {
                int ahead = dx * (button.node.column() - from.column()) + dy * (button.node.row() - from.row());
                int aside = dx != 0 ? Math.abs(button.node.row() - from.row())
                    : Math.abs(button.node.column() - from.column());
                return ahead + 2 * aside;
            }));
    }

    boolean inGraph(double x, double y) {
        return x >= this.graphX && x < this.graphX + this.graphWidth
            && y >= this.graphY && y < this.graphY + this.graphHeight;
    }

    @Override
    protected boolean mouseClicked(MouseInput input) {
        // A node's own click (selection) isn't captured — the field merely listens.
        this.panning = input.isLeft() && inGraph(input.x(), input.y());
        return super.mouseClicked(input);
    }

    @Override
    protected boolean mouseDragged(MouseInput input, double dx, double dy) {
        if (this.panning) {
            pan(this.panX + dx, this.panY + dy);
            return true;
        }
        return super.mouseDragged(input, dx, dy);
    }

    @Override
    protected boolean mouseReleased(MouseInput input) {
        this.panning = false;
        return super.mouseReleased(input);
    }

    @Override
    protected boolean mouseWheel(double x, double y, double horizontal, double vertical) {
        if (!this.buttons.isEmpty() && inGraph(x, y)) {
            // When the graph fits vertically, the vertical wheel pans sideways.
            if (this.contentHeight <= this.graphHeight) {
                pan(this.panX + (horizontal + vertical) * SCROLL_STEP, this.panY);
            } else {
                pan(this.panX + horizontal * SCROLL_STEP,
                    this.panY + vertical * SCROLL_STEP);
            }
            return true;
        }
        return super.mouseWheel(x, y, horizontal, vertical);
    }

    @Override
    protected void draw(Canvas canvas, int mouseX, int mouseY, float delta) {
        if (!this.buttons.isEmpty()) {
            TelretraStyle.panel(canvas, this.graphX, this.graphY, this.graphWidth, this.graphHeight);
            // The side panel's background.
            TelretraStyle.panel(canvas, this.panelX, this.graphY, this.panelWidth, this.graphHeight);
            // The field is the clip region: panned-off links and frames are cut at its edges.
            canvas.clip(this.graphX + 1, this.graphY + 1,
                this.graphX + this.graphWidth - 1, this.graphY + this.graphHeight - 1);
            links(canvas, false);
            links(canvas, true);
            for (NodeButton button : this.buttons) {
                button.render(canvas, mouseX, mouseY, delta);
            }
            canvas.unclip();
            int y = this.field_230709_l_ - MARGIN - this.help.size() * this.field_230712_o_.field_78288_b;
            for (IReorderingProcessor line : this.help) {
                canvas.text(this.field_230712_o_, line, MARGIN + ADVANCEMENTS_WIDTH + GAP, y, TelretraStyle.MUTED, false);
                y += this.field_230712_o_.field_78288_b;
            }
        }
        super.draw(canvas, mouseX, mouseY, delta);
    }

    /**
     * Draws step-shaped links to the parents that are (or are not) done: from the parent right,
     * up/down just before our column, then right to us.
     */
    private void links(Canvas canvas, boolean drawn) {
        for (QuestListModel.Node node : this.nodes) {
            int x2 = nodeX(node);
            int y2 = nodeY(node) + FRAME / 2;
            int bend = x2 - (CELL - FRAME) / 2;
            for (ContentId id : node.parents()) {
                QuestListModel.Node parent = this.byId.get(id);
                if (parent == null || (parent.state() == QuestListModel.State.DONE) != drawn) {
                    continue; // done links are drawn over the rest
                }
                int color = drawn ? TelretraStyle.DONE : TelretraStyle.LINK;
                int y1 = nodeY(parent) + FRAME / 2;
                canvas.fill(nodeX(parent) + FRAME, y1, bend + 1, y1 + 1, color);
                canvas.fill(bend, Math.min(y1, y2), bend + 1, Math.max(y1, y2) + 1, color);
                canvas.fill(bend, y2, x2, y2 + 1, color);
            }
        }
    }

    /**
     * A quest node: the drawn frame, the item, the state overlays.
     */
    private final class NodeButton extends PushButton {

        final QuestListModel.Node node;
        private final ItemStack icon;
        private final ResourceLocation frame;

        NodeButton(QuestListModel.Node node) {
            super(0, 0, FRAME, FRAME,
                Texts.translatable("ui.telretra.hub.quests.node", node.title(), stateWord(node.state())));
            this.node = node;
            this.icon = icon(node);
            this.frame = new ResourceLocation("advancements/" + node.frame().name().toLowerCase(Locale.ROOT)
                + (node.state() == QuestListModel.State.DONE ? "_frame_obtained" : "_frame_unobtained"));
            // The panel owns the details; the hover tooltip shrinks to the button's label.
            setTooltip(getMessage(), new StringTextComponent(""));
        }

        @Override
        protected void onPress(boolean back) {
            QuestsScreen.this.select(this.node);
        }

        /**
         * Pressing a quest moves focus into the panel.
         */
        @Override
        public boolean keyPressed(KeyInput input) {
            boolean pressed = super.keyPressed(input);
            ScrollPanel shown = QuestsScreen.this.panel;
            if (pressed && shown != null) {
                QuestsScreen.this.setInitialFocus(shown);
            }
            return pressed;
        }

        /**
         * Any focus path shows the quest's details, like a click does.
         */
        @Override
        public void setFocused(boolean focused, @Nullable FocusMove move) {
            super.setFocused(focused, move);
            if (focused) {
                QuestsScreen.this.select(this.node);
                QuestsScreen.this.reveal(this.node);
            }
        }

        /**
         * Nodes panned out of the field don't take the mouse.
         */
        @Override
        protected boolean isInside(double x, double y) {
            return super.isInside(x, y) && QuestsScreen.this.inGraph(x, y);
        }

        @Override
        protected void renderContents(Canvas canvas) {
            int left = x();
            int top = y();
            canvas.sprite(this.frame, left, top, FRAME, FRAME);
            if (!this.icon.func_190926_b()) {
                canvas.item(this.icon, left + (FRAME - 16) / 2, top + (FRAME - 16) / 2);
            }
            switch (this.node.state()) {
                case AVAILABLE -> {
                    // A doubled gold ring marks a quest to do.
                    canvas.outline(left - 1, top - 1, FRAME + 2, FRAME + 2, TelretraStyle.AVAILABLE);
                    canvas.outline(left - 2, top - 2, FRAME + 4, FRAME + 4, TelretraStyle.AVAILABLE);
                }
                case LOCKED -> {
                    canvas.fill(left, top, left + FRAME, top + FRAME, LOCKED_SHADE);
                    canvas.sprite(LOCK, left + 15, top + 11, 10, 14);
                }
                case DONE -> canvas.sprite(CHECK, left + FRAME - 10, top + FRAME - 9, 9, 8);
            }
            if (this.node.equals(QuestsScreen.this.selected)) {
                // The selection ring; otherwise the hover ring.
                canvas.outline(left - 3, top - 3, FRAME + 6, FRAME + 6, TelretraStyle.ACCENT);
            } else if (isHovered()) {
                canvas.outline(left - 3, top - 3, FRAME + 6, FRAME + 6, HOVERED_RING);
            }
        }
    }

    /**
     * Toggles whether the HUD tracker shows this quest.
     */
    private final class TrackButton extends PushButton {

        private final QuestListModel.Node node;
        private final int maxWidth;

        TrackButton(QuestListModel.Node node, int maxWidth) {
            super(0, 0, QuestsScreen.this.buttonWidth(QuestsScreen.this.trackLabel(node), maxWidth),
                20, QuestsScreen.this.trackLabel(node));
            this.node = node;
            this.maxWidth = maxWidth;
        }

        @Override
        protected void onPress(boolean back) {
            track(QuestsScreen.this.isTracked(this.node) ? null : this.node.id());
            ITextComponent label = QuestsScreen.this.trackLabel(this.node);
            setMessage(label);
            setSize(QuestsScreen.this.buttonWidth(label, this.maxWidth), height());
        }
    }
}
