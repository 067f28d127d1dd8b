/*
 * Exercises the mod's server jobs on the shared game from TestGame: chat commands run as the
 * player, payloads sent from the client, terminals, miners, mission sessions, kits, upgrades,
 * disks and screens. The tests share one player, server and world, so their order is fixed. Order
 * 1 jobs play in the overworld, each in its own x column so they do not touch each other. Order 2
 * starts the mission, order 3 runs it to the report and retries, and order 4 checks who may use
 * its terminal. Chat is cleared before each test, the hand is emptied after it, and the mission is
 * stopped once all have run.
 */
package telretra.common.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.TestGame.arena;
import static telretra.forge.TestGame.chat;
import static telretra.forge.TestGame.client;
import static telretra.forge.TestGame.overworld;
import static telretra.forge.TestGame.player;
import static telretra.forge.TestGame.render;
import static telretra.forge.TestGame.server;
import static telretra.forge.TestGame.tick;
import static telretra.forge.TestGame.tickUntil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.IntStream;

import com.mojang.authlib.GameProfile;

import net.minecraft.block.Blocks;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.ITextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

import telretra.common.TelretraContent;
import telretra.common.automaton.MinerEntity;
import telretra.common.automaton.Upgrade;
import telretra.common.automaton.UpgradeItem;
import telretra.common.automaton.VisualState;
import telretra.common.config.TelretraConfig;
import telretra.common.mission.MissionSession;
import telretra.common.mission.MissionSessions;
import telretra.common.net.Payloads;
import telretra.common.terminal.ConsoleScreenBlockEntity;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.world.Compat;
import telretra.content.world.Direction;
import telretra.editor.net.ClientNet;
import telretra.editor.report.ReportScreen;
import telretra.editor.screen.EditorScreen;
import telretra.forge.TestGame;

/**
 * The server jobs on the stand-in host, through the mod as {@code TelretraForge} wires it with
 * the built-in pack: commands run as the player, payloads travel from the client.
 */
@ExtendWith(TestGame.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TelretraServerJobsTest {

    /**
     * Started in the order 2 test and used by the ones after it; the config test also tries to
     * start it while missions are off.
     */
    private static final String MISSION = "telretra:act1/ch1/m02_first_step";
    /**
     * The key code pressed on the client to trigger the report's focused Retry button.
     */
    private static final int KEY_ENTER = 257;

    @BeforeEach
    void clear() {
        // Without this, messages from earlier tests would shift the index and last-line checks
        // below.
        player.messages().clear();
    }

    @AfterEach
    void emptyTheHand() {
        // Keeps a disk, kit or upgrade left in the hand from changing what the next test's
        // right-click does.
        hold(ItemStack.field_190927_a);
    }

    @AfterAll
    static void leaveTheMission() {
        // Ends the mission so the shared player is not left in a session for test classes that run
        // after this one.
        server.runCommand(player, "/telretra stop");
        // Closes whatever screen is still open, such as the report or the editor.
        client.func_147108_a(null);
    }

    @Test
    @Order(1)
    void missionsListsTheBuiltInMissionsWithTheirTitles() {
        server.runCommand(player, "/telretra missions");

        List<String> chat = chat();
        // Three lines in all: one line before the two built-in missions, which follow at indices 1
        // and 2, each with its id and title.
        assertEquals(3, chat.size(), chat::toString);
        assertTrue(chat.get(1).contains("telretra:act1/ch1/m01_wake_up") && chat.get(1).contains("Wake up"), chat::toString);
        assertTrue(chat.get(2).contains(MISSION) && chat.get(2).contains("First step"), chat::toString);
    }

    @Test
    @Order(1)
    void aProgramOverTheFileLimitsIsRefused() {
        // The player stands next to the terminal at 2, 64, 2 so the saves sent from the client
        // come from close by.
        player.func_70107_b(2.5, 64, 0.5);
        TerminalBlockEntity terminal = terminal(new BlockPos(2, 64, 2));
        BlockPos pos = terminal.func_174877_v();

        // 1025 characters is one more than the 1024 named in the refusal, so the save is refused
        // and main.c keeps its template.
        ClientNet.send(new Payloads.SaveFile(pos, "main.c", "x".repeat(1025)));
        assertEquals(TerminalBlockEntity.TEMPLATE, terminal.text("main.c"));
        assertTrue(chat().getLast().contains("1024"), chat()::toString);

        // main.c plus f1.c to f7.c make eight files, the count the assertion below accepts.
        for (int file = 1; file < 8; file++) {
            ClientNet.send(new Payloads.SaveFile(pos, "f" + file + ".c", ""));
        }
        assertEquals(8, terminal.files().size());
        // A ninth file is refused, so f8.c must not appear among the files.
        ClientNet.send(new Payloads.SaveFile(pos, "f8.c", ""));
        assertFalse(terminal.files().containsKey("f8.c"), terminal.files()::toString);
    }

    @Test
    @Order(1)
    void runningAProgramMovesTheMinerAndDigsTheBlockInFront() {
        // Terminal at x 20 and miner at 20, 64, 22 facing east, so the block in front is 21, 64,
        // 22.
        MinerEntity miner = minerWithTerminal(20);
        BlockPos front = new BlockPos(21, 64, 22);
        overworld.func_180501_a(front, Blocks.field_150348_b.func_176223_P(), 3);
        // A free-play miner edits the world only near its owner's construction beacon.
        BlockPos beacon = new BlockPos(18, 64, 22);
        overworld.func_180501_a(beacon, TelretraContent.CONSTRUCTION_BEACON.func_176223_P(), 3);
        TelretraContent.CONSTRUCTION_BEACON.func_180633_a(overworld, beacon,
                TelretraContent.CONSTRUCTION_BEACON.func_176223_P(), player, ItemStack.field_190927_a);

        // The program digs the block ahead and then steps into the space it freed, so both the
        // empty block and the new position are checked.
        ClientNet.send(new Payloads.CompileRequest(new BlockPos(20, 64, 20), "main.c",
                "#include <telretra/bot.h>\n\nint main(void) {\n  bot_dig();\n  bot_move_forward();\n  return 0;\n}\n",
                true));
        // The test waits a fixed 200 ticks and checks only the end state, not when each action
        // finished.
        tick(200);

        assertTrue(overworld.func_180495_p(front).func_196958_f(), () -> chat() + " " + miner.visual());
        assertEquals(front, miner.func_233580_cy_());
    }

    @Test
    @Order(1)
    void theSchedulerStopsAProgramThatOverrunsItsWatchdog() {
        // x 40 keeps this miner and its terminal clear of the setup at x 20.
        MinerEntity miner = minerWithTerminal(40);

        // The loop has an empty body and never returns, so only the watchdog can end it; within
        // 100 ticks the miner must show OVERHEATED.
        ClientNet.send(new Payloads.CompileRequest(new BlockPos(40, 64, 20), "main.c",
                "int main(void) {\n  for (;;) {\n  }\n}\n", true));
        tick(100);

        assertEquals(VisualState.OVERHEATED, miner.visual());
    }

    @Test
    @Order(2)
    void startBuildsTheArenaSpawnsTheMinerWritesTheStarterAndHintRevealsTheFirstHint() throws IOException {
        player.func_70107_b(60.5, 64, 0.5);
        server.runCommand(player, "/telretra start " + MISSION);
        tick(5);

        MissionSession session = session();
        // Arena positions are offsets from the session's origin: rubble at (1, 1, 1), pillar at
        // (0, 1, 0), miner at (0, 1, 1).
        BlockPos origin = session.origin();
        assertEquals("minecraft:cobblestone", name(origin.func_177982_a(1, 1, 1)), "rubble");
        assertEquals("minecraft:oak_log", name(origin.func_177982_a(0, 1, 0)), "pillar");
        // Fails with the chat as its message when the session has no miner.
        MinerEntity miner = session.miner().orElseThrow(() -> new AssertionError(chat()));
        assertEquals(origin.func_177982_a(0, 1, 1), miner.func_233580_cy_());
        // The terminal's main.c must equal the pack's start.c exactly, as read by starter().
        assertEquals(starter(), terminal(session).text("main.c"));

        // Clears the start messages so the search below looks only at what /telretra hint said.
        player.messages().clear();
        server.runCommand(player, "/telretra hint");
        assertTrue(chat().stream().anyMatch(line -> line.contains("bot_dig digs the block in front of the miner")),
                chat()::toString);
    }

    @Test
    @Order(3)
    void aRunToItsEndShowsTheGradedReportWhoseRetryResetsTheArena() {
        MissionSession session = session();
        BlockPos terminal = terminal(session).func_174877_v();
        // Digs the rubble ahead and moves forward twice; the run then ends and the client shows
        // the report.
        ClientNet.send(new Payloads.CompileRequest(terminal, "main.c",
                "#include <telretra/bot.h>\n\nint main(void) {\n  bot_dig();\n  bot_move_forward();\n"
                        + "  bot_move_forward();\n  return 0;\n}\n", true));
        // If the report never opens, the instance check below fails with the chat and the session
        // state as its message.
        tickUntil(() -> client.field_71462_r instanceof ReportScreen);

        assertInstanceOf(ReportScreen.class, client.field_71462_r, () -> chat() + " " + session.state());
        List<String> report = render();
        assertTrue(report.stream().anyMatch(line -> line.equals("Mission First step succeeded!")), report::toString);
        // One hint was used, by the /telretra hint of the order 2 test, which is why these tests
        // share the session in order.
        assertTrue(report.stream().anyMatch(line -> line.equals("Hints used: 1 of 3")), report::toString);
        BlockPos rubble = session.origin().func_177982_a(1, 1, 1);
        // The rubble the run dug is empty before the retry, so the cobblestone check after it
        // shows that the retry rebuilt it.
        assertTrue(arena.func_180495_p(rubble).func_196958_f());

        // Kept to prove that the retry spawns a new miner instead of reusing this one.
        MinerEntity runner = session.miner().orElseThrow();
        // The report opens with Retry focused.
        client.keyPressed(KEY_ENTER, 0, 0);
        // One tick for the server to act on the retry before the screen, the block and the miner
        // are checked.
        tick(1);

        assertNull(client.field_71462_r);
        assertEquals("minecraft:cobblestone", name(rubble));
        // Compares by identity, so a miner that was only moved back would fail.
        assertNotSame(runner, session.miner().orElseThrow());
    }

    @Test
    @Order(4)
    void anotherPlayerCannotUseTheMissionTerminal() {
        // The session is still open after the order 3 retry, so its terminal can be found again.
        TerminalBlockEntity terminal = terminal(session());
        String before = terminal.text("main.c");
        // A second player, created in the arena world and standing where the owner stands, so only
        // ownership sets the two apart.
        ServerPlayerEntity other = new ServerPlayerEntity(server, arena, new GameProfile(UUID.randomUUID(), "Other"));
        other.func_70107_b(player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_());

        // The save as it arrives from the other player's client.
        Payloads.SaveFile.TYPE.handle(other, new Payloads.SaveFile(terminal.func_174877_v(), "main.c",
                "int main(void) { return 1; }\n"));

        // The file text is unchanged and the other player is told the terminal is not theirs.
        assertEquals(before, terminal.text("main.c"));
        assertTrue(other.messages().stream().map(ITextComponent::getString).anyMatch(line -> line.contains("not yours")),
                () -> other.messages().toString());
    }

    // The jobs below play in the overworld, so they run with the first ones, before the mission.

    @Test
    @Order(1)
    void aBadConfigValueFallsBackToItsDefaultAndStoryOffRefusesStart() {
        Properties properties = new Properties();
        // soon cannot be read as a tick count, so parse reports watchdog.ticks and keeps the
        // default.
        properties.setProperty("watchdog.ticks", "soon");
        // false is a valid value, so story.enabled parses without a warning, which is why only one
        // key is warned.
        properties.setProperty("story.enabled", "false");
        List<String> warned = new ArrayList<>();
        TelretraConfig config = TelretraConfig.parse(properties, (key, reason) -> warned.add(key));
        assertEquals(List.of("watchdog.ticks"), warned);
        assertEquals(TelretraConfig.DEFAULTS.watchdogTicks(), config.watchdogTicks());

        TelretraConfig before = TelretraConfig.current();
        // The parsed config is live only for the start command and is put back in finally, so a
        // failure cannot leave missions off for the later ordered tests.
        TelretraConfig.install(config);
        try {
            server.runCommand(player, "/telretra start " + MISSION);
        } finally {
            TelretraConfig.install(before);
        }
        assertTrue(chat().contains("Missions are turned off on this server."), chat()::toString);
        // No session may exist afterwards, which also matters because the order 2 test expects to
        // start one.
        assertTrue(MissionSessions.of(server).of(player).isEmpty());
    }

    @Test
    @Order(1)
    void boxOpensTheBlackBoxOfAFaultedMinerInTheEditorAndRefusesAnUnknownId() {
        // x 200 keeps this miner and its terminal clear of the other overworld columns.
        MinerEntity miner = minerWithTerminal(200);
        // The run starts from the open editor, which takes the box sent at the fault; then it closes.
        miner.func_184230_a(player, Hand.MAIN_HAND);
        // Dividing by a zero held in a variable faults the program when it runs.
        ClientNet.send(new Payloads.CompileRequest(new BlockPos(200, 64, 20), "main.c",
                "int main(void) {\n  int zero = 0;\n  return 1 / zero;\n}\n", true));
        // After 20 ticks the editor is closed, so the box command has to open a new one.
        tick(20);
        client.func_147108_a(null);

        server.runCommand(player, "/telretra box " + miner.func_145782_y());
        // The box command must open an EditorScreen on the client; the screen is then closed and
        // checked afterwards.
        EditorScreen editor = assertInstanceOf(EditorScreen.class, client.field_71462_r, chat()::toString);
        client.func_147108_a(null);
        // The screen object keeps its black-box state after it is closed, so the check can follow
        // the close.
        assertTrue(editor.blackBoxOpen());

        // 999999 is taken to match no entity in this world, so the command answers No robot.
        server.runCommand(player, "/telretra box 999999");
        assertTrue(chat().getLast().contains("No robot"), chat()::toString);
    }

    @Test
    @Order(1)
    void aDiskCarriesATerminalsCodeIntoAnotherTerminal() {
        // Places the player beside the two terminals at x 220 and 222.
        player.func_70107_b(220.5, 64, 0.5);
        TerminalBlockEntity source = terminal(new BlockPos(220, 64, 2));
        TerminalBlockEntity target = terminal(new BlockPos(222, 64, 2));
        // The source holds its own program while the target keeps the template, the case in which
        // a written disk loads.
        source.write("main.c", "int main(void) { return 7; }\n");
        hold(new ItemStack(TelretraContent.PROGRAM_DISK));

        // A blank disk saves; a written one loads into a terminal that holds only the template.
        use(source.func_174877_v());
        // The order matters: the first use writes the blank disk from the source, the second loads
        // it into the target.
        use(target.func_174877_v());

        assertEquals("int main(void) { return 7; }\n", target.text("main.c"), chat()::toString);
    }

    @Test
    @Order(1)
    void aModuleKitInstallsOnceOnAMiner() {
        // x 240 gives this miner its own column.
        MinerEntity miner = minerWithTerminal(240);
        hold(new ItemStack(TelretraContent.BUILDER_MODULE));
        miner.func_184230_a(player, Hand.MAIN_HAND);
        // Installing takes the kit from the hand and leaves it empty.
        assertTrue(player.func_184586_b(Hand.MAIN_HAND).func_190926_b());
        assertTrue(chat().getLast().contains("module installed"), chat()::toString);

        hold(new ItemStack(TelretraContent.BUILDER_MODULE));
        miner.func_184230_a(player, Hand.MAIN_HAND);
        // A second kit of the same kind on the same miner is refused with a message.
        assertTrue(chat().getLast().contains("already has that module"), chat()::toString);
    }

    @Test
    @Order(1)
    void anUpgradeInstallsOnceOnAMiner() {
        // x 260 gives this miner its own column.
        MinerEntity miner = minerWithTerminal(260);
        // The test fails at once if TelretraContent has no item for CPU with 2.
        UpgradeItem cpu = TelretraContent.upgradeItem(Upgrade.CPU, 2).orElseThrow();
        hold(new ItemStack(cpu));
        miner.func_184230_a(player, Hand.MAIN_HAND);
        assertTrue(player.func_184586_b(Hand.MAIN_HAND).func_190926_b());
        assertTrue(chat().getLast().contains("upgrade installed"), chat()::toString);

        hold(new ItemStack(cpu));
        miner.func_184230_a(player, Hand.MAIN_HAND);
        // The same upgrade a second time is refused, as the module kit is above.
        assertTrue(chat().getLast().contains("already has this part"), chat()::toString);
    }

    @Test
    @Order(1)
    void aPlacedScreenLinksToTheNearestMinerAndHoldsItsLastLines() {
        // This miner stands at 280, 64, 22, two blocks west of the screen, so it is the nearest
        // one for the screen to link to.
        minerWithTerminal(280);
        BlockPos pos = new BlockPos(282, 64, 22);
        overworld.func_180501_a(pos, TelretraContent.SCREEN.func_176223_P(), 3);
        TelretraContent.SCREEN.func_180633_a(overworld, pos, TelretraContent.SCREEN.func_176223_P(), player,
                new ItemStack(TelretraContent.SCREEN_ITEM));

        ClientNet.send(new Payloads.CompileRequest(new BlockPos(280, 64, 20), "main.c",
                "#include <stdio.h>\n\nint main(void) {\n  for (int i = 1; i <= 10; i++) {\n"
                        + "    printf(\"line %d\\n\", i);\n  }\n  return 0;\n}\n", true));
        tick(100);

        assertEquals(IntStream.rangeClosed(3, 10).mapToObj(i -> "line " + i).toList(),
                ((ConsoleScreenBlockEntity) overworld.func_175625_s(pos)).lines(), chat()::toString);
    }

    /** The mission's starter file, as the built-in pack holds it. */
    private static String starter() throws IOException {
        // Reads start.c from the built-in pack on the classpath, as UTF-8, so the expected text is
        // the file the mission uses.
        try (InputStream in = TelretraServerJobsTest.class.getResourceAsStream(
                "/resourcepacks/telretra-core/data/telretra/telretra/missions/act1/ch1/m02_first_step/start.c")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The id of the arena's block at {@code pos}. */
    private static String name(BlockPos pos) {
        // Reads the arena world, so it serves only the mission tests; overworld blocks need a
        // different world.
        return arena.func_180495_p(pos).func_177230_c().getRegistryName().toString();
    }

    private static MissionSession session() {
        // Fails with the chat as its message when the player has no session.
        return MissionSessions.of(server).of(player).orElseThrow(() -> new AssertionError(chat()));
    }

    private static TerminalBlockEntity terminal(MissionSession session) {
        // Searches the arena around the session's origin and keeps the first terminal the session
        // owns.
        return TerminalBlockEntity.around(arena, session.origin(), TerminalBlockEntity.class).stream()
                .filter(session::owns).findFirst().orElseThrow(() -> new AssertionError(chat()));
    }

    /**
     * A terminal at {@code (x, 64, 20)} and the player's miner two blocks south of it facing east,
     * with the player beside them.
     */
    private static MinerEntity minerWithTerminal(int x) {
        // The player stands between the terminal row at z 20 and the miner row at z 22, beside
        // both.
        player.func_70107_b(x + 0.5, 64, 21.5);
        terminal(new BlockPos(x, 64, 20));
        MinerEntity miner = Compat.summon(TelretraContent.MINER, overworld);
        miner.placeAt(new BlockPos(x, 64, 22), Direction.EAST);
        miner.claim(player.func_110124_au());
        // The spawn must succeed, or the later steps would act on a miner that is not in the
        // world.
        assertTrue(overworld.func_217376_c(miner));
        return miner;
    }

    /** A terminal placed next to the player. */
    private static TerminalBlockEntity terminal(BlockPos pos) {
        overworld.func_180501_a(pos, TelretraContent.TERMINAL.func_176223_P(), 3);
        // The cast holds only if placing the terminal block created a TerminalBlockEntity at pos.
        return (TerminalBlockEntity) overworld.func_175625_s(pos);
    }

    /** Puts {@code stack} in the player's main hand. */
    private static void hold(ItemStack stack) {
        // Writes into the selected hotbar slot, replacing whatever was there.
        player.field_71071_by.func_70299_a(player.field_71071_by.selected, stack);
    }

    /** The player right-clicks the block at {@code pos} with the main hand. */
    private static void use(BlockPos pos) {
        // Calls the block's use handler directly with a hit on its top face, without any reach or
        // line-of-sight check.
        overworld.func_180495_p(pos).func_177230_c().func_225533_a_(overworld.func_180495_p(pos), overworld, pos, player,
                Hand.MAIN_HAND, new BlockRayTraceResult(Vector3d.func_237489_a_(pos), net.minecraft.util.Direction.UP, pos, false));
    }
}
