package telretra.editor.gui;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.Narration;

/**
 * A framed, wrapping paragraph of text with a scrollbar beside it for the parts that fall off the bottom.
 */
public final class ScrollText extends AbstractTelretraWidget {

	private static final int PADDING = 4;
	private static final int SCROLL_RATE = 9;

	private static final ResourceLocation FRAME = new ResourceLocation("widget/text_field");
	private static final ResourceLocation FRAME_FOCUSED = new ResourceLocation("widget/text_field_highlighted");

	private final ITextComponent message;
	private final WrappedText text;
	private final ScrollBar bar = new ScrollBar(SCROLL_RATE);

	public ScrollText(int x, int y, int width, int height, ITextComponent message, FontRenderer font) {
		super(x, y, width, height);
		this.message = message;
		this.text = new WrappedText(0, 0, message, font).setMaxWidth(width - PADDING * 2);
		// The bar sits just right of the frame, which is why isInside reaches ScrollBar.WIDTH
		// further. The content height counts the padding above and below the text.
		bar.place(x + width, y, height, text.height() + PADDING * 2);
	}

	@Override
	public boolean isFocusable() {
		return true;
	}

	@Override
	protected boolean isInside(double pointX, double pointY) {
		return pointX >= x() && pointY >= y() && pointX < right() + ScrollBar.WIDTH && pointY < bottom();
	}

	@Override
	protected void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick) {
		canvas.sprite(isFocused() ? FRAME_FOCUSED : FRAME, x(), y(), width(), height());
		// Placed each frame so the bar follows the widget wherever it is placed.
		bar.place(right(), y(), height(), text.height() + PADDING * 2);

		// Clipped one pixel inside the frame so scrolled text never covers the border; the
		// translate then lifts the text by the scroll amount.
		canvas.clip(x() + 1, y() + 1, right() - 1, bottom() - 1);
		canvas.push();
		canvas.translate(0, (float) -bar.amount());
		// Positioned each frame so the text follows the widget wherever it is placed.
		text.setPosition(x() + PADDING, y() + PADDING);
		text.render(canvas, mouseX, mouseY, partialTick);
		canvas.pop();
		canvas.unclip();

		bar.draw(canvas, mouseX, mouseY);
	}

	@Override
	public boolean mouseClicked(MouseInput input) {
		// A press on the scroller is for the scroller; any other press lands on the text with nothing to
		// select in it, and says so, rather than passing through to whatever is underneath.
		return bar.press(input) || input.isLeft() && bounds().contains(input.x(), input.y());
	}

	@Override
	public boolean mouseReleased(MouseInput input) {
		return bar.release();
	}

	@Override
	public boolean mouseDragged(MouseInput input, double dx, double dy) {
		return bar.drag(input, dy);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		// Eaten whole, so whatever is behind this widget does not scroll along.
		bar.scrollBy(-vertical);
		return true;
	}

	@Override
	public boolean keyPressed(KeyInput input) {
		if (!input.isUp() && !input.isDown()) {
			return false;
		}
		double before = bar.amount();
		// One arrow press moves SCROLL_RATE pixels, clamped at either end.
		bar.scrollBy(input.isUp() ? -1 : 1);
		// The arrows are eaten only when there was somewhere left to scroll.
		return Double.compare(bar.amount(), before) != 0;
	}

	@Override
	protected void narrateWidget(Narration out) {
		out.add(Narration.Kind.TITLE, message);
	}
}
