/*
 * Runs a codex example in the background and exposes its result for polling. start hands the work
 * to an executor and returns at once in the Running state. The worker compiles and runs the
 * example in a headless sandbox arena with fixed memory and cycle limits, then replaces the state
 * with Done or Failed. The screen only reads state(), so the result passes between threads through
 * one volatile field.
 */
package telretra.editor.codex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executor;

import telretra.common.terminal.ProgramCompiler;
import telretra.content.sim.HeadlessArena;
import telretra.content.sim.RecordingPlayerSession;
import telretra.lang.profile.Profiles;

/**
 * One run of a codex page's example, off the client thread: the example runs on a lone bot in a
 * {@link HeadlessArena} and its console output is set beside the page's expected output. The
 * screen polls {@link #state()}.
 */
final class CodexTry {

    /** The file the example runs as. */
    private static final String MAIN = "main.c";
    /** The RAM an example gets. */
    private static final long TIER_BYTES = 65536L;
    /** The cycles an example may spend before it counts as timed out. */
    private static final long CYCLE_BUDGET = 10_000_000L;

    /** Where a run stands. */
    sealed interface State permits Running, Done, Failed {
    }

    /** Still running. */
    record Running() implements State {
    }

    /**
     * The example halted.
     *
     * @param output what it printed
     * @param ok whether that is the expected output (always, when the page expects none)
     */
    record Done(String output, boolean ok) implements State {
    }

    /** The example did not build, faulted or ran out of time. */
    record Failed(HeadlessArena.Kind kind) implements State {
    }

    /**
     * Volatile so that the client thread polling state() sees the value the worker thread writes.
     */
    private volatile State state = new Running();

    private CodexTry() {
    }

    /** Starts the page's example on {@code worker}. */
    static CodexTry start(CodexModel model, Executor worker) {
        CodexTry run = new CodexTry();
        // The state is written once, when run returns; until then callers see Running.
        worker.execute(() -> run.state = run(model));
        return run;
    }

    State state() {
        return state;
    }

    private static State run(CodexModel model) {
        String example = model.example();
        // A page with no example reports NOT_LOADED without building an arena.
        if (example == null) {
            return new Failed(HeadlessArena.Kind.NOT_LOADED);
        }
        HeadlessArena arena = new HeadlessArena(Profiles.SANDBOX, ProgramCompiler.resolver(model.locale()),
                TIER_BYTES, CYCLE_BUDGET);
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        HeadlessArena.Outcome outcome;
        try {
            // The example is the only file, named main.c and run as the entry; console output is
            // collected in memory.
            outcome = arena.run(Map.of(MAIN, example), MAIN, new RecordingPlayerSession("codex"), console);
        } catch (IOException failure) {
            // An I/O failure during the run is reported the same way as a missing example.
            return new Failed(HeadlessArena.Kind.NOT_LOADED);
        }
        // Anything other than a halt, such as a fault or a timeout, passes the arena's kind to the
        // screen and discards the output.
        if (outcome.kind() != HeadlessArena.Kind.HALTED) {
            return new Failed(outcome.kind());
        }
        String output = console.toString(StandardCharsets.UTF_8);
        // A null expected output accepts any output; otherwise both sides lose trailing white
        // space before the comparison, so hi followed by a newline matches hi.
        String expected = model.expectedOutput();
        // Trailing white space does not count against the example.
        return new Done(output, expected == null || output.stripTrailing().equals(expected.stripTrailing()));
    }
}
