/*
 * Forwards each of Forge's block, item and entity registry events to the matching Enlist method,
 * passing the event's registry. The methods are static and the class carries EventBusSubscriber
 * for "telretra", so Forge subscribes the class itself.
 */
package telretra.forge112;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.registry.EntityEntry;

import telretra.compat.loader.Enlist;

/**
 * Os três registos do Forge. Delegam todos no {@link Enlist}.
 */
@Mod.EventBusSubscriber(modid = "telretra")
public final class Registration {

    private Registration() {
    }

    /**
     * HIGHEST priority runs block registration ahead of other handlers of the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void blocks(RegistryEvent.Register<Block> event) {
        Enlist.blocks(event.getRegistry());
    }

    @SubscribeEvent
    public static void items(RegistryEvent.Register<Item> event) {
        Enlist.items(event.getRegistry());
    }

    @SubscribeEvent
    public static void entities(RegistryEvent.Register<EntityEntry> event) {
        Enlist.entities(event.getRegistry());
    }
}
