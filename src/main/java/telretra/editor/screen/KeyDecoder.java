package telretra.editor.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.editor.model.FileOp;
import telretra.editor.model.KeyCommand;

/**
 * The editor's keyboard handling. Every decision is a plain method on GLFW key codes and
 * modifier bits, answering with a {@link KeyCommand}, a {@link FileOp} or a plain flag.
 */
public final class KeyDecoder {

    /**
     * Holds only static members and is never instantiated.
     */
    private KeyDecoder() {
    }

    public static final int MOD_SHIFT = 1;
    public static final int MOD_CONTROL = 2;
    public static final int MOD_ALT = 4;
    public static final int MOD_SUPER = 8;

    /** Prefix of the language keys for the rows of the shortcut sheet. */
    public static final String KEY_PREFIX = "ui.telretra.editor.key.";

    /** Every shortcut the editor answers to, as the help sheet lists them. */
    public static final List<Shortcut> SHORTCUTS = List.of(
            new Shortcut("Ctrl+S", "save"),
            new Shortcut("F5", "run"),
            new Shortcut("F4", "palette"),
            new Shortcut("Ctrl+Space", "complete"),
            new Shortcut("F9", "breakpoint"),
            new Shortcut("F10", "step_over"),
            new Shortcut("F8", "step_into"),
            new Shortcut("Shift+F8", "step_out"),
            new Shortcut("F1", "help"),
            new Shortcut("Ctrl+click", "definition"),
            new Shortcut("Ctrl+G", "definition_key"),
            new Shortcut("Ctrl+N", "new_file"),
            new Shortcut("Ctrl+R", "rename_file"),
            new Shortcut("Ctrl+Shift+Delete", "delete_file"),
            new Shortcut("Ctrl+Tab", "next_tab"),
            new Shortcut("Ctrl+Shift+Tab", "prev_tab"),
            new Shortcut("Ctrl+F", "find"),
            new Shortcut("Ctrl+H", "replace"),
            new Shortcut("F6", "focus"),
            new Shortcut("Ctrl+J", "panel"),
            new Shortcut("Ctrl+=", "font_up"),
            new Shortcut("Ctrl+-", "font_down"),
            new Shortcut("Ctrl+Z", "undo"),
            new Shortcut("Ctrl+Y", "redo"),
            new Shortcut("Ctrl+A", "select_all"),
            new Shortcut("Escape", "close"),
            new Shortcut("Tab", "indent"),
            new Shortcut("Shift+Tab", "unindent"),
            new Shortcut("Ctrl+/", "comment"),
            new Shortcut("Ctrl+D", "duplicate"),
            new Shortcut("Alt+Up", "move_up"),
            new Shortcut("Alt+Down", "move_down"),
            new Shortcut("Shift+Alt+Up", "add_caret_up"),
            new Shortcut("Shift+Alt+Down", "add_caret_down"),
            new Shortcut("Ctrl+C", "copy"),
            new Shortcut("Ctrl+X", "cut"),
            new Shortcut("Ctrl+V", "paste"),
            new Shortcut("F7", "fold"),
            new Shortcut("Shift+F7", "fold_all"),
            new Shortcut("Ctrl+Enter", "doc_link"),
            new Shortcut("Ctrl+K", "console"),
            new Shortcut("F12", "box"),
            new Shortcut("Ctrl+Q", "slow"),
            new Shortcut("Ctrl+M", "view")
    );

    /** The rows added to the sheet when blocks are enabled. */
    static final List<Shortcut> BLOCK_SHORTCUTS = List.of(
            new Shortcut("Up / Down", "blocks.move"),
            new Shortcut("Left / Right", "blocks.level"),
            new Shortcut("Enter", "blocks.edit"),
            new Shortcut("Delete", "blocks.delete")
    );

    /** Chords kept free of any editor command. */
    public static final Set<String> RESERVED_CHORDS = Set.of("Ctrl+B");

    /**
     * A fresh copy of the sheet: with the block rows when blocks are enabled, otherwise
     * without the view row.
     */
    public static List<Shortcut> sheet(boolean view) {
        // SHORTCUTS is an immutable List.of, so the rows are copied first; removeIf or addAll on
        // it would throw.
        var sheet = new ArrayList<>(SHORTCUTS);
        if (view) sheet.addAll(BLOCK_SHORTCUTS);
        else sheet.removeIf(s -> s.key().equals("view"));
        return sheet;
    }

    /** One row of the sheet, the chord as shown and the key of what it does. */
    public record Shortcut(String chord, String key) {

        /** The full language key for this row. */
        public String messageKey() {
            // For the row keyed "save" this gives "ui.telretra.editor.key.save".
            return KEY_PREFIX + key;
        }
    }

    static final int KEY_SLASH = 47;
    static final int KEY_A = 65;
    static final int KEY_C = 67;
    static final int KEY_D = 68;
    static final int KEY_F = 70;
    static final int KEY_G = 71;
    static final int KEY_H = 72;
    static final int KEY_S = 83;
    static final int KEY_V = 86;
    static final int KEY_X = 88;
    static final int KEY_Y = 89;
    static final int KEY_Z = 90;

    static final int KEY_ESCAPE = 256;
    static final int KEY_ENTER = 257;
    static final int KEY_TAB = 258;
    static final int KEY_BACKSPACE = 259;
    static final int KEY_DELETE = 261;
    public static final int KEY_SPACE = 32;
    static final int KEY_RIGHT = 262;
    static final int KEY_LEFT = 263;
    static final int KEY_DOWN = 264;
    static final int KEY_UP = 265;
    static final int KEY_HOME = 268;
    static final int KEY_END = 269;
    static final int KEY_KP_ENTER = 335;

    // Ctrl+- shrinks, Ctrl+= grows, from the main row or the keypad.
    static final int KEY_MINUS = 45;
    static final int KEY_EQUAL = 61;
    static final int KEY_KP_SUBTRACT = 333;
    static final int KEY_KP_ADD = 334;

    // Ctrl+J toggles the panel.
    static final int KEY_J = 74;

    // Ctrl+K toggles the console, Ctrl+M cycles the view.
    static final int KEY_K = 75;
    static final int KEY_M = 77;

    // Ctrl+N creates a file, Ctrl+R renames it, Ctrl+Q toggles slow mode; Ctrl+B is reserved.
    static final int KEY_N = 78;
    static final int KEY_R = 82;
    static final int KEY_Q = 81;
    static final int KEY_B = 66;

    // F1 opens the help.
    static final int KEY_F1 = 290;

    static final int KEY_F4 = 293;
    static final int KEY_F5 = 294;
    static final int KEY_F6 = 295;

    /** F2, F3 and F11. */
    public static final Set<Integer> GLOBAL_KEYS = Set.of(291, 292, 300);
    static final int KEY_F7 = 296;
    static final int KEY_F8 = 297;
    static final int KEY_F9 = 298;
    static final int KEY_F10 = 299;
    static final int KEY_F12 = 301;

    /** True for {@code AltGr}, which arrives as Control and Alt held together. */
    public static boolean isAltGr(int modifiers) {
        // Both bits must be set; Shift or Super held as well does not change the answer.
        return (modifiers & (MOD_ALT | MOD_CONTROL)) == (MOD_ALT | MOD_CONTROL);
    }

    /**
     * The letter key the layout puts here, taken from the key's one-character name; keys
     * without a single-letter name stay as they are.
     */
    public static int layoutKey(int key, @Nullable String name) {
        if (name == null || name.length() != 1) return key;
        // Letter key constants equal the upper-case character codes, so a name of "z" gives 'Z',
        // which is 90, the same as KEY_Z.
        char ch = Character.toUpperCase(name.charAt(0));
        // Names such as "/" or digits are not letters, so the physical key code is kept.
        return ch >= 'A' && ch <= 'Z' ? ch : key;
    }

    /** F4 opens the palette. */
    public static boolean isPalette(int key) {
        return key == KEY_F4;
    }

    /** The editor command for one keystroke, key and modifiers as GLFW delivered them. */
    public static Optional<KeyCommand> decode(int key, int modifiers) {
        // Super counts as Control throughout this class, so Super+C copies just as Ctrl+C does.
        boolean ctrl = (modifiers & (MOD_CONTROL | MOD_SUPER)) != 0;
        boolean shift = (modifiers & MOD_SHIFT) != 0;
        boolean alt = (modifiers & MOD_ALT) != 0;

        // Control without Alt, so AltGr characters still type.
        if (ctrl && !alt) {
            switch (key) {
                case KEY_C -> { return Optional.of(KeyCommand.COPY); }
                case KEY_V -> { return Optional.of(KeyCommand.PASTE); }
                case KEY_X -> { return Optional.of(KeyCommand.CUT); }
                case KEY_D -> { return Optional.of(KeyCommand.DUPLICATE); }
                case KEY_F -> { return Optional.of(KeyCommand.FIND); }
                case KEY_H -> { return Optional.of(KeyCommand.REPLACE); }
                case KEY_SLASH -> { return Optional.of(KeyCommand.COMMENT); }
                default -> { }
            }
        }
        // Alt+Up/Down move lines; with Shift they add carets.
        if (alt && !ctrl) {
            // Checked before the plain table so Alt+Up and Alt+Down never fall through to a bare
            // UP or DOWN.
            if (key == KEY_UP) return Optional.of(shift ? KeyCommand.ADD_CARET_UP : KeyCommand.MOVE_UP);
            if (key == KEY_DOWN) return Optional.of(shift ? KeyCommand.ADD_CARET_DOWN : KeyCommand.MOVE_DOWN);
        }

        // Shift+Tab must be caught here, before the plain table below, or it would come back as
        // TAB like an unmodified Tab.
        if (shift && !ctrl && key == KEY_TAB) return Optional.of(KeyCommand.UNINDENT);
        // F7 is matched whatever else is held; only Shift changes it, to folding everything.
        if (key == KEY_F7) return Optional.of(shift ? KeyCommand.FOLD_ALL : KeyCommand.FOLD);

        // Any keystroke with Control or Super reaches only the Control table here, so Ctrl+Enter
        // or Ctrl+Tab yields no command; Ctrl+Tab is answered by tabStep instead.
        return decode(key, ctrl);
    }

    /** Only Ctrl+Z and Ctrl+Y. */
    public static Optional<KeyCommand> history(int key, int modifiers) {
        // Goes through the full decode, so Super+Z counts as undo, while a bare Z or Y gives
        // nothing.
        return decode(key, modifiers)
                .filter(command -> command == KeyCommand.UNDO || command == KeyCommand.REDO);
    }

    /**
     * The flag picks the table: true for keys pressed with Control, false for unmodified keys; a
     * key missing from the chosen table gives an empty result.
     */
    public static Optional<KeyCommand> decode(int key, boolean type) {
        return Optional.ofNullable(type ? switch (key) {
            case KEY_A -> KeyCommand.SELECT_ALL;
            case KEY_SPACE -> KeyCommand.COMPLETE;
            case KEY_Z -> KeyCommand.UNDO;
            case KEY_Y -> KeyCommand.REDO;
            default -> null;
        } : switch (key) {
            case KEY_ESCAPE -> KeyCommand.ESCAPE;
            case KEY_ENTER, KEY_KP_ENTER -> KeyCommand.ENTER;
            case KEY_TAB -> KeyCommand.TAB;
            case KEY_BACKSPACE -> KeyCommand.BACKSPACE;
            case KEY_DELETE -> KeyCommand.DELETE;
            case KEY_LEFT -> KeyCommand.LEFT;
            case KEY_RIGHT -> KeyCommand.RIGHT;
            case KEY_UP -> KeyCommand.UP;
            case KEY_DOWN -> KeyCommand.DOWN;
            case KEY_HOME -> KeyCommand.HOME;
            case KEY_END -> KeyCommand.END;
            default -> null;
        });
    }

    /** True for Ctrl+G without Shift or Alt, which jumps to the definition. */
    public static boolean isDefinition(int key, int modifiers) {
        boolean ctrl = (modifiers & (MOD_CONTROL | MOD_SUPER)) != 0;
        // Any Shift or Alt bit rules out the jump, while Super alone counts as Control.
        return ctrl && (modifiers & (MOD_SHIFT | MOD_ALT)) == 0 && key == KEY_G;
    }

    /** F6 moves the focus. */
    public static boolean isFocusCycle(int key) {
        return key == KEY_F6;
    }

    /** Ctrl+J toggles the panel. */
    public static boolean isPanelToggle(int key, boolean ctrl) {
        return ctrl && key == KEY_J;
    }

    /** Ctrl+M cycles the view. */
    public static boolean isViewCycle(int key, boolean ctrl) {
        return ctrl && key == KEY_M;
    }

    /** Ctrl+K toggles the console. */
    public static boolean isConsoleToggle(int key, boolean ctrl) {
        return ctrl && key == KEY_K;
    }

    /** F12 toggles the box view. */
    public static boolean isBoxToggle(int key) {
        return key == KEY_F12;
    }

    /** Ctrl+Q toggles slow mode. */
    public static boolean isSlowToggle(int key, boolean ctrl) {
        return ctrl && key == KEY_Q;
    }

    /** F5 runs the script. */
    public static boolean isRun(int key) {
        return key == KEY_F5;
    }

    /** F1 opens the help. */
    public static boolean isHelp(int key) {
        return key == KEY_F1;
    }

    /** The debugger action for F8, F9 and F10; Shift+F8 steps out. */
    public static Optional<String> debuggerKey(int key, boolean shift) {
        // The returned names are the same keys as the matching sheet rows, such as "step_out" for
        // Shift+F8.
        return Optional.ofNullable(switch (key) {
            case KEY_F9 -> "breakpoint";
            case KEY_F8 -> shift ? "step_out" : "step_into";
            case KEY_F10 -> "step_over";
            default -> null;
        });
    }

    /** The font size step for Ctrl with minus or plus: -1, 1, or 0 for anything else. */
    public static int fontStep(int key, boolean ctrl) {
        // Only the Control flag is looked at; Shift or Alt held as well still change the size.
        if (!ctrl) return 0;
        return switch (key) {
            // Ctrl+= grows without Shift, on the main row or as keypad plus.
            case KEY_EQUAL, KEY_KP_ADD -> 1;
            case KEY_MINUS, KEY_KP_SUBTRACT -> -1;
            default -> 0;
        };
    }

    /** True for Ctrl+S. */
    public static boolean isSave(int key, boolean ctrl) {
        return ctrl && key == KEY_S;
    }

    /** Ctrl+N creates a file, Ctrl+R renames it, Ctrl+Shift+Delete deletes it; never with Alt. */
    public static Optional<FileOp> fileChord(int key, int modifiers) {
        boolean ctrl = (modifiers & (MOD_CONTROL | MOD_SUPER)) != 0;
        boolean shift = (modifiers & MOD_SHIFT) != 0;
        // Alt blocks every file chord, so the AltGr combination never creates, renames or deletes.
        if (!ctrl || (modifiers & MOD_ALT) != 0) return Optional.empty();
        // Shift picks between the chords: Ctrl+Shift+N and Ctrl+Shift+R give nothing, and Delete
        // acts only with Shift.
        return Optional.ofNullable(switch (key) {
            case KEY_N -> shift ? null : FileOp.CREATE;
            case KEY_R -> shift ? null : FileOp.RENAME;
            case KEY_DELETE -> shift ? FileOp.DELETE : null;
            default -> null;
        });
    }

    /** Ctrl+Tab moves to the next tab, Ctrl+Shift+Tab to the previous one; 0 for anything else. */
    public static int tabStep(int key, int modifiers) {
        boolean ctrl = (modifiers & (MOD_CONTROL | MOD_SUPER)) != 0;
        // Alt is not checked here, so Ctrl+Alt+Tab still moves one tab forward.
        if (!ctrl || key != KEY_TAB) return 0;
        return (modifiers & MOD_SHIFT) != 0 ? -1 : 1;
    }
}
