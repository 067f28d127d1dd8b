// Stand-in for the game's client (Minecraft 1.16.5): a widget, a rectangle on a screen with a message.
package net.minecraft.client.gui.widget;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.IGuiEventListener;
import net.minecraft.client.gui.IRenderable;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;

/** A widget at {@code x}, {@code y}, {@code width} by {@code height}; it takes the focus when visible. */
public abstract class Widget extends AbstractGui implements IRenderable, IGuiEventListener {
    /** The sheet of button textures. */
    public static final ResourceLocation field_230687_i_ = new ResourceLocation("textures/gui/widgets.png");

    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected ITextComponent message;
    protected boolean visible = true;
    protected boolean focused;

    protected Widget(int x, int y, int width, int height, ITextComponent message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void func_230991_b_(int width) {
        this.width = width;
    }

    /** Sets the message (the narration of a text field). */
    public void func_238482_a_(ITextComponent message) {
        this.message = message;
    }

    /** Takes the focus or gives it up; true when it now has it. */
    @Override
    public boolean func_231049_c__(boolean forward) {
        if (!visible) {
            return false;
        }
        // There is no active flag to check and no focus-change hook runs here, unlike in the game.
        focused = !focused;
        return focused;
    }

    @Override
    public boolean func_231047_b_(double mouseX, double mouseY) {
        // The game also requires the widget to be active.
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public abstract void func_230430_a_(MatrixStack pose, int mouseX, int mouseY, float partialTick);
}
