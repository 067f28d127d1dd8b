/*
 * Exercises EditorModel the way key presses reach it: GLFW key codes and modifier bits go through
 * KeyDecoder to a KeyCommand, and then to the model. Each test builds a fresh model over one file,
 * main.c. The tests cover block-opening Enter, multi-caret edits with undo and redo, line
 * commands, folding, find and replace, and paste limits. ToolbarState's choice of Run action per
 * machine state and TextPosition's check on negative values are tested separately.
 */
package telretra.editor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import telretra.common.automaton.VisualState;
import telretra.editor.screen.KeyDecoder;
import telretra.editor.screen.WorkspaceCompletions;
import telretra.editor.text.TextPosition;
import telretra.lang.profile.Profiles;

class EditorModelTest {

    private static final String PROGRAM = "#include <telretra/bot.h>\n"
            + "\n"
            + "int main(void) {\n"
            + "  int a = 1;\n"
            + "  return a;\n"
            + "}\n";

    /**
     * The completion workspace sees main.c with the starting text under the sandbox profile, and
     * no words are locked.
     */
    private static EditorModel model(String text) {
        return new EditorModel(text, new WorkspaceCompletions("main.c", Map.of("main.c", text), Profiles.SANDBOX),
                LockedWords.none(), "main.c");
    }

    private static void key(EditorModel model, int key, int modifiers) {
        // orElseThrow fails the test when a key combination decodes to no command. The Shift bit
        // is also passed on to apply as its own flag.
        model.apply(KeyDecoder.decode(key, modifiers).orElseThrow(), (modifiers & KeyDecoder.MOD_SHIFT) != 0);
    }

    @Test
    void typingOpensBlocksAndUndoRedoCoverMultiCaretEdits() {
        EditorModel model = model("int f(void) {}");
        // In "int f(void) {}" column 13 sits just before the closing brace.
        model.moveCaret(new TextPosition(0, 13), false);
        key(model, 257, 0);                                            // Enter between the braces
        assertEquals("int f(void) {\n  \n}", model.text());
        assertEquals(new TextPosition(1, 2), model.caret());

        EditorModel lines = model("ab\nab\nab");
        lines.moveCaret(new TextPosition(0, 1), false);
        key(lines, 264, KeyDecoder.MOD_SHIFT | KeyDecoder.MOD_ALT);    // Shift+Alt+Down adds a caret
        key(lines, 264, KeyDecoder.MOD_SHIFT | KeyDecoder.MOD_ALT);
        lines.type('x');
        assertEquals("axb\naxb\naxb", lines.text());
        // GLFW 90 is Z and 89 is Y. The three insertions count as one undo step.
        key(lines, 90, KeyDecoder.MOD_CONTROL);                        // one Ctrl+Z takes all three back
        assertEquals("ab\nab\nab", lines.text());
        key(lines, 89, KeyDecoder.MOD_CONTROL);
        assertEquals("axb\naxb\naxb", lines.text());
    }

    @Test
    void lineCommandsFromShortcuts() {
        EditorModel model = model("a;\nb;");
        key(model, 47, KeyDecoder.MOD_CONTROL);                        // Ctrl+/ comments
        assertEquals("// a;\nb;", model.text());
        key(model, 47, KeyDecoder.MOD_CONTROL);
        assertEquals("a;\nb;", model.text());
        key(model, 68, KeyDecoder.MOD_CONTROL);                        // Ctrl+D duplicates
        assertEquals("a;\na;\nb;", model.text());
        key(model, 264, KeyDecoder.MOD_ALT);                           // Alt+Down moves the line
        assertEquals("a;\nb;\na;", model.text());
        model.apply(KeyCommand.SELECT_ALL, false);
        // 258 is Tab. With a selection spanning lines, each line gains two spaces instead of the
        // selection being replaced.
        key(model, 258, 0);                                            // Tab over several lines indents
        assertEquals("  a;\n  b;\n  a;", model.text());
    }

    @Test
    void foldingHidesTheBodyAndCaretMovesSkipIt() {
        EditorModel model = model(PROGRAM + "int g(void) {\n  return 2;\n}\n");
        model.refreshFolds();
        assertTrue(model.folds().isFoldable(2));
        model.moveCaret(new TextPosition(3, 0), false);
        key(model, 296, 0);                                            // F7 folds the region at the caret
        assertTrue(model.folds().isFolded(2));
        assertEquals(2, model.caret().line());                         // the caret parks on the head
        assertFalse(model.visibleLines().contains(4));
        model.apply(KeyCommand.DOWN, false);
        assertEquals(6, model.caret().line());                         // past the hidden lines
        key(model, 296, KeyDecoder.MOD_SHIFT);                         // Shift+F7 folds all
        assertTrue(model.folds().isFolded(6));
    }

    @Test
    void findReplaceAndPasteRefusal() {
        EditorModel model = model("a = a + a;");
        // Each of the three single-letter matches of "a" is found, and replace returns how many it
        // changed.
        assertEquals(3, model.find("a").size());
        assertEquals(3, model.replace("a", "bb", true));
        assertEquals("bb = bb + bb;", model.text());
        // One undo restores all three replacements.
        model.apply(KeyCommand.UNDO, false);
        assertEquals("a = a + a;", model.text());
        // A present result is a refusal, and the text is left unchanged.
        assertTrue(model.paste("x".repeat(32767)).isPresent());
        assertEquals("a = a + a;", model.text());
        // An empty result means the paste went in, with the CRLF turned into a plain line feed.
        assertTrue(model.paste("b\r\nc").isEmpty());
        assertTrue(model.text().contains("b\nc"));
    }

    @Test
    void toolbarRunFollowsTheMachineState() {
        // With IDLE and the third flag set, Run focuses the first error instead of sending.
        assertEquals(ToolbarState.RunAction.FOCUS_FIRST_ERROR,
                ToolbarState.of(VisualState.IDLE, true, true, false).onRun());
        assertEquals(ToolbarState.RunAction.RESUME, ToolbarState.of(VisualState.PAUSED, true, false, false).onRun());
        ToolbarState running = ToolbarState.of(VisualState.RUNNING, true, false, false);
        // While running, Run and Step are off and Pause and Stop are on.
        assertFalse(running.run());
        assertTrue(running.pause() && running.stop() && !running.step());
        assertEquals(ToolbarState.RunAction.SEND, ToolbarState.of(VisualState.FAULTED, true, false, false).onRun());
    }

    @Test
    void aNegativePositionIsRefusedWithItsValues() {
        // The message gives the rejected values as line:column.
        assertEquals("Positions are non-negative, got -1:2",
                assertThrows(IllegalArgumentException.class, () -> new TextPosition(-1, 2)).getMessage());
    }
}
