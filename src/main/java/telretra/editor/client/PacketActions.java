/*
 * Bridges editor actions to the client: the codex, codex-sheet and skill-tree actions run locally
 * and swap the open screen, while every other action builds one payload and hands it to
 * ClientNet.send. The only state is the terminal position fixed at construction, so one instance
 * serves one terminal. Screen actions call closeEditor before setting the new screen, and their
 * close callbacks set the screen to null rather than reopening the editor.
 */
package telretra.editor.client;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.util.Util;
import net.minecraft.util.math.BlockPos;

import telretra.common.content.BuiltinContent;
import telretra.common.debug.DebugOp;
import telretra.common.net.Payloads;
import telretra.compat.mc.Mc;
import telretra.content.progression.CodexLinks;
import telretra.editor.codex.CodexModel;
import telretra.editor.codex.CodexScreen;
import telretra.editor.model.FileOp;
import telretra.editor.net.ClientNet;
import telretra.editor.screen.EditorActions;
import telretra.editor.screen.EditorScreen;

/** The packet-sending `EditorActions`: each editor action goes to the server
 * through `ClientNet`, tagged with the terminal block's position where the
 * payload needs it. Codex and skill-tree actions close the editor first. */
public final class PacketActions implements EditorActions {

    private final BlockPos pos;

    /**
     * Package-private, so instances can only be created from within telretra.editor.client.
     */
    PacketActions(BlockPos pos) {
        this.pos = pos;
    }

    @Override
    public void openCodex(String code) {
        Minecraft client = Minecraft.func_71410_x();
        closeEditor(client);
        // If CodexLinks finds an entry for the code, the codex opens at that page with a back
        // action that clears the screen; otherwise the codex index opens instead.
        Mc.setScreen(client, CodexLinks.entryFor(code, TelretraClient.render(client))
                .map(page -> TelretraClient.codex(client, page, () -> Mc.setScreen(client, null)))
                .orElseGet(() -> TelretraClient.codexIndex(client)));
    }

    @Override
    public void openCodexSheet(String docKey) {
        Minecraft client = Minecraft.func_71410_x();
        // Look up the doc sheet in the built-in pack, or fall back to an empty page named after the key.
        CodexModel.sheetKeyOf(docKey).ifPresent(key -> {
            CodexModel page = BuiltinContent.pack()
                    .flatMap(pack -> CodexModel.sheet(key, pack.texts("telretra"), TelretraClient.locale(client)))
                    .orElseGet(() -> CodexModel.empty(CodexModel.lastSegment(key.value()), TelretraClient.locale(client)));
            // Closing happens only once a sheet key is found, so a docKey with no sheet key leaves
            // the editor open and nothing changes.
            closeEditor(client);
            Mc.setScreen(client, new CodexScreen(page, () -> Mc.setScreen(client, null),
                    TelretraClient.follow(client), Util.func_215072_e()));
        });
    }

    private static void closeEditor(Minecraft client) {
        Screen screen = Mc.screen(client);
        // Only an EditorScreen is closed; any other open screen stays until the following
        // setScreen call replaces it.
        if (screen instanceof EditorScreen editor) {
            editor.func_231175_as__();
        }
    }

    @Override
    public Optional<BlockPos> terminal() {
        // Always present, because this implementation is bound to a single terminal.
        return Optional.of(pos);
    }

    @Override
    public void openSkillTree() {
        Minecraft client = Minecraft.func_71410_x();
        closeEditor(client);
        Mc.setScreen(client, TelretraClient.skillTree(client));
    }

    @Override
    public void save(String path, String text) {
        ClientNet.send(new Payloads.SaveFile(pos, path, text));
    }

    @Override
    public void compile(String path, String text) {
        // The final flag separates compile-only (false) from compile-and-run (true); run sends the
        // same payload with it set.
        ClientNet.send(new Payloads.CompileRequest(pos, path, text, false));
    }

    @Override
    public void run(String path, String text) {
        ClientNet.send(new Payloads.CompileRequest(pos, path, text, true));
    }

    @Override public void stop()   { control(Payloads.RunControl.Command.STOP); }
    @Override public void pause()  { control(Payloads.RunControl.Command.PAUSE); }
    /**
     * Resume is sent as the RUN command.
     */
    @Override public void resume() { control(Payloads.RunControl.Command.RUN); }
    @Override public void step()   { control(Payloads.RunControl.Command.STEP); }
    @Override public void reset()  { control(Payloads.RunControl.Command.RESET); }

    private void control(Payloads.RunControl.Command command) {
        ClientNet.send(new Payloads.RunControl(pos, command));
    }

    @Override
    public void input(String line) {
        // Unlike most actions, terminal input and the editor open state are sent without the
        // terminal position.
        ClientNet.send(new Payloads.TerminalInput(line));
    }

    @Override
    public void revealHint() {
        ClientNet.send(new Payloads.RevealHint(pos));
    }

    @Override
    public void debug(DebugOp op, String path, int line) {
        ClientNet.send(new Payloads.DebugControl(pos, op, path, line));
    }

    @Override
    public void fileOperation(FileOp op, String path, String to) {
        // The switch expression must be exhaustive over FileOp, so adding a FileOp constant
        // without a matching case here stops compilation; each editor operation maps one to one
        // onto the wire enum.
        Payloads.FileOperation.Op wire = switch (op) {
            case CREATE -> Payloads.FileOperation.Op.CREATE;
            case RENAME -> Payloads.FileOperation.Op.RENAME;
            case DELETE -> Payloads.FileOperation.Op.DELETE;
        };
        ClientNet.send(new Payloads.FileOperation(pos, wire, path, to));
    }

    @Override
    public void backupOnDisk(String path) {
        ClientNet.send(new Payloads.MirrorBackup(pos, path));
    }

    @Override
    public void editorOpen(boolean open) {
        ClientNet.send(new Payloads.EditorState(open));
    }
}
