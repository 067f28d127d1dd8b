/*
 * Opens the vanilla advancements screen for the client's advancement tracker and, when the tracker
 * knows an advancement with the given root id, selects it as the shown tab.
 */
package telretra.compat.canvas;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.advancements.AdvancementsScreen;
import net.minecraft.client.multiplayer.ClientAdvancementManager;
import net.minecraft.util.ResourceLocation;

public final class AdvancementTab
{
    private AdvancementTab() {}

    public static void open( Minecraft client, ClientAdvancementManager advancements, ResourceLocation root )
    {
        client.func_147108_a( new AdvancementsScreen( advancements ) );
        Advancement tab = advancements.func_194229_a().func_192084_a( root );
        // An unknown root id is not an error: the screen stays open on whatever tab it shows by
        // default.
        if( tab != null )
        {
            advancements.func_194230_a( tab, true );
        }
    }
}
