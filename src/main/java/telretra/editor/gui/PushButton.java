/*
 * A clickable button that draws a sprite for its state with its label on top, and runs a callback
 * when it is activated by a left click or a selection key. The active label and its greyed form
 * are always set together, by the constructor and by setMessage, so getMessage can pick one on
 * each call from isActive(). Both input handlers go through press, which plays the host's click
 * sound and then calls onPress(boolean). Subclasses can change onPress or renderContents, while
 * renderWidget and renderSprite stay final. Builder collects bounds, tooltip and narration suffix
 * and applies them in build().
 */
package telretra.editor.gui;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.Color;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextComponentUtils;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.Narration;
import telretra.compat.text.Texts;

/**
 * Telretra's button. It draws the stock button sprites and greys its own label when it is inactive.
 */
public class PushButton extends AbstractTelretraWidget {

    public static final int DEFAULT_HEIGHT = 20;
    private static final int DEFAULT_WIDTH = 150;
    /**
     * Horizontal inset of the label on each side: a 150-wide button at x=0 gives the label the
     * span 2 to 148.
     */
    private static final int TEXT_MARGIN = 2;
    private static final int DISABLED_COLOUR = 0xFFA0A0A0;

    private static final ResourceLocation SPRITE = new ResourceLocation("widget/button");
    private static final ResourceLocation SPRITE_DISABLED = new ResourceLocation("widget/button_disabled");
    private static final ResourceLocation SPRITE_HIGHLIGHTED = new ResourceLocation("widget/button_highlighted");

    /**
     * The default does nothing, so a subclass built through the protected constructor can override
     * onPress(boolean) instead of supplying a Runnable.
     */
    private Runnable onPress = () -> {};
    private ITextComponent message;
    /**
     * Must match message at all times; every path that changes message recomputes it through grey.
     */
    private ITextComponent disabledMessage;
    /**
     * Left package-private so Builder.build can set it after construction; while null, the
     * narrated title is only the button text.
     */
    @Nullable ITextComponent narrationSuffix;

    /**
     * The label constructor runs first so both labels exist, and only then is the no-op callback
     * replaced.
     */
    PushButton(int x, int y, int width, int height, ITextComponent message, Runnable onPress) {
        this(x, y, width, height, message);
        this.onPress = onPress;
    }

    protected PushButton(int x, int y, int width, int height, ITextComponent message) {
        super(x, y, width, height);
        this.message = message;
        this.disabledMessage = grey(message);
    }

    public static Builder builder(ITextComponent message, Runnable onPress) {
        return new Builder(message, onPress);
    }

    /**
     * Builds the inactive label by giving the label a style that carries DISABLED_COLOUR.
     */
    private static ITextComponent grey(ITextComponent message) {
        return TextComponentUtils.func_240648_a_(
            message.func_230532_e_(),
            Style.field_240709_b_.func_240718_a_(Color.func_240743_a_(DISABLED_COLOUR))
        );
    }

    /**
     * Chosen on each call, so turning the button on or off needs no label update.
     */
    public ITextComponent getMessage() {
        return isActive() ? message : disabledMessage;
    }

    public void setMessage(ITextComponent message) {
        this.message = message;
        this.disabledMessage = grey(message);
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    /**
     * Final so the cursor step below always runs after whatever renderContents draws.
     */
    @Override
    protected final void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        renderContents(canvas);

        // The cursor that names what clicking here does: a hand where it works, and the
        // "not allowed" cursor where the button is greyed out.
        if (isHovered()) {
            canvas.cursor(isActive() ? Canvas.Cursor.HAND : Canvas.Cursor.NOT_ALLOWED);
        }
    }

    /** What the button draws: the sprite that names its state, and the label over it. */
    protected void renderContents(Canvas canvas) {
        renderSprite(canvas, isHoveredOrFocused());
        canvas.scrollingText(getMessage(), x() + TEXT_MARGIN, right() - TEXT_MARGIN, y(), bottom());
    }

    /** The sprite this button wears; `highlighted` is whether the pointer or focus is over it. */
    protected final void renderSprite(Canvas canvas, boolean highlighted) {
        // An inactive button uses the disabled sprite even when it is hovered or focused, because
        // isActive() is checked before highlighted.
        canvas.sprite(
            isActive() ? (highlighted ? SPRITE_HIGHLIGHTED : SPRITE) : SPRITE_DISABLED,
            x(), y(), width(), height()
        );
    }

    @Override
    public boolean mouseClicked(MouseInput input) {
        // The click must be the left button and inside the bounds; false leaves the click
        // unhandled.
        if (isActive() && input.isLeft() && isMouseOver(input.x(), input.y())) {
            // Shift becomes the reverse flag; the default onPress ignores it.
            press(input.hasShiftDown());
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyInput input) {
        // Unlike a click, a selection key needs no position, only an active button.
        if (isActive() && input.isSelection()) {
            press(input.hasShiftDown());
            return true;
        }
        return false;
    }

    private void press(boolean reverse) {
        host().playClick();
        onPress(reverse);
    }

    /**
     * Subclasses override this to react to reverse; the default just runs the stored callback.
     */
    protected void onPress(boolean reverse) {
        onPress.run();
    }

    @Override
    protected void narrateWidget(Narration out) {
        // Built from getMessage, so an inactive button narrates its greyed label; a suffix makes
        // the title "title. suffix".
        ITextComponent title = Texts.translatable("gui.narrate.button", getMessage());
        if (this.narrationSuffix != null) {
            title = Texts.empty()
                .func_230529_a_(title)
                .func_230529_a_(new StringTextComponent(". "))
                .func_230529_a_(this.narrationSuffix);
        }

        out.add(Narration.Kind.TITLE, title);
        // The usage hint is only added for an active button, with separate keys for the focused
        // and hovered cases.
        if (isActive()) {
            out.add(Narration.Kind.USAGE, Texts.translatable(
                isFocused() ? "narration.button.usage.focused" : "narration.button.usage.hovered"
            ));
        }
    }

    public static final class Builder {

        private final ITextComponent message;
        private final Runnable onPress;
        private int x;
        private int y;
        /**
         * Without a call to bounds, the button is placed at 0,0 and is 150 by 20.
         */
        private int width = DEFAULT_WIDTH;
        private int height = DEFAULT_HEIGHT;
        private @Nullable ITextComponent tooltip;
        private @Nullable ITextComponent narrationSuffix;

        Builder(ITextComponent message, Runnable onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder tooltip(@Nullable ITextComponent tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder narrationSuffix(@Nullable ITextComponent narrationSuffix) {
            this.narrationSuffix = narrationSuffix;
            return this;
        }

        public PushButton build() {
            PushButton button = new PushButton(x, y, width, height, message, onPress);
            // The tooltip is passed on even when it is null.
            button.setTooltip(tooltip);
            button.narrationSuffix = narrationSuffix;
            return button;
        }
    }
}
