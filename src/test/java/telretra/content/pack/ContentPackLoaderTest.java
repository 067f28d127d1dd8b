/*
 * Checks that loading a content pack from a directory reports each broken mission with its file,
 * its JSON pointer and a message, and that chapter limits are judged per namespace. Each test
 * copies the demo pack from the test classpath into a JUnit temporary directory, derives mission
 * variants from m1.json by plain string replacement and loads the copy with a fresh
 * ContentPackLoader. The replacements need exact substrings of m1.json such as "act": 1 and
 * "chapter": 1. If m1.json is reformatted, a replace matches nothing, and the variant stays a
 * valid duplicate of m1 without its fault.
 */
package telretra.content.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.content.ContentId;

class ContentPackLoaderTest {

    /**
     * Relative to the pack root and ending in a slash, so file names append directly. The same
     * string is compared with each problem's file, so problems carry root-relative paths with
     * forward slashes.
     */
    private static final String MISSIONS = "data/demo/telretra/missions/";

    @Test
    void brokenElementsAreReportedAndDropped(@TempDir Path root) throws IOException, URISyntaxException {
        // The copy comes first so every write lands in the temporary directory and the classpath
        // resources stay untouched.
        copy(demo(), root);
        String m1 = Files.readString(root.resolve(MISSIONS + "m1.json"));
        // A schema violation: act starts at 1.
        write(root, MISSIONS + "zero.json", m1.replace("\"demo:m1\"", "\"demo:zero\"").replace("\"act\": 1", "\"act\": 0"));
        // An id that does not match its path.
        write(root, MISSIONS + "moved.json", m1.replace("\"demo:m1\"", "\"demo:elsewhere\"").replace("\"chapter\": 1", "\"chapter\": 2"));
        // A dangling cross-reference to a profile.
        write(root, MISSIONS + "lost.json", m1.replace("\"demo:m1\"", "\"demo:lost\"").replace("\"chapter\": 1", "\"chapter\": 3")
                .replace("\"demo:basics\"", "\"demo:nowhere\""));
        // An inventory of five stacks for a miner of four slots.
        write(root, MISSIONS + "full.json", m1.replace("\"demo:m1\"", "\"demo:full\"").replace("\"chapter\": 1", "\"chapter\": 5")
                .replace("\"spawn\": \"start\"", "\"spawn\": \"start\", \"inventory\": {\"minecraft:stone\": 320}"));
        // Two missions requiring each other.
        for (String[] pair : new String[][] {{"ping", "pong", "1"}, {"pong", "ping", "2"}}) {
            // ping gets order 1 and pong order 2, both in chapter 4. The chapter replacement also
            // inserts the requires array naming the other mission as "mission:demo:<id>".
            write(root, MISSIONS + pair[0] + ".json", m1.replace("\"demo:m1\"", "\"demo:" + pair[0] + "\"")
                    .replace("\"chapter\": 1", "\"chapter\": 4, \"requires\": [\"mission:demo:" + pair[1] + "\"]")
                    .replace("\"order\": 1", "\"order\": " + pair[2]));
        }

        ContentPackLoader.Result result = new ContentPackLoader().load(root);
        assertTrue(result.hasErrors());
        assertProblem(result, MISSIONS + "zero.json", "/act", "minimum");
        // An empty pointer marks a problem with the document as a whole rather than with one
        // field.
        assertProblem(result, MISSIONS + "moved.json", "", "The id demo:elsewhere does not match its path");
        assertProblem(result, MISSIONS + "lost.json", "/language_profile", "Unknown language profile demo:nowhere");
        // The cycle is expected on ping.json and traced from demo:ping round to itself.
        assertProblem(result, MISSIONS + "ping.json", "/requires", "Cycle in requires: demo:ping -> demo:pong -> demo:ping");
        // 320 stone at 64 per stack makes 5 stacks, one more than the 4 slots of demo:miner.
        assertProblem(result, MISSIONS + "full.json", "/bots/0/inventory", "does not fit the 4 slots of demo:miner");
        // Five asserted problems against a total of five means each fault is reported exactly
        // once, so the cycle is not reported a second time on pong.json.
        assertEquals(5, result.problems().size(), result.problems()::toString);
        // The loader drops the files it could not accept; the validator's findings reject the pack as a whole.
        assertEquals(List.of("demo:full", "demo:lost", "demo:m1", "demo:ping", "demo:pong"),
                result.pack().missions().keySet().stream().map(ContentId::toString).toList());
    }

    @Test
    void chaptersOfTwoNamespacesAreJudgedApart(@TempDir Path root) throws IOException, URISyntaxException {
        copy(demo(), root);
        String m1 = Files.readString(root.resolve(MISSIONS + "m1.json"));
        // Two repair missions of demo and one of other share act 1, chapter 1: each chapter is under three.
        write(root, MISSIONS + "m2.json", m1.replace("\"demo:m1\"", "\"demo:m2\"").replace("\"order\": 1", "\"order\": 2"));
        Files.createDirectories(root.resolve("data/other/telretra/missions"));
        // The walk's first entry is the source directory itself, which maps to the target and is
        // created there, so the target need not exist beforehand.
        copy(root.resolve("data/demo/telretra/m1"), root.resolve("data/other/telretra/m1"));
        // Only the id changes, so other:m1 keeps act 1, chapter 1 and order 1, the same as
        // demo:m1. The absence of errors shows that the two namespaces are not counted together.
        write(root, "data/other/telretra/missions/m1.json", m1.replace("\"demo:m1\"", "\"other:m1\""));

        ContentPackLoader.Result result = new ContentPackLoader().load(root);
        assertFalse(result.hasErrors(), result.problems()::toString);
    }

    private static void assertProblem(ContentPackLoader.Result result, String file, String pointer, String text) {
        // A match needs error severity, the exact file and pointer, and the text as a substring of
        // the message. On failure, the message lists every problem found.
        assertTrue(result.problems().stream().anyMatch(problem -> problem.isError() && problem.file().equals(file)
                        && problem.pointer().equals(pointer) && problem.message().contains(text)),
                () -> "no " + file + "#" + pointer + " '" + text + "' in " + result.problems());
    }

    private static Path demo() throws URISyntaxException {
        // The resource is looked up relative to this class's package, and its parent directory is
        // the pack root.
        return Path.of(ContentPackLoaderTest.class.getResource("demo/pack.mcmeta").toURI()).getParent();
    }

    private static void write(Path root, String file, String text) throws IOException {
        // Files.writeString creates or truncates the file, so writing an existing path replaces
        // it. The parent directory must already exist.
        Files.writeString(root.resolve(file), text, StandardCharsets.UTF_8);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : files.toList()) {
                // Relativising to a string before resolving lets the source and target lie on
                // different file systems.
                Path target = to.resolve(from.relativize(file).toString());
                // Files.walk yields each directory before its contents, so a directory exists
                // before any file is copied into it. createDirectories also accepts a directory
                // that already exists.
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // Without REPLACE_EXISTING this throws if the target file already exists.
                    Files.copy(file, target);
                }
            }
        }
    }
}
