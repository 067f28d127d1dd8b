/*
 * Drives one MirrorFolder through a series of pushes and pulls on a temporary directory. A push
 * writes the game's files and a compile_flags.txt. A pull reports a file unchanged since the push
 * as Echo, an edited one as Text with CRLF turned into LF, and an unreadable one as Refused.
 * Before a push overwrites a disk copy it backs it up under a .bak name, and a file the game no
 * longer holds is moved to a .deleted name.
 */
package telretra.common.mirror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MirrorFolderTest {

    @Test
    void diskEditsAreReadBackAndNoDiskCopyIsLostToAPush(@TempDir Path dir) throws IOException {
        MirrorFolder folder = new MirrorFolder(dir);
        folder.push(Map.of("main.c", "A"));
        assertTrue(Files.isRegularFile(dir.resolve("compile_flags.txt")));
        // Right after a push the disk copy matches what was pushed, so the pull reports Echo
        // instead of returning the text.
        assertEquals(new MirrorFolder.Echo(), folder.pull("main.c"));

        Files.writeString(dir.resolve("main.c"), "B\r\n");
        // The CRLF written to disk comes back as a lone LF, so a file edited with Windows line
        // endings compares equal to the same text written with LF.
        assertEquals(new MirrorFolder.Text("B\n"), folder.pull("main.c"));

        // The game saves before the disk edit was taken in: the disk copy is backed up first.
        MirrorFolder.Pushed pushed = folder.push(Map.of("main.c", "C", "util.h", "U"));
        assertEquals(Map.of("main.c", "main.c.bak"), pushed.backedUp());
        assertEquals("B\r\n", Files.readString(dir.resolve("main.c.bak")));
        assertEquals("C", Files.readString(dir.resolve("main.c")));

        // A file the game no longer holds is kept aside, not deleted.
        assertEquals(Map.of("util.h", "util.h.deleted"), folder.push(Map.of("main.c", "C")).tombstoned());
        assertEquals("U", Files.readString(dir.resolve("util.h.deleted")));
        // Once tombstoned, util.h is no longer on disk under its own name, so a pull reports
        // Absent, not an empty Text.
        assertEquals(new MirrorFolder.Absent(), folder.pull("util.h"));

        // The bytes 0xC3 0x28 are not valid UTF-8, so the pull cannot read them as text.
        Files.write(dir.resolve("main.c"), new byte[] {(byte) 0xC3, (byte) 0x28});
        assertEquals(new MirrorFolder.Refused(MirrorFolder.NOT_UTF8_KEY), folder.pull("main.c"));
        // A disk copy that cannot be read as text is backed up too before a push writes over it.
        assertEquals(Map.of("main.c", "main.c.2.bak"), folder.push(Map.of("main.c", "C")).backedUp());
        // The backup keeps the raw two bytes as they were, with no attempt to turn them into text.
        assertEquals(2, Files.readAllBytes(dir.resolve("main.c.2.bak")).length);
    }
}
