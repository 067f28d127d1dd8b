/*
 * Drives Telretra Lite end to end through console commands. Each test boots from a copy of the
 * built-in resource pack in a temporary folder. LiteBoot preloads the copy, calls setup to build a
 * LiteSetup with a file progress store, and reports to a listener, which completes two futures
 * that hand the flow and the loaded pack to the fields. say joins the replies to one command so
 * that tests can match on text.
 */
package telretra.content.lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.content.pack.ContentPack;
import telretra.content.pack.ContentPackLoader;

/** Telretra Lite as the console guest joins it: the built-in pack, a file store, the bundled catalogues. */
class LiteFlowTest {

    /**
     * These are the first two missions of the built-in pack, and SECOND stays locked until FIRST
     * is done.
     */
    private static final String FIRST = "telretra:act1/ch1/m01_wake_up";
    private static final String SECOND = "telretra:act1/ch1/m02_first_step";

    /**
     * Each test gets a fresh folder, so progress saved by one test never reaches another.
     */
    @TempDir
    Path work;

    private LiteFlow flow;
    private ContentPack pack;

    @BeforeEach
    void boot() throws Exception {
        Path builtIn = Path.of(LiteFlowTest.class.getResource("/resourcepacks/telretra-core/pack.mcmeta").toURI())
                .getParent();
        // ready carries the loader result and flows carries the flow. A failure completes only
        // flows, so the get on it throws and the test stops there.
        CompletableFuture<ContentPackLoader.Result> ready = new CompletableFuture<>();
        CompletableFuture<LiteFlow> flows = new CompletableFuture<>();
        LiteBoot.preload(() -> LiteBoot.copyPack(builtIn, work.resolve("pack")))
                .attach(this::setup, new LiteBoot.Listener() {
                    @Override
                    public void ready(LiteFlow flow, ContentPackLoader.Result result) {
                        ready.complete(result);
                        flows.complete(flow);
                    }

                    @Override
                    public void failed(String reason, @Nullable Throwable cause) {
                        flows.completeExceptionally(new AssertionError(reason, cause));
                    }
                });
        // Waits at most 60 seconds. ready is already complete by then, because the listener
        // completes it before flows.
        flow = flows.get(60, TimeUnit.SECONDS);
        pack = ready.get().pack();
    }

    /**
     * Progress goes to a progress file under the work folder, so calling setup again over the same
     * folder reads what earlier calls saved.
     */
    private LiteSetup setup(ContentPack pack) {
        return LiteSetup.of(work, new FileProgressStore(work.resolve("progress")), LiteSetup.bundledModCatalogues());
    }

    /**
     * Runs a line as the console user and joins the text of every reply message with newlines.
     */
    private static String say(LiteFlow flow, String line) {
        return flow.execute(LiteFlow.CONSOLE, line).stream().map(LiteMessage::text).collect(Collectors.joining("\n"));
    }

    @Test
    void playsTheFirstMissionToTheEndAndKeepsTheProgress() {
        String missions = say(flow, "missions");
        assertTrue(missions.contains("[open] " + FIRST) && missions.contains("[locked] " + SECOND), missions);
        assertTrue(say(flow, "start").startsWith("Mission started: Wake up (" + FIRST + ")"));
        assertTrue(say(flow, "code bot_say(\"Good morning!\");\\nbot_say(\"Ready to dig.\");").startsWith("Code saved"));

        String run = say(flow, "run");
        assertTrue(run.contains("Mission passed: Wake up (" + FIRST + ")!"), run);
        // The short two-statement program must earn both stars of the first mission.
        assertTrue(run.contains("★ awake: earned") && run.contains("★ short: earned"), run);
        assertTrue(run.contains("Next mission: " + SECOND), run);

        String stars = say(flow, "stars");
        // Star and completion counts are totals over the pack: after the first win that is 2 stars
        // and 1 of 2 missions completed.
        assertTrue(stars.contains("Wake up: 2 of 2 stars") && stars.contains("In all: 2 stars, 1 of 2 missions completed."),
                stars);
        missions = say(flow, "missions");
        assertTrue(missions.contains("[done] " + FIRST) && missions.contains("[open] " + SECOND), missions);

        // A new flow over the same store: the file keeps what the session earned.
        LiteFlow again = new LiteFlow(pack, setup(pack));
        // The new flow reads the same progress file, so FIRST is still done, and start without an
        // id opens SECOND.
        missions = say(again, "missions");
        assertTrue(missions.contains("[done] " + FIRST) && missions.contains("[open] " + SECOND), missions);
        assertTrue(say(again, "start").startsWith("Mission started: First step (" + SECOND + ")"));
    }

    @Test
    void refusesPolitelyAndReportsTheCompilersDiagnostic() {
        // With no mission started and no code saved, hint and compile answer with guidance instead
        // of failing.
        assertEquals("Start a mission first: type missions, then start.", say(flow, "hint"));
        assertEquals("You have no code yet. Type code followed by statements, or load a file.", say(flow, "compile"));
        // This statement has no closing semicolon, and compile must reply with diagnostic E2005
        // and a main.c location.
        say(flow, "code bot_say(\"Good morning!\")");
        String compile = say(flow, "compile");
        assertTrue(compile.startsWith("It does not compile:") && compile.contains("[E2005]")
                && compile.contains("main.c:4"), compile);
    }

    @Test
    void revealsHintsInOrderThenSpeaksFrench() {
        say(flow, "start " + FIRST);
        // Four requests show hints 1, 2 and 3 of 3, then repeat the third, and only the text
        // before the first colon is compared.
        assertEquals(List.of("Hint 1/3", "Hint 2/3", "Hint 3/3", "Hint 3/3"),
                List.of(say(flow, "hint"), say(flow, "hint"), say(flow, "hint"), say(flow, "hint"))
                        .stream().map(line -> line.substring(0, line.indexOf(':'))).toList());

        // After the switch, the status title and the hint label come in French, and the hint
        // counter stays at 3/3.
        assertEquals("Langue : fr_fr", say(flow, "lang fr_fr"));
        assertTrue(say(flow, "status").contains("Mission : Réveil (" + FIRST + ")"));
        assertTrue(say(flow, "hint").startsWith("Indice 3/3 : "));
    }
}
