package telretra.editor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.TestGame.chat;
import static telretra.forge.TestGame.client;
import static telretra.forge.TestGame.overworld;
import static telretra.forge.TestGame.player;
import static telretra.forge.TestGame.render;
import static telretra.forge.TestGame.tick;
import static telretra.forge.TestGame.tickUntil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

import telretra.common.TelretraContent;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.canvas.Canvas;
import telretra.content.ContentId;
import telretra.editor.codex.CodexIndexScreen;
import telretra.editor.codex.CodexScreen;
import telretra.editor.gui.PushButton;
import telretra.editor.hub.HubTab;
import telretra.editor.hub.QuestsScreen;
import telretra.editor.progress.MissionBoardScreen;
import telretra.editor.progress.SkillTreeScreen;
import telretra.editor.screen.EditorScreen;
import telretra.forge.TestGame;

/**
 * The client jobs on the stand-in host, through the mod as {@code TelretraForge} and
 * {@code TelretraForgeClient} wire it: keys go to the client, payloads travel to the server and
 * back, and what the player sees is read from the drawn frame.
 */
@ExtendWith(TestGame.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TelretraClientJobsTest {

    // GLFW key codes and modifier bits.
    private static final int KEY_ENTER = 257;
    private static final int KEY_TAB = 258;
    private static final int KEY_3 = 51;
    private static final int KEY_A = 65;
    private static final int KEY_K = 75;
    private static final int KEY_S = 83;
    private static final int KEY_SPACE = 32;
    private static final int KEY_F9 = 298;
    private static final int CTRL = 2;

    @BeforeEach
    void clear() {
        player.messages().clear();
    }

    @AfterEach
    void closeTheScreen() {
        client.func_147108_a(null);
    }

    /** First: the default tab is the one shown while no hub tab has been opened yet. */
    @Test
    @Order(1)
    void theHubKeyOpensTheHubOnItsDefaultTabAndTheTabKeysSwitchTabs() {
        client.keyPressed(KEY_K, 0, 0);
        tick(1);
        // The tutorial quests are not done: the hub opens on the quests.
        assertInstanceOf(QuestsScreen.class, screen());
        assertTrue(render().contains("A place to code [available]"), render()::toString);

        // Ctrl+Tab cycles from the last tab to the first, the story, whose board the server builds.
        client.keyPressed(KEY_TAB, 0, CTRL);
        assertInstanceOf(MissionBoardScreen.class, screen());
        assertTrue(render().contains("Wake up 0/2 ★"), render()::toString);
        client.keyPressed(KEY_3, 0, CTRL);
        assertInstanceOf(CodexIndexScreen.class, screen());
        assertTrue(render().contains("Loops"), render()::toString);

        // The hub key closes the hub; a tab's own key opens the hub on that tab.
        client.keyPressed(KEY_K, 0, 0);
        assertNull(screen());
        // The open key comes first, then one key per tab in tab order (unbound: pressed directly).
        List.copyOf(TelretraClient.keys()).get(1 + HubTab.SKILLS.ordinal()).press();
        tick(1);
        assertInstanceOf(SkillTreeScreen.class, screen());
    }

    @Test
    @Order(2)
    void openingATerminalOpensTheEditorOnItsFiles() {
        TerminalBlockEntity terminal = terminal(100);
        terminal.write("util.h", "int twice(int x);\n");

        open(terminal);

        assertInstanceOf(EditorScreen.class, screen());
        List<String> frame = render();
        assertTrue(frame.contains("main.c") && frame.contains("util.h"), frame::toString);
        assertTrue(frame.contains("\"Hello, Telretra!\""), frame::toString);
    }

    @Test
    @Order(2)
    void typingAndCtrlSSaveAndCompileAndTheDiagnosticsComeBackAsMarkersInThePanel() {
        TerminalBlockEntity terminal = terminal(110);
        open(terminal);

        replaceText("int main(void) { return 0 }");
        client.keyPressed(KEY_S, 0, CTRL);

        assertEquals("int main(void) { return 0 }", terminal.text("main.c"));
        assertTrue(chat().stream().anyMatch(line -> line.contains("Expected `;`")), chat()::toString);
        // No tick has run, so the markers are the server's: the panel's row, and the status line's.
        assertEquals(2, markerRows("[E2005] Expected `;`, found `}`").count(), render()::toString);

        replaceText("int main(void) { return 0; }");
        client.keyPressed(KEY_S, 0, CTRL);

        assertTrue(chat().getLast().contains("The program compiles."), chat()::toString);
        assertEquals(0, markerRows("[E2005]").count(), render()::toString);
    }

    @Test
    @Order(2)
    void completionAfterBotOffersTheProfileFunctions() {
        TerminalBlockEntity terminal = terminal(120);
        // The chapter-1 profile of the built-in pack, named as a mission session names it.
        terminal.setProfile("act1.ch1");
        open(terminal);

        replaceText("int main(void) { bot_");
        client.keyPressed(KEY_SPACE, 0, CTRL);

        List<String> offered = render().stream().filter(line -> line.startsWith("bot_") && line.contains(" ")).toList();
        assertEquals(List.of("bot_dig", "bot_move_forward", "bot_place", "bot_say", "bot_turn_left", "bot_turn_right",
                "bot_wait"), offered.stream().map(line -> line.substring(0, line.indexOf(' '))).toList(), offered::toString);
        assertTrue(offered.contains("bot_dig  int bot_dig(void)"), offered::toString);

        // Enter accepts the selected row as a call.
        client.keyPressed(KEY_ENTER, 0, 0);
        client.keyPressed(KEY_S, 0, CTRL);
        assertEquals("int main(void) { bot_dig()", terminal.text("main.c"));
    }

    @Test
    @Order(2)
    void theBreakpointKeyShowsItsStatusText() {
        open(terminal(130));

        client.keyPressed(KEY_F9, 0, 0);

        assertTrue(render().contains("Toggle a breakpoint"), render()::toString);
    }

    @Test
    @Order(2)
    void theDocLinkOfACompletionOpensItsCodexSheet() {
        TerminalBlockEntity terminal = terminal(140);
        terminal.setProfile("act1.ch1");
        open(terminal);

        replaceText("int main(void) { bot_sa");
        client.keyPressed(KEY_SPACE, 0, CTRL);
        client.keyPressed(KEY_ENTER, 0, CTRL);

        assertInstanceOf(CodexScreen.class, screen());
        assertTrue(render().contains("Shows a message above the robot."), render()::toString);
    }

    @Test
    @Order(2)
    void theCodexTryButtonShowsTheExampleOutput() {
        client.func_147108_a(TelretraClient.codex(client, ContentId.parse("telretra:loops"), () -> client.func_147108_a(null)));
        FontRenderer.Drawn tryIt = client.render(0, 0).stream().filter(drawn -> drawn.text().equals("Try it"))
                .findFirst().orElseThrow();

        screen().func_231044_a_(tryIt.x() + 1, tryIt.y() + 1, 0);
        tickUntil(() -> render().contains("Done!"));

        List<String> frame = render();
        assertTrue(frame.containsAll(List.of("Digging layer 1", "Digging layer 2", "Digging layer 3", "Done!")),
                frame::toString);
    }

    @Test
    @Order(2)
    void theQuestNodesDrawTheAdvancementFrames() {
        List.copyOf(TelretraClient.keys()).get(1 + HubTab.QUESTS.ordinal()).press();
        tick(1);
        List<Object> sprites = new ArrayList<>();
        Canvas canvas = (Canvas) Proxy.newProxyInstance(Canvas.class.getClassLoader(), new Class<?>[] {Canvas.class},
                (proxy, method, args) -> method.getName().equals("sprite") ? sprites.add(args[0])
                        : method.getReturnType() == boolean.class ? (Object) false : null);
        ((QuestsScreen) screen()).widgets().stream().filter(PushButton.class::isInstance)
                .forEach(widget -> widget.render(canvas, 0, 0, 0));
        assertTrue(sprites.contains(new ResourceLocation("advancements/task_frame_unobtained")), sprites::toString);
    }

    /** A terminal at {@code (x, 64, 2)}, with the player beside it. */
    private static TerminalBlockEntity terminal(int x) {
        player.func_70107_b(x + 0.5, 64, 0.5);
        BlockPos pos = new BlockPos(x, 64, 2);
        overworld.func_180501_a(pos, TelretraContent.TERMINAL.func_176223_P(), 3);
        return (TerminalBlockEntity) overworld.func_175625_s(pos);
    }

    /** The player right-clicks the terminal with an empty hand. */
    private static void open(TerminalBlockEntity terminal) {
        BlockPos pos = terminal.func_174877_v();
        TelretraContent.TERMINAL.func_225533_a_(overworld.func_180495_p(pos), overworld, pos, player, Hand.MAIN_HAND,
                new BlockRayTraceResult(new Vector3d(pos.func_177958_n() + 0.5, pos.func_177956_o() + 1, pos.func_177952_p() + 0.5),
                        Direction.UP, pos, false));
    }

    /** Selects all the editor's text and types {@code text} over it. */
    private static void replaceText(String text) {
        client.keyPressed(KEY_A, 0, CTRL);
        text.chars().forEach(c -> screen().func_231042_a_((char) c, 0));
    }

    private static java.util.stream.Stream<String> markerRows(String start) {
        return render().stream().filter(line -> line.startsWith(start));
    }

    private static Screen screen() {
        return client.field_71462_r;
    }
}
