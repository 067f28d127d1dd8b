// Stand-in for the game's client (Minecraft 1.16.5): a screen, with its children, focus and the input
// it hands on to them. Drawing is recorded, not painted (see FontRenderer).
package net.minecraft.client.gui.screen;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.IGuiEventListener;
import net.minecraft.client.gui.IRenderable;
import net.minecraft.client.gui.widget.Widget;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.text.ITextComponent;

import org.jspecify.annotations.Nullable;

/**
 * A screen. Input goes to its children: clicks to the first child that takes them (which then has
 * the focus), keys and characters to the focused child, releases and wheel turns to the child under
 * the mouse, drags to the focused child while the left button is down. Escape closes the screen and
 * Tab moves the focus.
 */
public abstract class Screen extends AbstractGui implements IGuiEventListener, IRenderable {
    // GLFW's key, modifier and button codes.
    private static final int GLFW_KEY_ESCAPE = 256;
    private static final int GLFW_KEY_TAB = 258;
    private static final int GLFW_MOD_SHIFT = 1;
    private static final int GLFW_MOUSE_BUTTON_LEFT = 0;

    private static final int TOOLTIP_OFFSET = 12;

    private final ITextComponent title;
    /** The children that take input. */
    protected final List<IGuiEventListener> field_230705_e_ = new ArrayList<>();
    /** The buttons, drawn by {@link #func_230430_a_}. */
    protected final List<Widget> field_230710_m_ = new ArrayList<>();
    protected @Nullable Minecraft field_230706_i_;
    public int field_230708_k_;
    public int field_230709_l_;
    protected @Nullable FontRenderer field_230712_o_;
    private @Nullable IGuiEventListener focused;
    private boolean dragging;

    protected Screen(ITextComponent title) {
        this.title = title;
    }

    /** The title. */
    public ITextComponent func_231171_q_() {
        return title;
    }

    /** Sizes the screen for {@code client}'s window: buttons, children and focus are cleared, then {@link #func_231160_c_} builds it. */
    public void func_231158_b_(Minecraft client, int width, int height) {
        field_230706_i_ = client;
        field_230712_o_ = client.field_71466_p;
        field_230708_k_ = width;
        field_230709_l_ = height;
        field_230710_m_.clear();
        field_230705_e_.clear();
        func_231035_a_(null);
        // No Forge init events fire around this, unlike the game, where the Pre event can cancel
        // the build and the Post event lets mods add widgets.
        func_231160_c_();
    }

    /** Builds the screen's children. */
    protected void func_231160_c_() {
    }

    /** One client tick while the screen is open. */
    public void func_231023_e_() {
    }

    /** Closes the screen. */
    public void func_231175_as__() {
        field_230706_i_.func_147108_a(null);
    }

    /** Called when the screen is replaced or closed. */
    public void func_231164_f_() {
    }

    /** Whether the game pauses while the screen is open. */
    public boolean func_231177_au__() {
        return true;
    }

    /** Whether Escape closes the screen. */
    public boolean func_231178_ax__() {
        return true;
    }

    /** Adds a child; returns it. */
    protected <T extends IGuiEventListener> T func_230481_d_(T child) {
        field_230705_e_.add(child);
        return child;
    }

    /** The children. */
    public List<? extends IGuiEventListener> func_231039_at__() {
        return field_230705_e_;
    }

    /** The focused child, or null. */
    public @Nullable IGuiEventListener func_241217_q_() {
        return focused;
    }

    /** Focuses {@code child} (null: none). */
    public void func_231035_a_(@Nullable IGuiEventListener child) {
        focused = child;
    }

    /** Draws the buttons. */
    @Override
    public void func_230430_a_(MatrixStack pose, int mouseX, int mouseY, float partialTick) {
        for (Widget button : field_230710_m_) {
            button.func_230430_a_(pose, mouseX, mouseY, partialTick);
        }
    }

    /** Draws the background: a dark fill over the whole screen. */
    public void func_230446_a_(MatrixStack pose) {
        // One flat fill in a single colour here, while the game draws a gradient over a world, a
        // dirt texture without one, and posts Forge's background-drawn event.
        func_238467_a_(pose, 0, 0, field_230708_k_, field_230709_l_, 0xC0101010);
    }

    /** Draws a tooltip of {@code lines} beside {@code x}, {@code y}. */
    public void func_238654_b_(MatrixStack pose, List<? extends IReorderingProcessor> lines, int x, int y) {
        int lineY = y - TOOLTIP_OFFSET;
        for (IReorderingProcessor line : lines) {
            field_230712_o_.func_238407_a_(pose, line, x + TOOLTIP_OFFSET, lineY, 0xFFFFFFFF);
            // Ten units per line with no box, no extra gap after the first line and no shift to
            // stay on screen, all of which the game's tooltip has.
            lineY += field_230712_o_.field_78288_b + 1;
        }
    }

    /** Draws a tooltip of {@code lines} beside {@code x}, {@code y}. */
    public void func_243308_b(MatrixStack pose, List<ITextComponent> lines, int x, int y) {
        List<IReorderingProcessor> ordered = new ArrayList<>();
        for (ITextComponent line : lines) {
            ordered.add(line.func_241878_f());
        }
        func_238654_b_(pose, ordered, x, y);
    }

    /** The tooltip lines of {@code stack}: its name, then what its item adds. */
    public List<ITextComponent> func_231151_a_(ItemStack stack) {
        List<ITextComponent> lines = new ArrayList<>();
        lines.add(stack.func_200301_q());
        // Only the name plus the item's own lines here, while the game's stack tooltip also adds
        // enchantments, attributes and other details and fires Forge's tooltip event.
        stack.func_77973_b().func_77624_a(stack, field_230706_i_.field_71441_e, lines, new ITooltipFlag() {
        });
        return lines;
    }

    @Override
    public boolean func_231046_a_(int key, int scancode, int modifiers) {
        if (key == GLFW_KEY_ESCAPE && func_231178_ax__()) {
            func_231175_as__();
            return true;
        }
        if (key == GLFW_KEY_TAB) {
            boolean forward = (modifiers & GLFW_MOD_SHIFT) == 0;
            // Running off the end clears the focus; a second step starts over from the other end.
            if (!func_231049_c__(forward)) {
                func_231049_c__(forward);
            }
            return true;
        }
        return focused != null && focused.func_231046_a_(key, scancode, modifiers);
    }

    @Override
    public boolean func_231042_a_(char codePoint, int modifiers) {
        return focused != null && focused.func_231042_a_(codePoint, modifiers);
    }

    @Override
    public boolean func_231044_a_(double x, double y, int button) {
        for (IGuiEventListener child : List.copyOf(field_230705_e_)) {
            if (child.func_231044_a_(x, y, button)) {
                func_231035_a_(child);
                if (button == GLFW_MOUSE_BUTTON_LEFT) {
                    dragging = true;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean func_231048_c_(double x, double y, int button) {
        dragging = false;
        IGuiEventListener under = under(x, y);
        return under != null && under.func_231048_c_(x, y, button);
    }

    @Override
    public boolean func_231045_a_(double x, double y, int button, double dx, double dy) {
        return focused != null && dragging && button == GLFW_MOUSE_BUTTON_LEFT && focused.func_231045_a_(x, y, button, dx, dy);
    }

    @Override
    public boolean func_231043_a_(double x, double y, double delta) {
        IGuiEventListener under = under(x, y);
        return under != null && under.func_231043_a_(x, y, delta);
    }

    /**
     * Moves the focus to the next (or previous) child that takes it, starting after the focused one;
     * false when it runs off the end.
     */
    @Override
    public boolean func_231049_c__(boolean forward) {
        if (focused != null && focused.func_231049_c__(forward)) {
            return true;
        }
        List<IGuiEventListener> children = new ArrayList<>(field_230705_e_);
        int at = children.indexOf(focused);
        int index = at < 0 ? (forward ? 0 : children.size() - 1) : at + (forward ? 1 : -1);
        for (; index >= 0 && index < children.size(); index += forward ? 1 : -1) {
            IGuiEventListener child = children.get(index);
            if (child.func_231049_c__(forward)) {
                func_231035_a_(child);
                return true;
            }
        }
        func_231035_a_(null);
        return false;
    }

    private @Nullable IGuiEventListener under(double x, double y) {
        for (IGuiEventListener child : field_230705_e_) {
            if (child.func_231047_b_(x, y)) {
                return child;
            }
        }
        return null;
    }
}
