/*
 * Keeps a row of titled tabs, tracks the selected tab and the tab that holds keyboard focus inside
 * the bar, and reports each change of selection to the IntConsumer it was given. The public
 * constructor centres the row across a screen width through arrange and draws header separator
 * strips beside it, while row places fixed-width tabs at a given spot with no separator. Mouse
 * clicks, arrow-key focus moves and shortcut keys all lead to focusTab or setSelected. These never
 * switch to a greyed tab and only fire the callback when the index changes. renderWidget refreshes
 * the per-tab hover flags, and sprite choice, cursors and narration read those flags, so all of
 * them reflect the last frame drawn.
 */
package telretra.editor.gui;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.Color;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextComponentUtils;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.compat.canvas.Bounds;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.FocusMove;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.Narration;
import telretra.compat.canvas.TelretraWidget;
import telretra.compat.text.Texts;

/**
 * A row of tabs that selects a page. Tabs can be greyed out, are chosen by mouse, by arrow-key focus
 * movement, or by the shortcut modifier with a digit or Tab.
 */
public final class TabBar extends AbstractTelretraWidget {

	public static final int HEIGHT = 24;
	private static final int MAX_WIDTH = 400;
	private static final int MARGIN = 14;

	/**
	 * Sentinel for selected, inner and pending, and also the value compared with input.digit()
	 * when no digit was pressed.
	 */
	private static final int NONE = -1;
	private static final int DISABLED_COLOUR = -6250336;
	private static final int WHITE = -1;
	private static final ResourceLocation HEADER_SEPARATOR = new ResourceLocation("textures/gui/header_separator.png");
	private static final ResourceLocation MENU_BACKGROUND = new ResourceLocation("textures/gui/menu_background.png");
	private static final ResourceLocation TAB_SELECTED = new ResourceLocation("widget/tab_selected");
	private static final ResourceLocation TAB = new ResourceLocation("widget/tab");
	private static final ResourceLocation TAB_SELECTED_HIGHLIGHTED = new ResourceLocation("widget/tab_selected_highlighted");
	private static final ResourceLocation TAB_HIGHLIGHTED = new ResourceLocation("widget/tab_highlighted");
	private final List<ITextComponent> titles;
	private final IntConsumer onSelected;

	/**
	 * Both arrays are sized to the titles at construction, and every tab starts enabled.
	 */
	private final boolean[] enabled;
	private final boolean[] hovered;
	private final boolean separated;

	private int screenWidth;
	private int tabWidth;
	/**
	 * Starts at NONE, so no tab is selected and the callback does not fire until select or a
	 * click.
	 */
	private int selected = NONE;
	/**
	 * Index of the tab that has keyboard focus; while it is NONE the bar reports itself unfocused.
	 */
	private int inner = NONE;
	/**
	 * Target chosen by offerFocus and applied by setFocused.
	 */
	private int pending = NONE;

	public TabBar(List<ITextComponent> titles, int width, IntConsumer onSelected) {
		this(titles, onSelected, HEIGHT, true);
		arrange(width);
	}

	private TabBar(List<ITextComponent> titles, IntConsumer onSelected, int height, boolean separated) {
		super(0, 0, 0, height);
		this.titles = RuntimeCompat.listCopyOf(titles);
		this.onSelected = onSelected;
		this.separated = separated;
		enabled = new boolean[this.titles.size()];
		hovered = new boolean[this.titles.size()];
		Arrays.fill(enabled, true);
	}

	/**
	 * A tab row at a given position with fixed-width tabs and no header separator, unlike the screen-wide
	 * form that centres itself over the screen width.
	 */
	public static TabBar row(List<ITextComponent> titles, int x, int y, int tabWidth, int height, IntConsumer onSelected) {
		TabBar bar = new TabBar(titles, onSelected, height, false);
		// tabWidth is set directly and arrange is never called, so screenWidth stays 0.
		bar.tabWidth = tabWidth;
		bar.setPosition(x, y);
		bar.setSize(tabWidth * bar.titles.size(), height);
		return bar;
	}

	public int count() {
		return titles.size();
	}

	public int selected() {
		return selected;
	}

	public void arrange(int width) {
		this.screenWidth = width;

		// Example with width 1000 and 4 titles: tabsWidth is 400−28=372, tabWidth is
		// roundUpToEven(93)=94, x is roundUpToEven(314)=314, and the row is 376 wide, leaving
		// about 14 px of margin on each side.
		int tabsWidth = Math.min(MAX_WIDTH, width) - MARGIN * 2;
		this.tabWidth = roundUpToEven(tabsWidth / titles.size());
		setPosition(roundUpToEven((width - tabsWidth) / 2), 0);
		setSize(tabWidth * titles.size(), height());
	}

	/**
	 * Negating, floor-dividing by 2 and negating again rounds up: 93 becomes 94, 94 stays 94, and
	 * −3 becomes −2.
	 */
	private static int roundUpToEven(int value) {
		return -Math.floorDiv(-value, 2) * 2;
	}

	/**
	 * index must be within 0..count()−1; it is not range-checked here.
	 */
	public void select(int index, boolean sound) {
		// While the bar has focus, selecting also moves the focus to that tab.
		if (inner != NONE) {
			focusTab(index);
		} else if (enabled[index]) {
			setSelected(index, sound);
		}
	}

	/** Greys a tab out or brings it back; out-of-range indices are ignored. */
	public void setTabEnabled(int index, boolean enabled) {
		if (index >= 0 && index < this.enabled.length) {
			this.enabled[index] = enabled;
		}
	}

	private void setSelected(int index, boolean sound) {
		// Reselecting the current tab plays no sound and does not call the callback.
		if (selected == index) {
			return;
		}

		selected = index;
		if (sound) {
			host().playClick();
		}

		onSelected.accept(index);
	}

	private void focusTab(int index) {
		inner = index;
		// Arrowing over a greyed tab moves past it, so it only carries the page switch when there is one:
		// landing on it still shows where the focus is.
		if (enabled[index]) {
			setSelected(index, true);
		}
	}

	private int tabX(int index) {
		return x() + index * tabWidth;
	}

	@Override
	protected void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick) {
		if (separated) {
			// Two strips, 2 px tall, along the bottom edge: one starts at the left edge of the
			// screen and one starts at the right end of the row, tabX(count).
			int separatorY = y() + height() - 2;
			canvas.texture(HEADER_SEPARATOR, 0, separatorY, 0.0F, 0.0F, tabX(0), 2, 32, 2);
			canvas.texture(HEADER_SEPARATOR, tabX(titles.size()), separatorY, 0.0F, 0.0F, screenWidth, 2, 32, 2);
		}

		// Hover state is recorded per tab for highlighting, cursors and narration.
		for (int i = 0; i < titles.size(); i++) {
			// A tab counts as hovered only when canvas.contains accepts the point as well as the
			// tab's own rectangle.
			hovered[i] = canvas.contains(mouseX, mouseY) && new Bounds(tabX(i), y(), tabWidth, height()).contains(mouseX, mouseY);
			renderTab(canvas, i);
		}
	}

	private void renderTab(Canvas canvas, int index) {
		int left = tabX(index);
		boolean isSelected = index == selected;
		boolean highlighted = hovered[index] || index == inner;
		canvas.sprite(isSelected ? (highlighted ? TAB_SELECTED_HIGHLIGHTED : TAB_SELECTED) : (highlighted ? TAB_HIGHLIGHTED : TAB), left, y(), tabWidth, height());

		ITextComponent title = title(index);
		if (isSelected) {
			// Example: with tabWidth 94 and a title 40 px wide, the underline is 40 px long and
			// starts 27 px into the tab; longer titles are capped at tabWidth−4.
			canvas.texture(MENU_BACKGROUND, left + 2, y() + 2, 0.0F, 0.0F, tabWidth - 4, height() - 2, 32, 32);
			FontRenderer font = canvas.font();
			int underline = Math.min(font.func_238414_a_(title), tabWidth - 4);
			int underlineLeft = left + (tabWidth - underline) / 2;
			int underlineTop = y() + height() - 2;
			canvas.fill(underlineLeft, underlineTop, underlineLeft + underline, underlineTop + 1, enabled[index] ? WHITE : DISABLED_COLOUR);
		}
		// The selected tab's label sits 3 px higher than the labels of the other tabs.
		canvas.scrollingText(title, left + 1, left + tabWidth - 1, y() + (isSelected ? 0 : 3), y() + height());

		if (hovered[index]) {
			canvas.cursor(enabled[index] ? Canvas.Cursor.HAND : Canvas.Cursor.NOT_ALLOWED);
		}
	}

	private ITextComponent title(int index) {
		ITextComponent title = titles.get(index);
		return enabled[index] ? title : TextComponentUtils.func_240648_a_(
			title.func_230532_e_(), Style.field_240709_b_.func_240718_a_(Color.func_240743_a_(DISABLED_COLOUR))
		);
	}

	@Override
	public boolean mouseClicked(MouseInput input) {
		// Greyed tabs are skipped when finding the tab under the pointer, so clicking one returns
		// false.
		int index = enabledTabAt(input.x(), input.y());
		if (index != NONE && input.isLeft()) {
			// Goes through focusTab, so a click also moves inner to the clicked tab.
			focusTab(index);
			return true;
		}

		return false;
	}

	private int enabledTabAt(double mouseX, double mouseY) {
		for (int i = 0; i < titles.size(); i++) {
			if (enabled[i] && new Bounds(tabX(i), y(), tabWidth, height()).contains(mouseX, mouseY)) {
				return i;
			}
		}

		return NONE;
	}

	@Override
	public boolean keyPressed(KeyInput input) {
		if (!input.hasShortcutDown()) {
			return false;
		}

		// With the shortcut modifier held, a digit picks a tab and Tab/Shift+Tab cycle through the enabled ones.
		int index = nextTabIndex(selected, input, titles.size());
		if (index == NONE) {
			return false;
		}

		// A digit can name a tab past the end and is clamped: with 3 tabs, key 7 gives index 6,
		// which becomes 2.
		select(Math.max(0, Math.min(index, titles.size() - 1)), true);
		return true;
	}

	private int nextTabIndex(int current, KeyInput input, int attempts) {
		int digit = input.digit();
		if (digit != NONE) {
			// Digits 1-9 pick tabs one to nine, and 0 picks the tenth.
			return Math.floorMod(digit - 1, 10);
		}

		// Nothing is cycled while no tab is selected. With 4 tabs and tab 3 selected, Tab wraps to
		// 0, and Shift+Tab from 0 wraps to 3; a greyed tab passes on to the next one.
		if (input.isCycleFocus() && current != NONE && attempts > 0) {
			// Skips over greyed tabs.
			int next = Math.floorMod(input.hasShiftDown() ? current - 1 : current + 1, titles.size());
			return enabled[next] ? next : nextTabIndex(next, input, attempts - 1);
		}

		return NONE;
	}

	@Override
	public boolean isFocused() {
		// Worked out from inner rather than from any stored focus flag, so setFocused alone
		// decides it.
		return inner != NONE;
	}

	@Override
	public boolean offerFocus(FocusMove move) {
		// Entering the bar targets the selected tab and is refused when there is none. Once
		// inside, LEFT and RIGHT look for the nearest enabled tab without wrapping, and any other
		// move, or reaching the end, returns false so the focus can leave.
		if (!isActive()) {
			return false;
		}

		int target = NONE;
		if (inner == NONE) {
			// Entry lands on the selected tab.
			target = selected;
		} else if (move == FocusMove.LEFT || move == FocusMove.RIGHT) {
			int step = move == FocusMove.LEFT ? -1 : 1;
			for (int i = inner + step; i >= 0 && i < titles.size(); i += step) {
				if (enabled[i]) {
					target = i;
					break;
				}
			}
		}

		pending = target;
		return target != NONE;
	}

	@Override
	public void setFocused(boolean focused, @Nullable FocusMove via) {
		// Any other call, including focused with a null move, clears inner.
		if (focused && via != null && pending != NONE) {
			focusTab(pending);
		} else {
			inner = NONE;
		}
	}

	@Override
	public TelretraWidget.Priority narrationPriority() {
		// compareTo follows the enum's declaration order, so the result is the greatest of the
		// per-tab levels in that order.
		TelretraWidget.Priority best = TelretraWidget.Priority.NONE;
		for (int i = 0; i < titles.size(); i++) {
			TelretraWidget.Priority priority = i == inner ? TelretraWidget.Priority.FOCUSED
				: hovered[i] ? TelretraWidget.Priority.HOVERED : TelretraWidget.Priority.NONE;
			if (priority.compareTo(best) > 0) {
				best = priority;
			}
		}

		return best;
	}

	@Override
	protected void narrateWidget(Narration out) {
		// The lowest-index hovered tab is narrated first, and the selected tab otherwise; hovering
		// index 1 of 4 passes 2 and 4 to the position text.
		int shown = NONE;
		for (int i = 0; i < titles.size() && shown == NONE; i++) {
			if (hovered[i]) {
				shown = i;
			}
		}

		if (shown == NONE) {
			shown = selected;
		}

		if (shown != NONE) {
			// A lone tab gets no position text.
			if (titles.size() > 1) {
				out.nest().add(Narration.Kind.POSITION, Texts.translatable("narrator.position.tab", shown + 1, titles.size()));
			}

			out.add(Narration.Kind.TITLE, Texts.translatable("gui.narrate.tab", titles.get(shown)));
			out.add(Narration.Kind.HINT, Texts.empty());
		}

		if (isFocused()) {
			out.add(Narration.Kind.USAGE, Texts.translatable("narration.tab_navigation.usage"));
		}
	}
}
