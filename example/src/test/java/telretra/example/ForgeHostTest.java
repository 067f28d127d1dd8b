/*
 * Runs a four-line script through ForgeHost.run in a temporary game folder and checks the captured
 * output: the missions listing, the start message, the block one step toward negative z after five
 * ticks, and the closing Stopped line.
 */
package telretra.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForgeHostTest {
    @Test
    void aScriptedSessionListsTheMissionsAndStartsTheFirst(@TempDir Path game) throws Exception {
        // tick 5 makes five ticks in all, counting act's closing tick.
        String session = """
                /telretra missions
                /telretra start act1/ch1/m01_wake_up
                tick 5
                block ~ ~ ~-1
                """;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and UTF-8 on both sides keep all the output and decode it unchanged.
        ForgeHost.run(game, new BufferedReader(new StringReader(session)), new PrintStream(printed, true, StandardCharsets.UTF_8));
        String out = printed.toString(StandardCharsets.UTF_8);

        assertTrue(out.contains("chat: telretra:act1/ch1/m01_wake_up: Wake up"), out);
        assertTrue(out.contains("chat: telretra:act1/ch1/m02_first_step: First step"), out);
        assertTrue(out.contains("chat: Mission Wake up started."), out);
        // The player stands on the pad south of the mission's terminal, in the arena level.
        assertTrue(out.contains("in telretra:arena: Block{telretra:terminal}"), out);
        // println ends Stopped. with the platform line separator, so the check uses the same one.
        assertTrue(out.endsWith("Stopped." + System.lineSeparator()), out);
    }
}
