package telretra.editor.screen;

import java.util.Optional;

import net.minecraft.util.math.BlockPos;

import telretra.common.debug.DebugOp;
import telretra.editor.model.FileOp;

/**
 * What the editor screen needs from its host in order to save, run and debug
 * programs; the optional actions do nothing by default.
 */
public interface EditorActions {

    /** Saves the given text as the file at {@code path}. */
    void save(String path, String text);

    /** Compiles the given text for the file at {@code path}. */
    void compile(String path, String text);

    /** Runs the given text as the program at {@code path}. */
    void run(String path, String text);

    /** Stops the running program. */
    void stop();

    /** Pauses the running program. */
    void pause();

    /** Resumes a paused program. */
    void resume();

    /** Executes one step of a paused program. */
    void step();

    /** Resets the program. */
    void reset();

    /** Feeds a line of input to the running program. */
    void input(String line);

    /** Opens the codex citing {@code code}. */
    default void openCodex(String code) {
    }

    /** Opens the codex on the sheet named {@code docKey}. */
    default void openCodexSheet(String docKey) {
    }

    /** Reveals a hint. */
    default void revealHint() {
    }

    /** Opens the skill tree screen. */
    default void openSkillTree() {
    }

    /** Executes a file operation on {@code path}, with {@code to} as its target. */
    default void fileOperation(FileOp op, String path, String to) {
    }

    /** A terminal block's position, when this editor serves one. */
    default Optional<BlockPos> terminal() {
        // An empty result means this editor serves no terminal block.
        return Optional.empty();
    }

    /** Backs up the file at {@code path} on disk. */
    default void backupOnDisk(String path) {
    }

    /** Tells the host whether the editor is open. */
    default void editorOpen(boolean open) {
    }

    /**
     * Sends a debugger op.
     *
     * @param path the program's path
     * @param line the line the op refers to
     */
    default void debug(DebugOp op, String path, int line) {
    }

    /** Does nothing. */
    static EditorActions none() {
        // Only the abstract actions need bodies here. The optional ones keep their no-op defaults,
        // so every call on this instance has no effect and terminal() stays empty. This suits a
        // screen opened without a host that can save, run or debug.
        return new EditorActions() {
            @Override public void save(String path, String text) {
            }
            @Override public void compile(String path, String text) {
            }
            @Override public void run(String path, String text) {
            }
            @Override public void stop() {
            }
            @Override public void pause() {
            }
            @Override public void resume() {
            }
            @Override public void step() {
            }
            @Override public void reset() {
            }
            @Override public void input(String line) {
            }
        };
    }
}
