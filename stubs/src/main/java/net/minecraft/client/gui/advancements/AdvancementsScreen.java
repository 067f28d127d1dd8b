// Stand-in for the game's client (Minecraft 1.16.5): the advancements screen; advancements are inert
// here, so it shows its title only.
package net.minecraft.client.gui.advancements;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.multiplayer.ClientAdvancementManager;
import net.minecraft.util.text.TranslationTextComponent;

/** The screen of the client's advancements. */
public class AdvancementsScreen extends Screen {
    /**
     * Kept but never read here, while the game's screen registers with it as a listener to build
     * its tabs.
     */
    private final ClientAdvancementManager advancements;

    public AdvancementsScreen(ClientAdvancementManager advancements) {
        super(new TranslationTextComponent("gui.advancements"));
        this.advancements = advancements;
    }

    /** Draws the background and the title. */
    @Override
    public void func_230430_a_(MatrixStack pose, int mouseX, int mouseY, float partialTick) {
        // Only background and title, while the game's screen draws its tab window and
        // advancements.
        func_230446_a_(pose);
        field_230712_o_.func_238405_a_(pose, func_231171_q_().getString(), 8, 8, 0xFFFFFFFF);
        super.func_230430_a_(pose, mouseX, mouseY, partialTick);
    }
}
