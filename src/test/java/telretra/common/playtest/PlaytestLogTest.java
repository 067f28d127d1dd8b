/*
 * Starts the global playtest log on a file with a 300-byte limit, writes three events, stops it
 * and writes a fourth. It then checks that the file was rotated to a .1 sibling, that exactly the
 * three events logged before stop survive as one JSON object per line, and that the current file
 * stays within the limit.
 */
package telretra.common.playtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import telretra.content.ContentId;

class PlaytestLogTest {

    private static final UUID PLAYER = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");

    @Test
    void eventsAreJsonLinesRotatedAtTheLimitAndDroppedOnceStopped(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("logs/playtest.jsonl");
        // The test reads the .1 file, so these three lines must overflow 300 bytes and force a
        // rotation.
        PlaytestLog.start(file, 300);
        PlaytestLog.global().hint(40, PLAYER, ContentId.parse("demo:m1"), 0);
        PlaytestLog.global().sandbox(41, PLAYER, "automaton_placed");
        PlaytestLog.global().hubOpened(42, PLAYER);
        PlaytestLog.stop();
        // Logged after stop, this event must be dropped; the count of three below checks that.
        PlaytestLog.global().hubOpened(43, PLAYER);

        List<String> rotated = Files.readAllLines(dir.resolve("logs/playtest.jsonl.1"));
        List<String> current = Files.readAllLines(file);
        // The total over both files is checked, so the split between them can change without
        // failing the test.
        assertEquals(3, rotated.size() + current.size(), () -> rotated + " " + current);
        assertTrue(Files.size(file) <= 300);
        // The hint was written first, so it is the first line of the rotated file.
        JsonObject hint = JsonParser.parseString(rotated.getFirst()).getAsJsonObject();
        assertEquals("hint", hint.get("event").getAsString());
        assertEquals(40, hint.get("tick").getAsLong());
        assertEquals(PLAYER.toString(), hint.get("player").getAsString());
        assertEquals("demo:m1", hint.get("mission").getAsString());
        assertEquals("hub_opened", JsonParser.parseString(current.getLast()).getAsJsonObject().get("event").getAsString());
    }
}
