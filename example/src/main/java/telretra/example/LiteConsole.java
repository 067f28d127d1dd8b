/*
 * Runs a Lite session from standard input. LiteBoot preloads the content pack, and attach builds
 * the flow with progress stored in files in the work folder and a fixed grid world; the main
 * thread waits on a future that the boot listener completes. Each input line is echoed and run as
 * LiteFlow.CONSOLE, then a deployed bot is ticked up to 20 times; at end of input the bot is
 * ticked until it is no longer deployed, and then the console is closed.
 */
package telretra.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

import telretra.content.lite.FileProgressStore;
import telretra.content.lite.LiteBoot;
import telretra.content.lite.LiteFlow;
import telretra.content.lite.LiteMessage;
import telretra.content.lite.LiteSetup;
import telretra.content.lite.LiteWorld;
import telretra.content.pack.ContentPackLoader;
import telretra.content.sim.GridWorld;
import telretra.content.sim.HeadlessArena;
import telretra.content.world.Region;

/**
 * The Telretra Lite console guest: each line of standard input is one player command, and the replies
 * are printed.
 *
 * <p>Usage: {@code LiteConsole [workdir [packdir]]}. The work folder (default {@code lite-work}) holds
 * the progress and the {@code .c} files {@code load} reads; without a pack folder the built-in pack is
 * copied out of the mod's resources into {@code workdir/pack}.
 */
public final class LiteConsole {

    /** The game ticks a deployed bot runs after each input line: one second. */
    private static final int TICKS_PER_LINE = 20;

    private LiteConsole() {
    }

    public static void main(String[] args) throws Exception {
        // Made absolute, so the progress and pack paths below do not depend on later changes of
        // folder.
        Path workDir = Path.of(args.length > 0 ? args[0] : "lite-work").toAbsolutePath();
        // The pack path is handed over as a supplier: either the second argument or the built-in
        // pack copied to workDir/pack.
        LiteBoot boot = LiteBoot.preload(() -> args.length > 1 ? Path.of(args[1])
                : LiteBoot.copyPack(builtInPack(), workDir.resolve("pack")));
        CompletableFuture<LiteFlow> ready = new CompletableFuture<>();
        // Progress goes to workDir/progress, and the world is a GridWorld of
        // Region.ofSize(HeadlessArena.SIZE, 3, HeadlessArena.SIZE) with HeadlessArena's start
        // position and facing.
        boot.attach(pack -> LiteSetup.of(workDir, new FileProgressStore(workDir.resolve("progress")),
                        LiteSetup.bundledModCatalogues())
                .withWorld(LiteWorld.fixed(new GridWorld(Region.ofSize(HeadlessArena.SIZE, 3, HeadlessArena.SIZE)),
                        HeadlessArena.START, HeadlessArena.START_FACING)),
                new LiteBoot.Listener() {
                    @Override
                    public void ready(LiteFlow flow, ContentPackLoader.Result result) {
                        ready.complete(flow);
                    }

                    @Override
                    public void failed(String reason, @Nullable Throwable cause) {
                        // A failure carries the listener's reason and cause to the thread waiting
                        // in get.
                        ready.completeExceptionally(new IllegalStateException(reason, cause));
                    }
                });
        // get blocks until one of the two callbacks runs; on failure it throws an
        // ExecutionException wrapping the IllegalStateException, which ends main.
        LiteFlow flow = ready.get();
        // The status reply is printed before any input is read.
        print(flow.execute(LiteFlow.CONSOLE, "status"));
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println("> " + line);
            print(flow.execute(LiteFlow.CONSOLE, line));
            // Time passes as a host's would: a deployed bot runs one second between two lines.
            for (int tick = 0; tick < TICKS_PER_LINE && flow.deployed().contains(LiteFlow.CONSOLE); tick++) {
                print(flow.tick(LiteFlow.CONSOLE));
            }
        }
        // At the end of input a deployed bot works on until it ends; tick returns what it said.
        while (flow.deployed().contains(LiteFlow.CONSOLE)) {
            print(flow.tick(LiteFlow.CONSOLE));
        }
        flow.close(LiteFlow.CONSOLE);
    }

    /** The built-in pack inside the mod's jar (or its resources folder). */
    private static Path builtInPack() throws Exception {
        URI uri = LiteBoot.class.getResource("/resourcepacks/telretra-core/pack.mcmeta").toURI();
        if (uri.getScheme().equals("jar")) {
            // Inside a jar, a zip file system is opened over it and the pack folder is taken from
            // it; that file system is not closed, so the returned path stays readable.
            return FileSystems.newFileSystem(uri, Map.of()).getPath("/resourcepacks/telretra-core");
        }
        // Outside a jar, the pack folder is the parent of pack.mcmeta.
        return Path.of(uri).getParent();
    }

    private static void print(List<LiteMessage> replies) {
        // Each reply is printed on its own line in its toString form.
        replies.forEach(System.out::println);
    }
}
