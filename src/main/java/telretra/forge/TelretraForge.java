/*
 * Bootstraps the mod on both distributions. The constructor first points TelretraServer at the
 * config and game directories, then locates the built-in pack inside the mod jar and hands it to
 * the content events. It then registers the packet channel, installs the player-slot, progress and
 * quest stores, and subscribes the server's level, server, player, creative-tab and loot handlers.
 * TelretraPackets.register sets ServerNet's sender before the stores that send through ServerNet
 * are installed. Client wiring is added last, only on a client.
 */
package telretra.forge;

import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import telretra.common.TelretraContent;
import telretra.common.automaton.LevelAutomata;
import telretra.common.content.BuiltinContent;
import telretra.common.net.ServerNet;
import telretra.common.persistence.PlayerSlots;
import telretra.common.progression.ProgressStore;
import telretra.common.quest.QuestStore;
import telretra.common.server.CodeScrolls;
import telretra.common.server.TelretraServer;
import telretra.compat.events.ForgeEvents;
import telretra.forge.client.TelretraForgeClient;
import telretra.forge.net.TelretraPackets;

/**
 * The Forge entry point. The whole mod wires imperatively on the two event buses here; game
 * mechanics live under {@code telretra.common.*}.
 */
@Mod("telretra")
public final class TelretraForge {
  public TelretraForge() {
    IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

    TelretraServer.initialize(FMLPaths.CONFIGDIR.get(), FMLPaths.GAMEDIR.get());
    // The built-in content pack ships inside the mod file.
    Path pack = ModList.get().getModFileById("telretra").getFile().findResource("resourcepacks/telretra-core");
    // The same path object goes to BuiltinContent and to the mod-bus pack registration, so both
    // see one location.
    BuiltinContent.locate(pack);
    ForgeEvents.builtinPack(modBus, pack);
    ForgeEvents.content(modBus, TelretraContent::register);
    TelretraPackets.register();
    PlayerSlots.install(ForgeEvents.slots());
    ProgressStore.install(ProgressStore.onSlot(ServerNet::sendProgress));
    QuestStore.install(new QuestStore(ServerNet::sendQuests));
    // Automaton timing reads the JVM's monotonic nanosecond clock rather than wall time.
    LevelAutomata.setNanos(System::nanoTime);

    ForgeEvents.levelTick(TelretraServer::tickLevel);
    ForgeEvents.serverTick(TelretraServer::tickServer);
    ForgeEvents.players(TelretraServer::joined, TelretraServer::left);
    ForgeEvents.creativeTab(modBus, TelretraServer::fillCreativeTab);
    ForgeEvents.loot(CodeScrolls::addLoot);
    ForgeEvents.server();

    // Guarding on the distribution keeps the client wiring, which touches client-only classes such
    // as Minecraft, from running on a dedicated server.
    if (FMLEnvironment.dist == Dist.CLIENT) {
      new TelretraForgeClient(modBus);
    }
  }
}
