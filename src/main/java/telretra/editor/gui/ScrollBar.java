package telretra.editor.gui;

import net.minecraft.util.ResourceLocation;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.MouseInput;

/**
 * A vertical scrollbar: the track with its draggable thumb, drawn at one edge of a viewport. It owns the
 * scroll amount, keeps it clamped to the content, and maps wheel and drag movement onto it.
 */
final class ScrollBar {

	static final int WIDTH = 6;
	private static final int SCROLLER_MIN_HEIGHT = 32;
	private static final int SCROLLER_MARGIN = 8;
	private static final ResourceLocation SCROLLER = new ResourceLocation("widget/scroller");
	private static final ResourceLocation BACKGROUND = new ResourceLocation("widget/scroller_background");

	/**
	 * Pixels of content moved per wheel notch or arrow step.
	 */
	private final int rate;
	private double amount;
	private boolean dragging;

	private int x;
	private int top;
	private int height;
	private int contentHeight;

	ScrollBar(int rate) {
		this.rate = rate;
	}

	/** Places the bar and gives it the content it scrolls over. */
	void place(int x, int top, int height, int contentHeight) {
		this.x = x;
		this.top = top;
		this.height = height;
		// The amount is re-clamped after this because smaller content or a taller bar can lower
		// max().
		this.contentHeight = contentHeight;
		set(amount);
	}

	double amount() {
		return amount;
	}

	void set(double amount) {
		this.amount = Math.max(0.0, Math.min(amount, max()));
	}

	int rate() {
		return rate;
	}

	void scrollBy(double notches) {
		set(amount + notches * rate);
	}

	int max() {
		return Math.max(0, contentHeight - height);
	}

	private int scrollerHeight() {
		int tall = Math.max(1, contentHeight);
		// Thumb height is height² ÷ contentHeight, kept between 32 and height − 8. Height 100 over
		// content 400 gives 25, raised to 32.
		int proportional = (int) ((float) (height * height) / tall);
		return Math.max(SCROLLER_MIN_HEIGHT, Math.min(proportional, height - SCROLLER_MARGIN));
	}

	private int scrollerY() {
		// Only the amount is cast before the multiply. With height 100, thumb 32, max 300 and
		// amount 150: 150 × 68 ÷ 300 = 34 below top.
		return max() == 0 ? top : Math.max(top, (int) amount * (height - scrollerHeight()) / max() + top);
	}

	boolean isOver(double mouseX, double mouseY) {
		return mouseX >= x && mouseX <= x + WIDTH
			&& mouseY >= top && mouseY < top + height;
	}

	void draw(Canvas canvas, int mouseX, int mouseY) {
		if (max() == 0) {
			return;
		}
		canvas.sprite(BACKGROUND, x, top, WIDTH, height);
		canvas.sprite(SCROLLER, x, scrollerY(), WIDTH, scrollerHeight());
		// Over the bar: the resize cursor while dragging, a hand otherwise.
		if (isOver(mouseX, mouseY)) {
			canvas.cursor(dragging ? Canvas.Cursor.RESIZE_VERTICAL : Canvas.Cursor.HAND);
		}
	}

	boolean press(MouseInput input) {
		// Any press off the thumb also clears a drag left over from before.
		dragging = max() > 0 && input.isLeft() && isOver(input.x(), input.y());
		return dragging;
	}

	boolean drag(MouseInput input, double dy) {
		if (!dragging) {
			return false;
		}
		if (input.y() < top) {
			set(0.0);
		} else if (input.y() > top + height) {
			set(max());
		} else {
			// Travel the pointer covers has to become travel the content covers: one pixel of
			// thumb under the pointer is max() ÷ (height − scrollerHeight()) pixels of content.
			double most = Math.max(1, max());
			double scale = Math.max(1.0, most / (height - scrollerHeight()));
			set(amount + dy * scale);
		}
		return true;
	}

	boolean release() {
		boolean was = dragging;
		dragging = false;
		return was;
	}
}
