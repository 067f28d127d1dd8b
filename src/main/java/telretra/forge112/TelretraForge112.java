/*
 * Forge entry point that links the mod lifecycle to the shared modules. preInit initialises the
 * server core, finds or unpacks the built-in pack, registers packets and hands the tick, player
 * and loot callbacks to ForgeEvents, then runs ClientSetup.preInit only on a client. The server
 * handlers register /telretra and pass each lifecycle stage to TelretraServer with the current
 * server. locatePack uses the pack in place from a directory, or extracts it from the jar into the
 * game directory, replacing any previous copy.
 */
package telretra.forge112;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.item.Item;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.StatList;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartedEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppingEvent;

import telretra.common.TelretraMod;
import telretra.common.automaton.LevelAutomata;
import telretra.common.content.BuiltinContent;
import telretra.common.net.ServerNet;
import telretra.common.persistence.PlayerSlots;
import telretra.common.progression.ProgressStore;
import telretra.common.quest.QuestStore;
import telretra.common.server.CodeScrolls;
import telretra.common.server.TelretraServer;
import telretra.compat.events.ForgeEvents;
import telretra.compat.world.ArenaChunks;
import telretra.compat.world.ArenaDimension;
import telretra.forge.net.TelretraPackets;

/**
 * O mod, no Forge 1.12. A classe liga o ciclo de vida do Forge aos módulos comuns.
 */
@Mod(modid = TelretraForge112.MOD_ID, name = "Telretra", version = TelretraForge112.VERSION,
        acceptedMinecraftVersions = "[1.12.2]")
public final class TelretraForge112 {

    public static final String MOD_ID = "telretra";
    /**
     * MOD_ID must stay "telretra", because Registration and the model filter use that literal.
     */
    public static final String VERSION = "0.2.0";

    /**
     * Serves as both the pack's path in a directory source and, with "/" added, the prefix of its
     * zip entries.
     */
    private static final String PACK_IN_JAR = "resourcepacks/telretra-core";

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        Path configDir = event.getModConfigurationDirectory().toPath();
        // The game directory is taken as the parent of the config directory, so /game/config gives
        // /game.
        Path gameDir = configDir.toAbsolutePath().getParent();
        TelretraServer.initialize(configDir, gameDir);
        // locatePack throws IllegalStateException if unpacking fails, which aborts the rest of
        // preInit.
        BuiltinContent.locate(locatePack(event.getSourceFile(), gameDir));
        ArenaDimension.install();
        ArenaChunks.install(this);
        TelretraPackets.register();
        PlayerSlots.install(ForgeEvents.slots());
        // Both stores are given ServerNet senders, so progress and quest changes go out to
        // clients.
        ProgressStore.install(ProgressStore.onSlot(ServerNet::sendProgress));
        QuestStore.install(new QuestStore(ServerNet::sendQuests));
        LevelAutomata.setNanos(System::nanoTime);
        ForgeEvents.levelTick(TelretraServer::tickLevel);
        ForgeEvents.serverTick(TelretraServer::tickServer);
        ForgeEvents.players(TelretraServer::joined, TelretraServer::left);
        ForgeEvents.loot(CodeScrolls::addLoot);
        // ClientSetup is client-only, so this guard keeps a dedicated server from ever calling it.
        if (event.getSide().isClient()) {
            ClientSetup.preInit();
        }
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        // A new command is created on each server start, and its constructor builds its
        // dispatcher.
        event.registerServerCommand(new TelretraCommand());
        // Se faltarem as estatísticas de uso dos itens do mod, reconstrói-as.
        Item probe = Item.field_150901_e.func_82594_a(new ResourceLocation("telretra", "workshop_beacon"));
        // Rebuilds only when the probe item is registered but func_188057_b returns no statistic
        // for it. If the item is absent, nothing is done.
        if (probe != null && StatList.func_188057_b(probe) == null) {
            StatList.reinit();
            TelretraMod.LOGGER.info("stats: the use statistics of the items of the mods were missing, rebuilt");
        }
        TelretraServer.starting(event.getServer());
    }

    @Mod.EventHandler
    public void serverStarted(FMLServerStartedEvent event) {
        TelretraServer.started(server());
    }

    @Mod.EventHandler
    public void serverStopping(FMLServerStoppingEvent event) {
        TelretraServer.stopping(server());
    }

    @Mod.EventHandler
    public void serverStopped(FMLServerStoppedEvent event) {
        TelretraServer.stopped(server());
    }

    /**
     * Reads the running server from FMLCommonHandler rather than from the event.
     */
    private static MinecraftServer server() {
        return FMLCommonHandler.instance().getMinecraftServerInstance();
    }

    private static Path locatePack(File source, Path gameDir) {
        // A directory source is used in place, as when running from unpacked classes, and nothing
        // is copied.
        if (source.isDirectory()) {
            return source.toPath().resolve(PACK_IN_JAR);
        }

        // Unpacks to gameDir/telretra/builtin-pack, for example /game/telretra/builtin-pack.
        Path target = gameDir.resolve("telretra").resolve("builtin-pack");
        String prefix = PACK_IN_JAR + "/";
        try (ZipFile zip = new ZipFile(source)) {
            // The old copy is cleared first so that files no longer in the jar don't remain.
            deleteTree(target);
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // Directory entries are skipped because createDirectories below makes each file's
                // parent.
                if (entry.isDirectory() || !entry.getName().startsWith(prefix)) {
                    continue;
                }
                // The pack prefix is stripped, so "resourcepacks/telretra-core/a/b.json" becomes
                // target/a/b.json.
                Path file = target.resolve(entry.getName().substring(prefix.length())).normalize();
                // After normalize, an entry such as "resourcepacks/telretra-core/../x" falls
                // outside target and fails the whole unpack.
                if (!file.startsWith(target)) {
                    throw new IOException("Unsafe entry " + entry.getName());
                }
                Files.createDirectories(file.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Returned even when no entry matched, in which case the directory may not exist.
            return target;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot unpack the built-in pack of " + source, e);
        }
    }

    private static void deleteTree(Path directory) throws IOException {
        // A missing directory is a no-op, which covers the first unpack.
        if (!Files.exists(directory)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(directory)) {
            // In reverse order a child path sorts before its parent, so a/b/c.json is deleted
            // before a/b and then a, and each directory is empty when removed.
            for (Path path : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(path);
            }
        }
    }
}
