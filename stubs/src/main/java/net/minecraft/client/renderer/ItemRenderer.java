// Stand-in for the game's client (Minecraft 1.16.5): draws items in the GUI. Icons paint nothing; the
// count or label text is recorded by the font, placed by the model-view matrix.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Item icons and their decorations. */
public class ItemRenderer {
    private static final int SLOT = 16;

    /** Draws the icon of {@code stack} with its effects. */
    public void func_180450_b(ItemStack stack, int x, int y) {
    }

    /** Draws the icon of {@code stack}. */
    public void func_239390_c_(ItemStack stack, int x, int y) {
    }

    /** Draws the decorations of {@code stack}: {@code text}, or else its count when not one, at the slot's bottom right. */
    public void func_180453_a(FontRenderer font, ItemStack stack, int x, int y, @Nullable String text) {
        if (stack.func_190926_b()) {
            return;
        }
        String label = text != null ? text : stack.func_190916_E() != 1 ? String.valueOf(stack.func_190916_E()) : null;
        if (label != null) {
            // Only the text is drawn, with no colour or shadow; the game draws it white with a
            // shadow and adds the damage bar and cooldown overlay.
            font.draw(RenderSystem.modelView(), label, x + SLOT + 1 - font.func_78256_a(label), y + SLOT - font.field_78288_b + 1);
        }
    }
}
