package telretra.editor.progress;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.content.model.SkillTreeNode;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.gui.TabBar;
import telretra.editor.gui.WrappedText;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;

/**
 * The skill tree screen: one branch shown at a time, picked from a {@link
 * telretra.editor.gui.TabBar}, its nodes listed down a scrolling column.
 */
public final class SkillTreeScreen extends HubScreen {
	/** Outer margin from the screen edge. */
	private static final int MARGIN = 8;
	/** Height of the buttons (tab bar, close) and of one node row. */
	private static final int BUTTON_HEIGHT = 20;
	/** Width of the close button. */
	private static final int BUTTON_WIDTH = 90;
	/** Vertical position of the branch tab bar. */
	private static final int BRANCHES_Y = 28;
	/** Maximum branch tab width. */
	private static final int BRANCH_WIDTH = 120;
	/** Vertical position where the node list begins. */
	private static final int NODES_Y = 52;
	/** Vertical gap between nodes. */
	private static final int GAP = 4;
	/** Scrollbar reserve at the list's right edge. */
	private static final int SCROLLBAR = 10;
	/** The branch tabs, in enum order. */
	private static final List<SkillTreeNode.Tree> TREES =
			RuntimeCompat.listOf(SkillTreeNode.Tree.values());

	private final SkillTreeModel model;
	/** The node to refocus on, or {@code null}. */
	private final @Nullable ContentId focus;
	/** id -> button, so a refocus can find its node. Preserves build order. */
	private final Map<ContentId, PushButton> buttons = new LinkedHashMap<>();

	/** The currently displayed branch. */
	private SkillTreeNode.Tree branch;
	/**
	 * Null until the layout method runs; onBranch does nothing while it is null.
	 */
	private @Nullable ScrollPanel list;

	/** Opens on the model's first branch, focusing the model's first locked node if any. */
	public SkillTreeScreen(final SkillTreeModel model, final Hub hub) { this(model, model.firstBranch(),
			model.firstLocked().map(SkillTreeModel.Node::id).orElse(null), hub); }

	/** Opens on {@code branch}, focusing {@code focus} on that branch if it lives there. */
	public SkillTreeScreen(final SkillTreeModel model, final SkillTreeNode.Tree branch,
			final @Nullable ContentId focus, final Hub hub) {
		super(Texts.translatable("ui.telretra.skilltree.title"), HubTab.SKILLS, hub);
		this.model = model;
		this.branch = branch;
		this.focus = focus;
	}

	/** The branch currently displayed. */
	public SkillTreeNode.Tree branch() { return branch; }

	/** The id of the node whose button currently has focus, or empty when none does. */
	public java.util.Optional<ContentId> focusedNodeId() {
		// Buttons are checked in build order, so if more than one reports focus, the topmost row
		// wins.
		return buttons.entrySet().stream()
				.filter(entry -> entry.getValue().isFocused())
				.map(Map.Entry::getKey)
				.findFirst();
	}

	/**
	 * Lays out the tab bar, node list and close button, then selects the current branch and picks
	 * the initial focus.
	 */
	@Override
	protected void func_231160_c_() {
		addTabBar();
		// Tabs share the width inside the margins, capped at BRANCH_WIDTH. For example, 3 branches
		// with field_230708_k_ = 320 give min(120, 304 / 3) = 101.
		final int tabWidth = Math.min(BRANCH_WIDTH, (this.field_230708_k_ - 2 * MARGIN)
				/ TREES.size());
		final int barWidth = TREES.size() * tabWidth;
		final java.util.List<ITextComponent> titles = new ArrayList<>();
		for (final SkillTreeNode.Tree tree : TREES) titles.add(Texts.translatable(SkillTreeModel.treeKey(tree)));
		// Centred: the bar's spare width is split evenly on both sides.
		final TabBar bar = add(TabBar.row(titles, (this.field_230708_k_ - barWidth) / 2,
				BRANCHES_Y, tabWidth, BUTTON_HEIGHT, this::onBranch));

		final int bottom = this.field_230709_l_ - MARGIN - BUTTON_HEIGHT;
		final ScrollPanel panel = add(new ScrollPanel(LinearBox.vertical(),
				Math.max(1, bottom - GAP - NODES_Y)));
		panel.arrange(MARGIN, NODES_Y);
		// Set only after the panel exists, so onBranch stays a no-op until there is a list to
		// fill.
		this.list = panel;

		final PushButton close = add(PushButton.builder(Texts.translatable("ui.telretra.skilltree.close"),
						this::closeScreen)
				.bounds(this.field_230708_k_ - MARGIN - BUTTON_WIDTH, bottom, BUTTON_WIDTH, BUTTON_HEIGHT)
				.build());

		// Background panel framing the node list.
		bodyPanel(MARGIN * 3 / 4, NODES_Y - 2, this.field_230708_k_ - 2 * MARGIN + 4,
				bottom - GAP - NODES_Y + 4);

		// The lookup below reads buttons, which only onBranch fills, so the current branch's rows
		// must be built before it.
		bar.select(TREES.indexOf(branch), false);
		final java.util.Optional<SkillTreeModel.Node> kept = model.node(branch, focus);
		final PushButton focused = kept.isPresent() ? buttons.get(kept.get().id()) : null;
		// A node found on this branch is preferred inside the panel; otherwise focus falls back to
		// the close button.
		if (focused != null) { panel.preferFocus(focused); setInitialFocus(panel); }
		else setInitialFocus(close);
	}

	/** Initial focus is chosen in {@link #func_231160_c_()}. */
	@Override
	protected void setInitialFocus() { }

	/** A branch was picked: (re)build the list with its nodes. */
	private void onBranch(final int index) {
		final ScrollPanel panel = this.list;
		if (panel == null) return;
		this.branch = TREES.get(index);
		// Drop the previous branch's ids so focusedNodeId and the refocus lookup see only the rows
		// now shown.
		buttons.clear();
		// Rows stop short of the scrollbar reserve on the right.
		final int rowWidth = this.field_230708_k_ - 2 * MARGIN - SCROLLBAR;
		final LinearBox column = LinearBox.vertical().spacing(GAP);
		// The optional note comes first, above every node row.
		model.noteKey().ifPresent(key -> column.add(new WrappedText(0, 0,
				Texts.translatable(key), this.field_230712_o_).setMaxWidth(rowWidth)));
		// A branch with no column entry shows an empty list.
		for (final SkillTreeModel.Node node : model.columns().getOrDefault(branch, RuntimeCompat.<SkillTreeModel.Node>listOf())) {
			buttons.put(node.id(), column.add(nodeButton(node, rowWidth)));
		}
		panel.setContent(column);
	}

	/** One node's button, labelled with its title and status; on hover, its prerequisites and
	 *  details as a tooltip. */
	private static PushButton nodeButton(final SkillTreeModel.Node node, final int rowWidth) {
		final java.util.List<ITextComponent> lines = new ArrayList<>();
		if (!node.prerequisiteTitles().isEmpty()) {
			lines.add(Texts.translatable("ui.telretra.skilltree.prerequisites",
					String.join(", ", node.prerequisiteTitles())));
		}
		for (final SkillTreeModel.Detail detail : node.details())
			lines.add(Texts.translatable(detail.key(), detail.count()));
		// The action does nothing; the button only carries the label and the tooltip.
		return PushButton.builder(label(node), () -> { })
				.bounds(0, 0, rowWidth, BUTTON_HEIGHT)
				.tooltip(lines.isEmpty() ? null : telretra.compat.canvas.Texts.joinLines(lines)).build();
	}

	/** The title (+status), green when unlocked, grey when locked, plain when available. */
	private static IFormattableTextComponent label(final SkillTreeModel.Node node) {
		final SkillTreeModel.Label part = node.label();
		final IFormattableTextComponent text = Texts.translatable(part.key(), part.title(), Texts.translatable(part.statusKey()));
		switch (node.status()) {
			case UNLOCKED: return text.func_240699_a_(TextFormatting.GREEN);
			case AVAILABLE: return text;
			case LOCKED: return text.func_240699_a_(TextFormatting.GRAY);
			// Reached only if status has a value not listed above.
			default: throw new IncompatibleClassChangeError();
		}
	}
}
