package telretra.common.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.minecraft.block.Blocks;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.IntNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.DimensionType;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import telretra.common.TelretraContent;
import telretra.common.arena.TelretraArena;
import telretra.common.automaton.LevelAutomata;
import telretra.common.automaton.MinerEntity;
import telretra.common.automaton.VisualState;
import telretra.common.content.BuiltinContent;
import telretra.common.mission.MissionSession;
import telretra.common.mission.MissionSessions;
import telretra.common.mission.ReportData;
import telretra.common.net.Payloads;
import telretra.common.net.ServerNet;
import telretra.common.persistence.PlayerSlots;
import telretra.common.progression.ProgressStore;
import telretra.common.quest.QuestStore;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.events.ForgeEvents;
import telretra.compat.world.Compat;
import telretra.content.world.Direction;
import telretra.editor.net.ClientNet;
import telretra.forge.net.ClientPackets;
import telretra.forge.net.TelretraPackets;

/**
 * The server jobs on the stand-in host: the mod is loaded as the loader loads it, with the test
 * pack of {@code telretra/content/pack/demo} as its built-in pack, a single-player server is
 * started and one player logs in; commands and payloads then travel the mod's own routes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TelretraServerJobsTest {

    /** The server half of {@code TelretraForge}'s constructor, in the same order. */
    @Mod("telretra")
    static final class ServerSide {
        ServerSide() {
            IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
            TelretraServer.initialize(FMLPaths.CONFIGDIR.get(), FMLPaths.GAMEDIR.get());
            Path pack = ModList.get().getModFileById("telretra").getFile().findResource("resourcepacks/telretra-core");
            BuiltinContent.locate(pack);
            ForgeEvents.builtinPack(modBus, pack);
            ForgeEvents.content(modBus, TelretraContent::register);
            TelretraPackets.register();
            PlayerSlots.install(ForgeEvents.slots());
            ProgressStore.install(ProgressStore.onSlot(ServerNet::sendProgress));
            QuestStore.install(new QuestStore(ServerNet::sendQuests));
            LevelAutomata.setNanos(System::nanoTime);
            ForgeEvents.levelTick(TelretraServer::tickLevel);
            ForgeEvents.serverTick(TelretraServer::tickServer);
            ForgeEvents.players(TelretraServer::joined, TelretraServer::left);
            ForgeEvents.creativeTab(modBus, TelretraServer::fillCreativeTab);
            ForgeEvents.loot(CodeScrolls::addLoot);
            ForgeEvents.server();
        }
    }

    private static Path game;
    private static ClassLoader loader;
    private static MinecraftServer server;
    private static ServerWorld overworld;
    private static ServerWorld arena;
    private static ServerPlayerEntity player;
    private static final List<Object> received = new ArrayList<>();
    private static final List<ReportData> reports = new ArrayList<>();

    @BeforeAll
    static void startServer() throws IOException, URISyntaxException {
        game = Files.createTempDirectory("telretra-jobs");
        Path mod = game.resolve("mod");
        copy(Path.of(TelretraServerJobsTest.class.getResource("/telretra/content/pack/demo/pack.mcmeta").toURI())
                .getParent(), mod.resolve("resourcepacks/telretra-core"));
        // The game compiles under the mission's profile, so it names every construct the reference
        // solution uses.
        Files.writeString(mod.resolve("resourcepacks/telretra-core/data/demo/telretra/profiles/basics.json"), """
                {
                  "schemaVersion": 1,
                  "id": "demo:basics",
                  "features": ["function_definition", "for_statement", "int_type", "void_type", "return_statement",
                    "function_call", "variable_declaration", "increment_decrement", "comparison_operator"],
                  "headers": ["telretra/bot.h"],
                  "functions": ["bot_dig", "bot_move_forward"]
                }
                """);
        // The arena's structure file, on the class path the host reads structures from: the
        // arena's own layout is built over it, so it holds no blocks.
        Path structures = game.resolve("classes/data/demo/structures");
        Files.createDirectories(structures);
        CompoundNBT template = new CompoundNBT();
        ListNBT size = new ListNBT();
        for (int side : new int[] {4, 2, 1}) {
            size.add(IntNBT.of(side));
        }
        template.func_218657_a("size", size);
        template.func_218657_a("palette", new ListNBT());
        template.func_218657_a("blocks", new ListNBT());
        try (OutputStream out = Files.newOutputStream(structures.resolve("yard.nbt"))) {
            CompressedStreamTools.writeCompressed(template, out);
        }
        loader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new URLClassLoader(
                new URL[] {game.resolve("classes").toUri().toURL()}, TelretraServerJobsTest.class.getClassLoader()));
        Minecraft.start(game.toFile());
        ModLoader.load(ServerSide.class, mod, game, Dist.CLIENT);
        ClientPackets.register();
        ClientNet.handle(Payloads.Diagnostics.TYPE, (payload, context) -> received.add(payload));
        ClientNet.handle(Payloads.MissionReport.TYPE, (payload, context) -> reports.add(payload.data()));

        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/telretra-server.properties"), "project.max_file_chars=1024\nwatchdog.ticks=20\n");
        server = new MinecraftServer(game.resolve("saves/world"), false, "Dev");
        overworld = new ServerWorld(server, World.field_234918_g_,
                new DimensionType(new ResourceLocation("overworld")), 0L, game.resolve("saves/world/data"));
        server.addLevel(overworld);
        arena = new ServerWorld(server, TelretraArena.key(),
                new DimensionType(new ResourceLocation("telretra", "arena")), 0L, game.resolve("saves/world/arena"));
        server.addLevel(arena);
        server.start();
        player = new ServerPlayerEntity(server, overworld, new GameProfile(UUID.randomUUID(), "Dev"));
        player.func_70107_b(0.5, 64, 0.5);
        server.func_184103_al().login(player);
    }

    @AfterAll
    static void stopServer() throws IOException {
        server.stop();
        Thread.currentThread().setContextClassLoader(loader);
        try (Stream<Path> files = Files.walk(game)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @BeforeEach
    void clear() {
        player.messages().clear();
        received.clear();
    }

    @Test
    @Order(1)
    void missionsListsTheBuiltInMissionsWithTheirTitles() {
        server.runCommand(player, "/telretra missions");

        List<String> chat = chat();
        assertEquals(2, chat.size(), chat::toString);
        assertTrue(chat.get(1).contains("demo:m1") && chat.get(1).contains("Clear the rubble"), chat::toString);
    }

    @Test
    @Order(1)
    void compilingATerminalProgramAnswersWithDiagnostics() {
        TerminalBlockEntity terminal = terminal(new BlockPos(0, 64, 2));

        ClientNet.send(new Payloads.CompileRequest(terminal.func_174877_v(), "main.c",
                "int main(void) { return 0 }\n", false));

        assertEquals("int main(void) { return 0 }\n", terminal.text("main.c"));
        Payloads.Diagnostics broken = (Payloads.Diagnostics) received.getLast();
        assertFalse(broken.success());
        assertTrue(broken.markers().stream().anyMatch(marker -> marker.error() && marker.message().contains(";")), broken::toString);

        ClientNet.send(new Payloads.CompileRequest(terminal.func_174877_v(), "main.c",
                "int main(void) { return 0; }\n", false));

        Payloads.Diagnostics clean = (Payloads.Diagnostics) received.getLast();
        assertTrue(clean.success(), clean::toString);
        assertTrue(clean.markers().stream().noneMatch(marker -> marker.error()), clean::toString);
    }

    @Test
    @Order(1)
    void aProgramOverTheFileLimitsIsRefused() {
        TerminalBlockEntity terminal = terminal(new BlockPos(2, 64, 2));
        BlockPos pos = terminal.func_174877_v();

        ClientNet.send(new Payloads.SaveFile(pos, "main.c", "x".repeat(1025)));
        assertEquals(TerminalBlockEntity.TEMPLATE, terminal.text("main.c"));
        assertTrue(chat().getLast().contains("1024"), chat()::toString);

        for (int file = 1; file < 8; file++) {
            ClientNet.send(new Payloads.SaveFile(pos, "f" + file + ".c", ""));
        }
        assertEquals(8, terminal.files().size());
        ClientNet.send(new Payloads.SaveFile(pos, "f8.c", ""));
        assertEquals(8, terminal.files().size());
        assertFalse(terminal.files().containsKey("f8.c"));
    }

    @Test
    @Order(1)
    void runningAProgramMovesTheMinerAndDigsTheBlockInFront() {
        MinerEntity miner = minerWithTerminal(20);
        BlockPos front = new BlockPos(21, 64, 22);
        overworld.func_180501_a(front, Blocks.field_150348_b.func_176223_P(), 3);
        // A free-play miner edits the world only near its owner's construction beacon.
        BlockPos beacon = new BlockPos(18, 64, 22);
        overworld.func_180501_a(beacon, TelretraContent.CONSTRUCTION_BEACON.func_176223_P(), 3);
        TelretraContent.CONSTRUCTION_BEACON.func_180633_a(overworld, beacon,
                TelretraContent.CONSTRUCTION_BEACON.func_176223_P(), player, ItemStack.field_190927_a);

        ClientNet.send(new Payloads.CompileRequest(new BlockPos(20, 64, 20), "main.c",
                "#include <telretra/bot.h>\n\nint main(void) {\n  bot_dig();\n  bot_move_forward();\n  return 0;\n}\n",
                true));
        for (int tick = 0; tick < 200; tick++) {
            server.tick();
        }

        assertTrue(overworld.func_180495_p(front).func_196958_f(), () -> chat() + " " + miner.visual());
        assertEquals(front, miner.func_233580_cy_());
    }

    @Test
    @Order(1)
    void theSchedulerStopsAProgramThatOverrunsItsWatchdog() {
        MinerEntity miner = minerWithTerminal(40);

        ClientNet.send(new Payloads.CompileRequest(new BlockPos(40, 64, 20), "main.c",
                "int main(void) {\n  for (;;) {\n  }\n}\n", true));
        for (int tick = 0; tick < 100; tick++) {
            server.tick();
        }

        assertEquals(VisualState.OVERHEATED, miner.visual());
    }

    /** Last: it leaves the player in the arena and a second player on the client's connection. */
    @Test
    @Order(2)
    void aMissionStartsRevealsAHintSendsTheGradedReportAndKeepsItsTerminalToItsOwner() {
        player.func_70107_b(60.5, 64, 0.5);
        server.runCommand(player, "/telretra start demo:m1");
        for (int tick = 0; tick < 5; tick++) {
            server.tick();
        }
        MissionSession session = MissionSessions.of(server).of(player).orElseThrow(() -> new AssertionError(chat()));
        TerminalBlockEntity terminal = TerminalBlockEntity.around(arena, session.origin(), TerminalBlockEntity.class)
                .stream().filter(session::owns).findFirst().orElseThrow(() -> new AssertionError(chat()));
        assertTrue(session.miner().isPresent(), chat()::toString);
        assertEquals(TerminalBlockEntity.TEMPLATE, terminal.text("main.c"));
        assertTrue(chat().getFirst().contains("Clear the rubble"), chat()::toString);

        player.messages().clear();
        server.runCommand(player, "/telretra hint");
        assertTrue(chat().stream().anyMatch(line -> line.contains("bot_dig() breaks the block in front.")),
                chat()::toString);

        ClientNet.send(new Payloads.CompileRequest(terminal.func_174877_v(), "main.c",
                "#include <telretra/bot.h>\n\nint main(void) {\n  for (int i = 0; i < 2; i++) {\n"
                        + "    bot_dig();\n    bot_move_forward();\n  }\n  return 0;\n}\n", true));
        for (int tick = 0; tick < 300 && reports.isEmpty(); tick++) {
            server.tick();
        }
        assertFalse(reports.isEmpty(), () -> chat() + " " + session.state() + " " + session.miner().map(MinerEntity::visual));
        ReportData report = reports.getLast();
        assertEquals(ReportData.Verdict.SUCCESS, report.head().verdict(), report::toString);
        assertEquals("demo:m1", report.head().missionId());
        assertEquals(new ReportData.Hints(1, 2, false), report.hints());
        assertEquals(terminal.func_174877_v().func_218275_a(), report.terminal());

        ServerPlayerEntity other = new ServerPlayerEntity(server, arena, new GameProfile(UUID.randomUUID(), "Other"));
        other.func_70107_b(player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_());
        server.func_184103_al().login(other);
        other.messages().clear();
        ClientNet.send(new Payloads.SaveFile(terminal.func_174877_v(), "main.c", "int main(void) { return 1; }\n"));
        assertTrue(terminal.text("main.c").contains("bot_dig"));
        assertTrue(other.messages().stream().map(ITextComponent::getString).anyMatch(line -> line.contains("not yours")),
                () -> other.messages().toString());
    }

    /**
     * A terminal at {@code (x, 64, 20)} and the player's miner two blocks south of it facing east,
     * with the player beside them.
     */
    private static MinerEntity minerWithTerminal(int x) {
        player.func_70107_b(x + 0.5, 64, 21.5);
        terminal(new BlockPos(x, 64, 20));
        MinerEntity miner = Compat.summon(TelretraContent.MINER, overworld);
        miner.placeAt(new BlockPos(x, 64, 22), Direction.EAST);
        miner.claim(player.func_110124_au());
        assertTrue(overworld.func_217376_c(miner));
        return miner;
    }

    /** A terminal placed next to the player. */
    private static TerminalBlockEntity terminal(BlockPos pos) {
        overworld.func_180501_a(pos, TelretraContent.TERMINAL.func_176223_P(), 3);
        return (TerminalBlockEntity) overworld.func_175625_s(pos);
    }

    private static List<String> chat() {
        return player.messages().stream().map(ITextComponent::getString).toList();
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : files.toList()) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
    }
}
