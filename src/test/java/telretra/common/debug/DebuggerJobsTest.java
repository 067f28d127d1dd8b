/*
 * Drives the debugger end to end in a running game. Each test places a terminal holding a program
 * and a miner the player owns, and opens the terminal's editor. It then sends keys and polls the
 * drawn frame for the expected text. One test checks that a run stops at a breakpoint; the other
 * divides by zero and checks that the fault report names the line and both call frames.
 */
package telretra.common.debug;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.TestGame.client;
import static telretra.forge.TestGame.overworld;
import static telretra.forge.TestGame.player;
import static telretra.forge.TestGame.render;
import static telretra.forge.TestGame.tickUntil;

import java.util.List;

import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import telretra.common.TelretraContent;
import telretra.common.automaton.MinerEntity;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.world.Compat;
import telretra.content.world.Direction;
import telretra.forge.TestGame;

/**
 * The debugger and the black box on the stand-in host: keys go to the editor of a terminal whose
 * miner runs the program, and the black box is read from the drawn frame.
 */
@ExtendWith(TestGame.class)
class DebuggerJobsTest {

    // GLFW key codes.
    private static final int KEY_DOWN = 264;
    private static final int KEY_F5 = 294;
    private static final int KEY_F9 = 298;

    @AfterEach
    void closeTheEditor() {
        // Runs after each test, so an editor left open does not carry into the next test.
        client.func_147108_a(null);
    }

    @Test
    void aBreakpointStopsTheRunOnItsLine() {
        edit(340, "int main(void) {\n  int a = 1;\n  a = a + 1;\n  return a;\n}\n");

        client.keyPressed(KEY_DOWN, 0, 0);
        client.keyPressed(KEY_DOWN, 0, 0);
        client.keyPressed(KEY_F9, 0, 0);
        client.keyPressed(KEY_F5, 0, 0);
        // Ticks the game until the frame shows the stop message.
        tickUntil(() -> render().contains("Stopped at the breakpoint on line 3"));

        // Checked again with the whole frame as the failure message.
        assertTrue(render().contains("Stopped at the breakpoint on line 3"), render()::toString);
    }

    @Test
    void aFaultsBlackBoxNamesTheLineAndTheFrames() {
        edit(350, "int divide(int a, int b) {\n  return a / b;\n}\n\nint main(void) {\n  return divide(1, 0);\n}\n");

        client.keyPressed(KEY_F5, 0, 0);
        tickUntil(() -> render().stream().anyMatch(line -> line.startsWith("Fault ")));

        List<String> frame = render();
        assertTrue(frame.stream().anyMatch(line -> line.startsWith("Fault ") && line.endsWith(" on line 2")), frame::toString);
        // Both frames must appear with their file and line: the division in divide and the call in
        // main.
        assertTrue(frame.containsAll(List.of("divide (main.c, line 2)", "main (main.c, line 6)")), frame::toString);
    }

    /**
     * A terminal at {@code (x, 64, 20)} holding {@code program}, the player's miner two blocks south
     * of it, and the terminal's editor open on the program.
     */
    private static void edit(int x, String program) {
        // The player stands at z 21.5, between the terminal at z 20 and the miner at z 22, in the
        // middle of column x.
        player.func_70107_b(x + 0.5, 64, 21.5);
        BlockPos pos = new BlockPos(x, 64, 20);
        overworld.func_180501_a(pos, TelretraContent.TERMINAL.func_176223_P(), 3);
        ((TerminalBlockEntity) overworld.func_175625_s(pos)).write("main.c", program);
        // The miner faces east and is claimed by the player before it joins the world; the add
        // must succeed.
        MinerEntity miner = Compat.summon(TelretraContent.MINER, overworld);
        miner.placeAt(new BlockPos(x, 64, 22), Direction.EAST);
        miner.claim(player.func_110124_au());
        assertTrue(overworld.func_217376_c(miner));
        // Uses the terminal as the player would, aiming at the top face of its block, which opens
        // the editor.
        TelretraContent.TERMINAL.func_225533_a_(overworld.func_180495_p(pos), overworld, pos, player, Hand.MAIN_HAND,
                new BlockRayTraceResult(new Vector3d(x + 0.5, 65, 20.5), net.minecraft.util.Direction.UP, pos, false));
    }
}
