package telretra.compat.canvas;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SimpleSound;
import net.minecraft.client.gui.IGuiEventListener;
import net.minecraft.client.gui.IRenderable;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import telretra.compat.RecordInfo;

/**
 * Bridges a {@link TelretraWidget} into a vanilla screen as a renderable event
 * listener:
 *
 * <ul>
 *   <li>{@link IRenderable} &mdash; paints through a {@link GuiCanvas};</li>
 *   <li>{@link IGuiEventListener} &mdash; translates raw screen input back
 *       into portable inputs, including the keyboard focus walk and the
 *       arrow-key focus moves;</li>
 * </ul>
 */
final class WidgetAdapter implements IRenderable, IGuiEventListener
{
    /** Plays the UI click sound. */
    static final Host HOST = () -> Minecraft.func_71410_x()
            .func_147118_V().func_147682_a(SimpleSound.func_184371_a(SoundEvents.field_187909_gi, 1f));

    private final TelretraWidget widget;

    private final Frame frame;

    WidgetAdapter(TelretraWidget widget, Frame frame)
    {
        this.widget = widget;
        this.frame = frame;
    }

    TelretraWidget widget()
    {
        return widget;
    }

    /** Give this widget keyboard focus. */
    void focusOn()
    {
        widget.setFocused(true, null);
    }

    /** Take this widget's keyboard focus away. */
    void focusOff()
    {
        widget.setFocused(false, null);
    }

    // -- IRenderable -------------------------------------------------------

    @Override
    public void func_230430_a_(MatrixStack pose, int mouseX, int mouseY, float partialTick)
    {
        if (widget.isVisible())
        {
            widget.render(new GuiCanvas(pose, frame), mouseX, mouseY, partialTick);
        }
    }

    // -- IGuiEventListener -------------------------------------------------

    public boolean func_231047_b_(double mouseX, double mouseY)
    {
        return widget.isMouseOver(mouseX, mouseY);
    }

    public boolean func_231044_a_(double mouseX, double mouseY, int button)
    {
        return widget.isMouseOver(mouseX, mouseY) && widget.mouseClicked(Inputs.mouse(mouseX, mouseY, button));
    }

    public boolean func_231048_c_(double mouseX, double mouseY, int button)
    {
        return widget.mouseReleased(Inputs.mouse(mouseX, mouseY, button));
    }

    public boolean func_231045_a_(double mouseX, double mouseY, int button, double deltaX, double deltaY)
    {
        return widget.mouseDragged(Inputs.mouse(mouseX, mouseY, button), deltaX, deltaY);
    }

    public boolean func_231043_a_(double mouseX, double mouseY, double delta)
    {
        // Vanilla reports no horizontal scroll, so it is passed as zero.
        return widget.mouseScrolled(mouseX, mouseY, 0.0, delta);
    }

    public boolean func_231046_a_(int keyCode, int scanCode, int modifiers)
    {
        // The widget gets the key first; a widget that uses the arrow keys
        // itself claims them here.
        if (widget.keyPressed(Inputs.key(keyCode, scanCode, modifiers)))
        {
            return true;
        }

        // Otherwise the arrow keys move the focus, but ONLY while this widget
        // already owns it.
        FocusMove arrow = arrow(keyCode);
        return arrow != null && widget.isFocused() && step(arrow, false);
    }

    private static @Nullable FocusMove arrow(
            int keyCode)
    {
        return switch (keyCode)
        {
            case GLFW.GLFW_KEY_DOWN -> FocusMove.DOWN;
            case GLFW.GLFW_KEY_UP -> FocusMove.UP;
            case GLFW.GLFW_KEY_LEFT -> FocusMove.LEFT;
            case GLFW.GLFW_KEY_RIGHT -> FocusMove.RIGHT;
            default -> null;
        };
    }

    @Override
    public boolean func_231049_c__(boolean forward)
    {
        return step(forward ? FocusMove.NEXT : FocusMove.PREVIOUS, true);
    }

    private boolean step(FocusMove move,
            boolean leaveAtEdge)
    {
        boolean focused = widget.isFocused();
        boolean taken = widget.offerFocus(move);

        if (focused && (taken || leaveAtEdge))
        {
            widget.setFocused(false, null);
        }
        if (taken)
        {
            widget.setFocused(true, move);

            if (leaveAtEdge)
            {
                sayFocus();
            }
        }
        return taken;
    }

    /**
     * Narrate the content that has just taken the focus.
     */
    private void sayFocus()
    {
        List<String> lines = new ArrayList<>();
        widget.narrate(new Narrator(lines));

        if (!lines.isEmpty())
        {
            Narrations.say(Minecraft.func_71410_x(), new StringTextComponent(String.join(". ", lines)));
        }
    }

    /**
     * Gathers a widget's offered narration into a flat line list, whatever
     * its kind.
     */
    @RecordInfo("lines")
    private record Narrator(List<String> lines) implements Narration
    {
        @Override
        public void add(Kind kind,
                ITextComponent text)
        {
            lines.add(text.getString());
        }

        @Override
        public Narration nest()
        {
            return this;
        }
    }
}
