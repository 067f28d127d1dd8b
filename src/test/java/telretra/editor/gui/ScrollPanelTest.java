/*
 * Builds a screen of three 20-high buttons stacked 4 apart inside a 30-high scroll panel, then
 * drives arrow keys, Enter and Tab through a started client, checking which button holds focus and
 * where the panel is scrolled. The rows sit at y 0, 24 and 48, so the content is 68 high and the
 * panel can scroll at most 38.
 */
package telretra.editor.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.text.StringTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import telretra.compat.canvas.TelretraScreen;

class ScrollPanelTest {

    /** Three 20-high rows in a 30-high panel, the focus preferred on the second. */
    private static final class Rows extends TelretraScreen {
        final List<PushButton> rows = new ArrayList<>();
        final List<String> pressed = new ArrayList<>();
        ScrollPanel panel;

        Rows() {
            super(new StringTextComponent("rows"));
        }

        @Override
        protected void func_231160_c_() {
            // The buttons get their positions from this box, so the bounds given below fix only
            // their 100 by 20 size.
            LinearBox box = LinearBox.vertical().spacing(4);
            for (String name : List.of("a", "b", "c")) {
                rows.add(box.add(PushButton.builder(new StringTextComponent(name), () -> pressed.add(name))
                        .bounds(0, 0, 100, 20).build()));
            }
            panel = add(new ScrollPanel(box, 30));
            panel.arrange(0, 0);
            // Preferring row b makes the panel, once focused, hand its focus to b instead of to
            // the first row.
            panel.preferFocus(rows.get(1));
            setInitialFocus(panel);
        }
    }

    private static void key(Minecraft client, int key) {
        client.keyPressed(key, 0, 0);
    }

    @Test
    void focusWalksTheRowsAndScrollsThemIntoView(@TempDir File game) {
        Minecraft client = Minecraft.start(game);
        Rows screen = new Rows();
        client.func_147108_a(screen);

        // The focus enters on the preferred row, scrolled down so the whole row shows.
        assertTrue(screen.rows.get(1).isFocused());
        // Row b spans 24 to 44, so showing all of it in 30 units needs scroll 44 − 30 = 14.
        assertEquals(14.0, screen.panel.scroll());

        key(client, GLFW.GLFW_KEY_DOWN);
        assertTrue(screen.rows.get(2).isFocused());
        assertFalse(screen.rows.get(1).isFocused());
        // Row c spans 48 to 68, so the scroll becomes 68 − 30 = 38, the largest it can be.
        assertEquals(38.0, screen.panel.scroll());

        // Past the last row the arrow has nowhere to go; the focus stays.
        key(client, GLFW.GLFW_KEY_DOWN);
        assertTrue(screen.rows.get(2).isFocused());

        key(client, GLFW.GLFW_KEY_UP);
        key(client, GLFW.GLFW_KEY_UP);
        assertTrue(screen.rows.get(0).isFocused());
        // Row a starts at 0, so scrolling back to show it gives 0.
        assertEquals(0.0, screen.panel.scroll());

        // Keys reach the focused row inside the panel.
        key(client, GLFW.GLFW_KEY_ENTER);
        // Only a was pressed, so Enter reached the focused row and no other.
        assertEquals(List.of("a"), screen.pressed);

        // Tab steps through the rows, then leaves the panel at its end.
        key(client, GLFW.GLFW_KEY_TAB);
        assertTrue(screen.rows.get(1).isFocused());
        key(client, GLFW.GLFW_KEY_TAB);
        key(client, GLFW.GLFW_KEY_TAB);
        // The third Tab moves past c and out of the panel, leaving c unfocused.
        assertFalse(screen.rows.get(2).isFocused());
    }
}
