// Stand-in for the game's client (Minecraft 1.16.5): the one-line text box.
package net.minecraft.client.gui.widget;

import java.util.function.Consumer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.text.ITextComponent;

import org.jspecify.annotations.Nullable;

/**
 * A one-line text box with a cursor. While focused and visible it takes typed characters, Backspace,
 * Delete, the arrow keys, Home, End and paste (Ctrl+V); every change of text goes to the responder.
 */
public class TextFieldWidget extends Widget {
    // GLFW's key, modifier and button codes.
    private static final int GLFW_KEY_BACKSPACE = 259;
    private static final int GLFW_KEY_DELETE = 261;
    private static final int GLFW_KEY_RIGHT = 262;
    private static final int GLFW_KEY_LEFT = 263;
    private static final int GLFW_KEY_HOME = 268;
    private static final int GLFW_KEY_END = 269;
    private static final int GLFW_KEY_V = 86;
    private static final int GLFW_MOD_CONTROL = 2;
    private static final int GLFW_MOD_SUPER = 8;

    private final FontRenderer font;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private @Nullable Consumer<String> responder;

    public TextFieldWidget(FontRenderer font, int x, int y, int width, int height, ITextComponent message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** The text. */
    public String func_146179_b() {
        return text;
    }

    /** Replaces the text (cut to the maximum length); the cursor goes to its end. */
    public void func_146180_a(String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        cursor = text.length();
        changed();
    }

    /** Shows or hides the box. */
    public void func_146189_e(boolean visible) {
        this.visible = visible;
    }

    /** Gives or takes the focus. */
    public void func_146195_b(boolean focused) {
        this.focused = focused;
    }

    /** Sets the maximum length, cutting the text to it. */
    public void func_146203_f(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            changed();
        }
    }

    /** Moves the box to {@code x}. */
    public void func_212952_l(int x) {
        this.x = x;
    }

    /** Sets who hears of each change of text. */
    public void func_212954_a(@Nullable Consumer<String> responder) {
        this.responder = responder;
    }

    @Override
    public boolean func_231042_a_(char codePoint, int modifiers) {
        // Only control characters are turned away here; the game also refuses '§' and DEL.
        if (!visible || !focused || Character.isISOControl(codePoint)) {
            return false;
        }
        insert(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean func_231046_a_(int key, int scancode, int modifiers) {
        if (!visible || !focused) {
            return false;
        }
        boolean shortcut = (modifiers & (Minecraft.field_142025_a ? GLFW_MOD_SUPER : GLFW_MOD_CONTROL)) != 0;
        switch (key) {
            case GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    text = text.substring(0, cursor - 1) + text.substring(cursor);
                    cursor--;
                    changed();
                }
            }
            case GLFW_KEY_DELETE -> {
                if (cursor < text.length()) {
                    text = text.substring(0, cursor) + text.substring(cursor + 1);
                    changed();
                }
            }
            case GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW_KEY_RIGHT -> cursor = Math.min(text.length(), cursor + 1);
            case GLFW_KEY_HOME -> cursor = 0;
            case GLFW_KEY_END -> cursor = text.length();
            case GLFW_KEY_V -> {
                if (!shortcut) {
                    return false;
                }
                // The clipboard text goes in as it is; the game first drops the characters it
                // would not let be typed.
                insert(Minecraft.func_71410_x().field_195559_v.func_197965_a());
            }
            // Ctrl+A, C and X, Shift selection and Ctrl word moves all land here and are refused;
            // the game handles them.
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click focuses the box when over it and unfocuses it otherwise; used only when over it. */
    @Override
    public boolean func_231044_a_(double mouseX, double mouseY, int button) {
        if (!visible) {
            return false;
        }
        boolean over = func_231047_b_(mouseX, mouseY);
        // The cursor stays where it was; the game moves it to the clicked character on a left
        // click.
        focused = over;
        return over;
    }

    /** Draws the text, inset from the left and centred vertically. */
    @Override
    public void func_230430_a_(MatrixStack pose, int mouseX, int mouseY, float partialTick) {
        if (visible) {
            func_238467_a_(pose, x, y, x + width, y + height, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
            func_238467_a_(pose, x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
            // No cursor or selection is drawn and the text never scrolls, always showing from its
            // start; the game scrolls to keep the cursor in view.
            font.func_238405_a_(pose, font.func_238412_a_(text, width - 8), x + 4, y + (height - 8) / 2, 0xFFE0E0E0);
        }
    }

    private void insert(String typed) {
        String kept = typed.substring(0, Math.min(typed.length(), maxLength - text.length()));
        if (kept.isEmpty()) {
            return;
        }
        text = text.substring(0, cursor) + kept + text.substring(cursor);
        cursor += kept.length();
        changed();
    }

    private void changed() {
        if (responder != null) {
            responder.accept(text);
        }
    }
}
