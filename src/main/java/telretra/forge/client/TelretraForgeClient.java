/*
 * Client-side setup built from the mod constructor. Work touching the packet client and item
 * properties waits for the client-setup event, while the per-tick driver runs on Forge's game bus.
 */
package telretra.forge.client;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.ClientHooks;
import telretra.compat.events.ForgeClientEvents;
import telretra.editor.client.QuestTracker;
import telretra.editor.client.TelretraClient;
import telretra.forge.net.ClientPackets;

/** Client wiring: renderers, keys, the quest HUD, the packet client and the tick handler. */
public final class TelretraForgeClient {
  public TelretraForgeClient(IEventBus modBus) {
    TelretraClient.install(TelretraForgeClient::contact);
    ForgeClientEvents.renderers(modBus);
    ForgeClientEvents.hud(modBus, new QuestTracker());
    ForgeClientEvents.keys(modBus, TelretraClient.keys());
    modBus.addListener((FMLClientSetupEvent event) -> {
      ClientPackets.register();
      // enqueueWork defers item-property registration to the main thread after parallel setup
      // finishes.
      event.enqueueWork(ClientHooks::registerItemProperties);
    });
    // ClientTickEvent fires at START and END of every tick; filtering on END runs the client tick
    // once per tick, after the game's own update.
    MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
      if (event.phase == TickEvent.Phase.END) {
        TelretraClient.tick(Minecraft.func_71410_x());
      }
    });
    ForgeClientEvents.connection(TelretraClient::joined, TelretraClient::disconnected);
  }

  /**
   * Nullable: yields null when no container with this id is present.
   */
  private static @Nullable String contact() {
    return ModList.get().getModContainerById("telretra")
        .flatMap(mod -> Optional.<java.net.URI>empty())
        .map(java.net.URI::toString).orElse(null);
  }
}
