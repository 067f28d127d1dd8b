/*
 * Runs the whole program editor as one screen. Project tabs hold one EditorModel per file, shown
 * in a text pane, a blocks pane with its palette, or both side by side, together with a
 * diagnostics panel, a console with an input line, a black box debugger panel and a toolbar that
 * sends save, compile, run, pause, step and stop through EditorActions to the linked miner. Every
 * text change reaches edited(), which snapshots the project and hands the text to LiveDiagnostics.
 * Its worker compiles the snapshot and projects blocks, and the results come back to the model's
 * diagnostics and to acceptProjection. Keys go through dispatchKey, which serves prompts, the
 * palette and global chords before the handler of the focused Region, while mouse input is routed
 * by screen area. Layout positions are methods recomputed from current sizes and settings, and
 * draw paints the code rows first, then panels, overlays and tooltips in a fixed order.
 */
package telretra.editor.screen;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.Color;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.ITextProperties;
import net.minecraft.util.text.Style;
import net.minecraft.util.text.TranslationTextComponent;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import telretra.common.Numbers;
import telretra.common.TelretraMod;
import telretra.common.automaton.Upgrade;
import telretra.common.automaton.VisualState;
import telretra.common.debug.BlackBoxData;
import telretra.common.debug.DebugOp;
import telretra.common.i18n.ComponentMessages;
import telretra.common.terminal.Marker;
import telretra.common.terminal.Markers;
import telretra.common.terminal.ProgramCompiler;
import telretra.common.terminal.TextImport;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.ClientHooks;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.TelretraKeys;
import telretra.compat.canvas.TelretraScreen;
import telretra.compat.canvas.TextField;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.editor.blocks.BlockLayout;
import telretra.editor.blocks.BlockNarration;
import telretra.editor.blocks.Callee;
import telretra.editor.blocks.FieldEditor;
import telretra.editor.codex.ApiTabModel;
import telretra.editor.gui.ChoiceButton;
import telretra.editor.gui.PushButton;
import telretra.editor.model.Announcer;
import telretra.editor.model.BlackBoxModel;
import telretra.editor.model.CallStackModel;
import telretra.editor.model.ConsolePanel;
import telretra.editor.model.DiagnosticPanel;
import telretra.editor.model.EditorModel;
import telretra.editor.model.EditorNarration;
import telretra.editor.model.FileOp;
import telretra.editor.model.GeneratedProgram;
import telretra.editor.model.Highlighter;
import telretra.editor.model.InputLine;
import telretra.editor.model.KeyCommand;
import telretra.editor.model.LiveDiagnostics;
import telretra.editor.model.LocaleListener;
import telretra.editor.model.LockedWords;
import telretra.editor.model.MinerLink;
import telretra.editor.model.PaletteRow;
import telretra.editor.model.ProjectTabs;
import telretra.editor.model.ToolbarState;
import telretra.editor.model.VariablesModel;
import telretra.editor.text.PieceTable;
import telretra.editor.text.TextPosition;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;
import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockChange;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockEdit;
import telretra.lang.blocks.BlockEdits;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.FieldRole;
import telretra.lang.blocks.Palette;
import telretra.lang.blocks.PaletteCategory;
import telretra.lang.blocks.PaletteEntry;
import telretra.lang.blocks.Projector;
import telretra.lang.edit.CompletionItem;
import telretra.lang.edit.Hover;
import telretra.lang.edit.IncludeResolverFactory;
import telretra.lang.edit.LibraryIndexes;
import telretra.lang.edit.Location;
import telretra.lang.edit.Position;
import telretra.lang.edit.SignatureHelp;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.preprocess.InMemoryIncludeResolver;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.LineMap;

/**
 * The program editor: project tabs, a text and/or blocks view, the diagnostics panel, the console,
 * the black box debugger and the toolbar that drives the linked miner.
 */
public final class EditorScreen extends TelretraScreen {
    /**
     * Title key: the constructor fills it with the starting path for the superclass title, while
     * draw fills it with the active path, so the drawn title follows tab switches.
     */
    static final String TITLE_KEY = "ui.telretra.editor.title";
    /**
     * Toolbar button labels; button() turns each into a translated face, and toolbar() fixes the
     * order of the slots they take.
     */
    static final String SAVE_KEY = "ui.telretra.editor.save";
    static final String COMPILE_KEY = "ui.telretra.editor.compile";
    static final String RUN_KEY = "ui.telretra.editor.run";
    static final String PAUSE_KEY = "ui.telretra.editor.pause";
    static final String STEP_KEY = "ui.telretra.editor.step";
    static final String STOP_KEY = "ui.telretra.editor.stop";
    static final String RESET_KEY = "ui.telretra.editor.reset";
    static final String CLOSE_KEY = "ui.telretra.editor.close";
    /** Machine state keys are this prefix plus the state name in lower case. */
    static final String STATE_KEY_PREFIX = "ui.telretra.editor.state.";
    /** Shown instead of any state while no miner is linked. */
    static final String NO_MINER_KEY = "ui.telretra.terminal.no_miner";
    /**
     * Shown in place of the state name while the miner is THROTTLED, filled with the value of
     * link.gauge().
     */
    static final String GAUGE_KEY = "ui.telretra.editor.gauge";
    /** Upgrade name keys are this prefix plus {@link Upgrade#name()} in lower case. */
    static final String HARDWARE_KEY_PREFIX = "ui.telretra.editor.hardware.";
    /**
     * Placeholder of the empty, unfocused input line while console input is disabled;
     * CONSOLE_PROMPT_KEY takes its place while input is enabled.
     */
    static final String INPUT_KEY = "ui.telretra.editor.input";
    /**
     * View cycler label and choice names; viewText maps each ViewChoice to one of the three keys
     * that follow.
     */
    static final String VIEW_KEY = "ui.telretra.editor.view";
    static final String VIEW_TEXT_KEY = "ui.telretra.editor.view.text";
    static final String VIEW_BLOCKS_KEY = "ui.telretra.editor.view.blocks";
    static final String VIEW_SPLIT_KEY = "ui.telretra.editor.view.split";
    static final String VIEW_TOOLTIP_KEY = "ui.telretra.editor.view.tooltip";
    /**
     * Theme cycler: LIGHT shows the light key and every other choice shows the dark key.
     */
    static final String THEME_KEY = "ui.telretra.editor.theme";
    static final String THEME_DARK_KEY = "ui.telretra.editor.theme.dark";
    static final String THEME_LIGHT_KEY = "ui.telretra.editor.theme.light";
    static final String THEME_TOOLTIP_KEY = "ui.telretra.editor.theme.tooltip";
    /**
     * Label of the font scale cycler, also used when a font step key announces the new value.
     */
    static final String FONT_SCALE_KEY = "ui.telretra.editor.font_scale";
    /** Renders a font scale on the button's face as a percentage. */
    static final String FONT_SCALE_VALUE_KEY = "ui.telretra.editor.font_scale.value";
    static final String FONT_SCALE_TOOLTIP_KEY = "ui.telretra.editor.font_scale.tooltip";
    /**
     * Label and tooltip of the on/off toggle that switches textStyle to DYSLEXIC_FONT.
     */
    static final String DYSLEXIC_KEY = "ui.telretra.editor.dyslexic_font";
    static final String DYSLEXIC_TOOLTIP_KEY = "ui.telretra.editor.dyslexic_font.tooltip";
    /** The font the dyslexic toggle switches the editor text to. */
    static final ResourceLocation DYSLEXIC_FONT = new ResourceLocation("telretra", "dyslexic");
    /** Focus announcement keys are this prefix plus the {@link Region} name in lower case. */
    static final String FOCUS_KEY_PREFIX = "ui.telretra.editor.focus.";
    /**
     * Find status messages: the count key takes the number of matches, the replaced key the number
     * of replacements made.
     */
    static final String FIND_COUNT_KEY = "ui.telretra.editor.find.count";
    static final String FIND_REPLACED_KEY = "ui.telretra.editor.find.replaced";
    /**
     * Prompt labels drawn left of the prompt field; openPrompt measures the active label to place
     * the field after it.
     */
    static final String FIND_PROMPT_KEY = "ui.telretra.editor.find.prompt";
    static final String REPLACE_PROMPT_KEY = "ui.telretra.editor.find.replace_prompt";
    /**
     * Help sheet title takes the page number and page count; the layout key is drawn at the
     * sheet's foot.
     */
    static final String SHEET_TITLE_KEY = "ui.telretra.editor.sheet.title";
    static final String SHEET_LAYOUT_KEY = "ui.telretra.editor.sheet.layout";
    /**
     * Status shown when go-to-definition finds nothing or cannot activate the file that holds the
     * definition.
     */
    static final String DEFINITION_NONE_KEY = "ui.telretra.editor.definition.none";
    /**
     * Face of the small button placed after the last tab, which opens the CREATE prompt.
     */
    static final String TAB_NEW_KEY = "ui.telretra.editor.tab.new";
    /**
     * File prompts: the rename label names the current path, and the dirty delete confirmation is
     * chosen when the tab has unsaved changes.
     */
    static final String FILE_NEW_KEY = "ui.telretra.editor.file.new";
    static final String FILE_RENAME_KEY = "ui.telretra.editor.file.rename";
    static final String FILE_CONFIRM_DELETE_KEY = "ui.telretra.editor.file.confirm_delete";
    static final String FILE_CONFIRM_DELETE_DIRTY_KEY = "ui.telretra.editor.file.confirm_delete_dirty";
    /**
     * Console panel title, the prompt announced and shown while the program waits for input, and
     * the status shown when a line is queued.
     */
    static final String CONSOLE_TITLE_KEY = "ui.telretra.console.title";
    static final String CONSOLE_PROMPT_KEY = "ui.telretra.console.prompt";
    static final String CONSOLE_QUEUED_KEY = "ui.telretra.console.queued";
    /**
     * Face of the toolbar button that toggles the function palette.
     */
    static final String FUNCTIONS_KEY = "ui.telretra.editor.functions";
    /**
     * Function palette: the title and hint are announced when it opens, a row key joins label and
     * summary, and the empty key covers a palette with no rows.
     */
    static final String PALETTE_TITLE_KEY = "ui.telretra.editor.palette.title";
    static final String PALETTE_HINT_KEY = "ui.telretra.editor.palette.hint";
    static final String PALETTE_ROW_KEY = "ui.telretra.editor.palette.row";
    static final String PALETTE_EMPTY_KEY = "ui.telretra.editor.palette.empty";
    /** Heading that separates the library snippets from the API functions. */
    static final String PALETTE_LIBRARY_KEY = "ui.telretra.editor.palette.library";
    /**
     * Drawn in the palette header with the current filter, and announced when the filter leaves no
     * selectable row.
     */
    static final String PALETTE_FILTER_KEY = "ui.telretra.editor.palette.filter";
    /**
     * Hint drawn left of the machine state when the gap between them is wide enough.
     */
    static final String IDLE_HINT_KEY = "ui.telretra.editor.hint.idle";
    /** Only API entries whose documentation key starts with this are offered in the palette. */
    private static final String API_DOC_PREFIX = "doc.api.";
    /** Lines of a generated program to load on open, for benchmarking; zero disables it. */
    static final int BENCH_LINES = Integer.getInteger("telretra.editor.benchLines", 0);

    /**
     * Gap in pixels kept at every screen edge and between many widgets; most layout sums start
     * from it.
     */
    private static final int MARGIN = 8;
    /**
     * Top of the tab row and the prompt row; the text area starts TAB_HEIGHT below, at 34.
     */
    private static final int TOP = 20;
    private static final int TAB_HEIGHT = 14;
    private static final int TAB_NEW_WIDTH = 26;
    /**
     * Lifetime of a normal status message; func_231023_e_ counts statusTicks down by one per call,
     * and a status set with zero ticks stays until replaced or cleared.
     */
    private static final int STATUS_TICKS = 60;
    /**
     * Lifetime of the archive notice from countBlockRun, four times a normal status.
     */
    private static final int ARCHIVE_TICKS = 240;
    /** Characters whose matching partner is highlighted next to the caret. */
    private static final String BRACKETS = "()[]{}";
    /**
     * Height kept under the text area for the status row, input line and a one-row toolbar;
     * toolbarBar adds BUTTON_HEIGHT + 4 per extra toolbar row.
     */
    private static final int BOTTOM_BAR = 60;
    /**
     * Height of the console input line, also the prompt field's height.
     */
    private static final int INPUT_HEIGHT = 14;
    /**
     * Toolbar button sizes; toolbar() spaces the standard buttons BUTTON_WIDTH + 4 apart, while
     * reset and functions have their own widths.
     */
    private static final int BUTTON_WIDTH = 72;
    private static final int BUTTON_HEIGHT = 20;
    private static final int RESET_WIDTH = 110;
    private static final int FUNCTIONS_WIDTH = 90;
    /** Widget order ranks: settings row, tabs, prompt, toolbar. */
    private static final int ORDER_SETTINGS = 0;
    private static final int ORDER_TABS = 1;
    private static final int ORDER_PROMPT = 2;
    private static final int ORDER_TOOLBAR = 3;
    /**
     * Width of each setting cycler; the cyclers sit SETTING_WIDTH + 4 apart at the top right.
     */
    private static final int SETTING_WIDTH = 74;
    /** Maximum width of the dyslexic font toggle; it shrinks into whatever the other buttons leave. */
    private static final int DYSLEXIC_WIDTH = 162;
    /**
     * Height of the setting cyclers, which sit at y = 2 above the tab row.
     */
    private static final int SETTING_HEIGHT = 16;
    /** Rows the completion popup shows before it scrolls. */
    private static final int POPUP_ROWS = 8;
    /**
     * Smallest completion popup width in unscaled pixels; longer labels widen it up to the screen
     * width divided by the font scale.
     */
    private static final int POPUP_WIDTH = 160;
    /** Ticks the pointer has to rest before the hover text is built. */
    static final int HOVER_TICKS = 10;
    /**
     * Pixels gutterWidth reserves for the fold toggle on top of the line numbers.
     */
    private static final int FOLD_COLUMN = 9;
    /** Where the fold toggles are drawn in the gutter. */
    private static final int FOLD_X = 8;
    /**
     * Message of the completion row standing for locked items, filled with the locked count under
     * the name "count".
     */
    private static final MessageKey LOCKED_SUMMARY_KEY = new MessageKey("completion.locked_summary");
    /**
     * Shown in the signature popup when the model expects a signature it cannot find.
     */
    private static final MessageKey NO_SIGNATURE_KEY = new MessageKey("completion.no_signature");
    /** Most rows the diagnostics panel takes. */
    private static final int PANEL_ROWS = 12;
    /**
     * Console output rows in the usual layout; consoleHeight adds one row for the title.
     */
    static final int CONSOLE_ROWS = 6;
    /** Console rows while blocks are shown on a short window. */
    private static final int CONSOLE_ROWS_BLOCKS = 2;
    /** Windows shorter than this get the smaller console while blocks are shown. */
    private static final int SHORT_WINDOW = 300;
    /** Height kept free for the blocks view when sizing the diagnostics panel. */
    private static final int BLOCKS_MIN_HEIGHT = 55;
    /**
     * Height of the strip at the bottom of the blocks pane that acts as the horizontal scroll bar.
     */
    private static final int SCROLL_BAR = 4;
    /** Narrowest underline drawn for a diagnostic. */
    private static final int UNDERLINE_MIN = 3;
    /** Width of the shortcut column on the help sheet. */
    private static final int SHEET_CHORD_WIDTH = 88;
    /** Label of the codex line in the diagnostics panel, resolved once per locale. */
    private static final MessageKey CODEX_LABEL_KEY = new MessageKey("diag.label.codex");
    /** States between which a change is not announced. */
    private static final Set<VisualState> BUSY =
            EnumSet.of(VisualState.RUNNING, VisualState.DIGGING, VisualState.WORKING);

    /**
     * Owns the open files and their models; model(), path() and all file operations go through it.
     */
    private final ProjectTabs tabs;
    /**
     * Language profile shared by locked words, the function palette, block views and the live
     * blocks palette.
     */
    private final LanguageProfile profile;
    /**
     * Per-file completion source; edited, fileChanged and fileRemoved keep it told of every
     * project file so cross-file results stay current.
     */
    private final EditorModel.CompletionProvider completions;
    /**
     * Outgoing requests: saving, backups, compiling, running, debugging, console input, codex
     * pages and file operations.
     */
    private final EditorActions actions;
    /**
     * View of the linked miner: state, presence, gauge, hardware, mission flag and whether the
     * program awaits input.
     */
    private final MinerLink link;

    /**
     * Keyboard focus areas. cycleRegion walks them in this declared order and skips those not
     * shown, so reordering the constants changes Tab order.
     */
    enum Region {
        CODE,
        BLOCKS,
        PALETTE,
        BOX,
        VARIABLES,
        PANEL,
        CONSOLE,
        INPUT,
        TOOLBAR
    }

    /**
     * What the prompt row is doing; NONE hides it, and DELETE asks for confirmation through the
     * status line without a text field.
     */
    enum Prompt {
        NONE,
        FIND,
        REPLACE,
        CREATE,
        RENAME,
        DELETE
    }

    /**
     * Console input line; it receives typed characters only while the INPUT region has focus.
     */
    private final InputLine input = new InputLine();
    /**
     * File that applySettings writes to when the settings change.
     */
    private final Path settingsFile;
    /**
     * Single thread that runs the live compile and block projection; func_231164_f_ shuts it down.
     */
    private final ExecutorService worker;
    /**
     * Debounces edits and runs the compile function of the constructor on the worker, delivering
     * markers back through field_230706_i_.execute.
     */
    private final LiveDiagnostics live;
    /**
     * Compares the game language seen each tick with the last one and yields a value only when it
     * changed.
     */
    private final LocaleListener localeListener;
    /**
     * Locale for compiling, codex labels and documentation lookups; localeChanged replaces it.
     */
    private TelretraLocale locale;
    /** Set after a locale change so the next server diagnostics are not compared with the client's. */
    private boolean skipDriftWarning;
    /**
     * Cache for codexLabel(); localeChanged clears it so the label is resolved again in the new
     * language.
     */
    private @Nullable String codexLabel;
    /** Screen bounds of the completion doc link: x, top, bottom, right. */
    private int @Nullable [] docLink;
    /**
     * Kept so the font step keys can move the cycler to the new scale and read back its face for
     * the announcement.
     */
    private @Nullable ChoiceButton<Float> fontButton;
    /**
     * Current settings; applySettings replaces them whole and saves only when they differ.
     */
    private EditorSettings settings;
    /**
     * Colours resolved from the theme setting together with the high-contrast hook.
     */
    private Theme theme = Theme.DARK;
    /** Style applied to every editor text line; carries the dyslexic font when enabled. */
    private Style textStyle = Style.field_240709_b_;
    /**
     * Focused region; setRegion changes it silently, focusRegion also announces it.
     */
    private Region region = Region.CODE;
    /**
     * Passed to effectiveView so the default view can depend on the level being played.
     */
    private final String startingLevel;
    /**
     * When false, the view cycler is not built, live passes do not project blocks and the
     * view-cycle key falls through.
     */
    private final boolean blocksEnabled;
    /** The view actually in use: the session override or the setting resolved for this level. */
    private EditorSettings.ViewChoice view;
    /** A view chosen for this session only, overriding the saved setting. */
    private EditorSettings.@Nullable ViewChoice sessionView;
    /** The blocks view of the file at {@link #blocksPath}; built lazily. */
    private @Nullable BlocksView blocks;
    /**
     * Path the current blocks view belongs to; blocksView compares it with path() to notice a tab
     * switch.
     */
    private String blocksPath = "";
    /** Blocks views of other tabs, kept so switching back restores them. */
    private final Map<String, BlocksView> parkedBlocks = new HashMap<>();
    /** The projection computed with the last live diagnostics pass. */
    private @Nullable BlockDocument projection;
    /** Reused layout output of the blocks view. */
    private final List<BlockLayout.Placed> blockScratch = new ArrayList<>();
    /** Markers last pushed to the blocks view. */
    private List<Marker> blockMarkers = List.of();
    /** Black box state last pushed to the blocks view. */
    private @Nullable BlackBoxModel blockBox;
    /**
     * Box visibility last pushed to the blocks view, compared together with blockBox in
     * drawBlocksArea.
     */
    private boolean blockBoxShown;
    /** Caret offset last synchronised between the text and the blocks view. */
    private int syncedCaret = -1;
    /**
     * Null while blocks are disabled; viewShown sets it to the active view after a change.
     */
    private @Nullable ChoiceButton<EditorSettings.ViewChoice> viewButton;
    /**
     * The save button, which receives focus when the TOOLBAR region is entered.
     */
    private @Nullable PushButton firstButton;
    /**
     * Buttons whose active state refreshToolbar sets from ToolbarState on each tick.
     */
    private @Nullable PushButton runButton;
    private @Nullable PushButton functionsButton;
    private @Nullable PushButton pauseButton;
    private @Nullable PushButton stepButton;
    private @Nullable PushButton stopButton;
    /** Machine state seen on the previous refresh, to announce changes. */
    private @Nullable VisualState lastVisual;
    /**
     * Index into model().visibleLines() of the top row drawn; clampFirstLine keeps it inside that
     * list.
     */
    private int firstLine;
    /**
     * Pointer position of the current hover rest; draw resets the rest when the pointer moves.
     */
    private int hoverX = -1;
    private int hoverY = -1;
    /**
     * Ticks the pointer has rested; hoverText is built once when this reaches HOVER_TICKS.
     */
    private int hoverTicks;
    /**
     * Hover tooltip for the rest position, or null while none was built or nothing is under the
     * pointer.
     */
    private @Nullable ITextComponent hoverText;
    /** The text the highlighting was last computed for. */
    private String highlightedText = "";
    /**
     * Active prompt; it also hides the tab row while it is not NONE.
     */
    private Prompt prompt = Prompt.NONE;
    /**
     * Prompt field; hidden while no text prompt is open, and never shown for DELETE.
     */
    private @Nullable TextField promptBox;
    /**
     * Last find query; REPLACE uses it as the text to replace and draws it in its label.
     */
    private String findQuery = "";
    /**
     * Message shown after the caret position; drawStatus prefers it over the locked hint, the
     * diagnostic and the machine state.
     */
    private @Nullable ITextComponent statusText;
    /**
     * Remaining lifetime of statusText; zero means it stays until replaced.
     */
    private int statusTicks;
    /** Bounds of the drawn machine state, for the hardware tooltip. */
    private int stateLeft = Integer.MAX_VALUE;
    /**
     * Row the machine state was drawn on, paired with stateLeft for the hardware tooltip.
     */
    private int stateTop;
    /**
     * Whether the shortcut help sheet is drawn over the text area, and which of its pages.
     */
    private boolean sheetOpen;
    private int sheetPage;
    /** The open function palette; {@code null} while closed. */
    private @Nullable List<PaletteRow> palette;
    /**
     * Selected palette row, or -1 when no row with a snippet could be selected.
     */
    private int paletteRow;
    /**
     * Scroll position of the function palette; paletteFirst clamps it so the selected row stays
     * visible.
     */
    private int paletteTop;
    /** Number of palette rows that are API functions; the library rows follow them. */
    private int paletteCalls;
    /**
     * Function rows built when the palette opens, before the filter is applied.
     */
    private List<PaletteRow> paletteFunctions = List.of();
    /**
     * Palette filter; charTyped appends characters and backspace removes the last one.
     */
    private String paletteFilter = "";
    /**
     * Library snippet rows set by setLibrary and appended below the functions in both palettes.
     */
    private List<PaletteRow> library = List.of();
    /**
     * Session-only console visibility; it changes the layout through consoleHeight and is not
     * saved.
     */
    private boolean consoleShown = true;
    /** Split position while the border is dragged, or -1. */
    private int splitDrag = -1;
    /** Pointer position used for hover instead of the real mouse, set only by the smoke test. */
    private int @Nullable [] smokeMouse;
    /** Time of the last press on the split border, for double clicks. */
    private long borderPressedAt = -1L;
    /**
     * Set while the blocks scroll bar is dragged, so dragging and release go to scrollBarTo rather
     * than to the blocks.
     */
    private boolean scrollBarDrag;
    /**
     * Latest black box capture; it stays after the panel is hidden, so the gutter keeps showing
     * its breakpoints.
     */
    private @Nullable BlackBoxModel box;
    /**
     * Whether the black box panel is drawn; blackBoxOpen also needs a capture.
     */
    private boolean boxShown;
    /** Selected row of the variables list. */
    private int variable;
    /** A report held back while the black box is open. */
    private @Nullable Runnable heldReport;
    /** Set when a run starts, so the next black box is not treated as a refresh of the old one. */
    private boolean boxStale;
    /**
     * Prioritised queue of spoken messages; func_231023_e_ takes at most one per call and narrates
     * it.
     */
    private final Announcer<ITextComponent> announcer = new Announcer<>();
    /**
     * One button per path, in the order of tabPaths; refreshTabs indexes it side by side with
     * tabs.paths().
     */
    private final List<PushButton> tabButtons = new ArrayList<>();
    /** The paths the tab buttons were built for. */
    private List<String> tabPaths = List.of();
    /**
     * The new-file button; refreshTabs moves it after the last tab.
     */
    private @Nullable PushButton newTabButton;
    /** A created or renamed file to activate once the server reports it. */
    private String awaitedPath = "";
    /** Snapshot of all project files at the last edit. */
    private Map<String, String> project = Map.of();
    /** The path of the file that was edited when {@link #project} was taken. */
    private String compiledPath = "";

    /**
     * Sets up tabs, settings, locale tracking and live diagnostics, then starts the first
     * diagnostics pass for the starting file.
     */
    public EditorScreen(String path, Map<String, String> files, LanguageProfile profile,
            TelretraLocale locale, EditorModel.CompletionProvider completions, EditorActions actions,
            MinerLink link, Path settingsFile, String startingLevel, boolean blocksEnabled) {
        // The superclass title keeps the starting path; draw renders its own title for whichever
        // tab is active.
        super(Texts.translatable(TITLE_KEY, path));
        this.startingLevel = startingLevel;
        this.blocksEnabled = blocksEnabled;
        this.profile = profile;
        this.completions = completions;
        // Each file gets its own EditorModel, with the completions for its path and the profile's
        // locked words.
        tabs = new ProjectTabs(path, files, (p, text) -> new EditorModel(text, completions.forFile(p), LockedWords.of(profile), p));
        // Locked summaries and doc links in any model forward to the skill tree and codex sheet.
        tabs.setOnLockedSummary(actions::openSkillTree);
        tabs.setOnDocLink(actions::openCodexSheet);
        this.actions = actions;
        this.link = link;
        this.settingsFile = settingsFile;
        // Settings are loaded before the view is resolved, because effectiveView reads them.
        this.settings = EditorSettings.load(settingsFile);
        this.view = settings.effectiveView(startingLevel, blocksEnabled);
        // home() reads shownView(), which treats a zero field_230708_k_ as fitting, so this works
        // before the first layout.
        this.region = home();
        this.locale = locale;
        // The listener starts from the given locale, so the first tick reports a change only if
        // the game language differs.
        this.localeListener = new LocaleListener(locale);
        this.worker = Executors.newSingleThreadExecutor(LiveDiagnostics.workerThreads());
        // Compile function run on the worker for each debounced edit: it copies the project
        // snapshot, puts the edited text under compiledPath, compiles the whole map and keeps the
        // markers Markers.of picks for the edited file.
        this.live = new LiveDiagnostics(text -> {
            // A fresh TreeMap per pass, so the snapshot map is not changed by the put below and
            // files are ordered by path.
            Map<String, String> snapshot = new TreeMap<>(project);
            String edited = compiledPath;
            snapshot.put(edited, text);
            List<Marker> markers = Markers.of(ProgramCompiler.compile(snapshot, "main.c", this.locale, profile), edited);
            // The projection from the same text is parked in a field; the result callback applies
            // it through acceptProjection.
            projection = blocksEnabled ? project(edited, text, snapshot) : null;
            return markers;
        }, worker, runnable -> field_230706_i_.execute(runnable),
                markers -> {
            skipDriftWarning = false;
            model().setDiagnostics(markers);
            model().refreshFolds();
            acceptProjection();
        });
        // With the benchmark property set, the starting file's text is replaced by a generated
        // program of that many lines.
        if (BENCH_LINES > 0) {
            model().replaceAll(GeneratedProgram.of(BENCH_LINES));
        }
        // Takes the first project snapshot and starts the first live pass.
        edited(model().text());
    }

    /** The model of the active tab. */
    public EditorModel model() {
        // Changes whenever the tabs activate another file, so code that keeps a model across a key
        // press compares it afterwards, as keyPressed does.
        return tabs.current();
    }

    public ProjectTabs tabs() {
        return tabs;
    }

    public InputLine input() {
        return input;
    }

    /** The path of the active tab. */
    public String path() {
        return tabs.currentPath();
    }

    /** Whether this editor was opened from the given terminal. */
    public boolean showsTerminal(BlockPos terminal) {
        // An empty terminal from actions yields false.
        return actions.terminal().filter(terminal::equals).isPresent();
    }

    /**
     * Inserts the snippet at the caret, reports a refused import as a status, then scrolls and
     * returns focus to the home region.
     */
    public void insertSnippet(String snippet) {
        refusal(model().insertSnippet(snippet));
        scrollToCaret();
        focusRegion(home());
    }

    /** Library snippets offered in the palette below the API functions. */
    public void setLibrary(List<PaletteRow> rows) {
        // List.copyOf, so later changes to the caller's list do not reach the palettes.
        this.library = List.copyOf(rows);
    }

    /**
     * File text reported by the server: completions and tabs take it, and a status key from the
     * tabs is shown naming the path. A path awaited after create or rename is activated before
     * tabChanged refreshes.
     */
    public void fileChanged(String path, String text) {
        completions.fileChanged(path, text);
        tabs.fileChanged(path, text).ifPresent(key -> status(key, STATUS_TICKS, path));
        if (path.equals(awaitedPath)) {
            awaitedPath = "";
            tabs.activate(path);
        }
        tabChanged();
    }

    /**
     * Removal reported by the server; completions drop the file, a status key from the tabs is
     * shown, and the tab row and diagnostics are refreshed.
     */
    public void fileRemoved(String path) {
        completions.fileRemoved(path);
        tabs.fileRemoved(path).ifPresent(key -> status(key, STATUS_TICKS, path));
        tabChanged();
    }

    /**
     * Shared tail of tab changes: clamps the scroll to the active model's rows, syncs the tab
     * buttons and restarts live diagnostics.
     */
    private void tabChanged() {
        firstLine = clampFirstLine(firstLine);
        refreshTabs();
        edited(model().text());
    }

    /** Snapshots the project and starts a live diagnostics pass for the edited text. */
    private void edited(String text) {
        // The snapshot is read by the worker's compile function, so it is taken before live.edited
        // starts a pass.
        project = tabs.snapshot();
        // Every file in the snapshot is pushed to completions, so cross-file completions see
        // unsaved edits in other tabs.
        project.forEach(completions::fileChanged);
        compiledPath = path();
        // Recording the text stops draw from calling edited again for the same text.
        highlightedText = text;
        live.edited(text);
        // An edit invalidates any hover built for the old text, and the rest starts over.
        hoverTicks = 0;
        hoverText = null;
    }

    /** Rebuilds the tab buttons only when the set of paths changed; labels and visibility are updated every call. */
    private void refreshTabs() {
        List<String> paths = tabs.paths();
        // Rebuilding only on a different path list keeps button identity, and so widget focus,
        // stable across ticks.
        if (!paths.equals(tabPaths)) {
            tabButtons.forEach(this::remove);
            tabButtons.clear();
            int x = MARGIN;
            for (String path : paths) {
                ITextComponent label = tabLabel(path);
                // Each tab is its label width plus MARGIN wide, and the next starts 2 pixels after
                // it; the new-file button lands where the last tab ends.
                int width = field_230712_o_.func_238414_a_(label) + MARGIN;
                PushButton tab = add(PushButton.builder(label, () -> selectTab(path))
                        .bounds(x, TOP, width, TAB_HEIGHT).build(), ORDER_TABS);
                tabButtons.add(tab);
                x += width + 2;
            }
            if (newTabButton != null) {
                newTabButton.setPosition(x, TOP);
            }
            tabPaths = paths;
        }
        // The tabs hide while a prompt is open.
        boolean shown = prompt == Prompt.NONE;
        // Indexing tabButtons by the paths index holds because both lists were built from the same
        // paths.
        for (int i = 0; i < paths.size(); i++) {
            PushButton tab = tabButtons.get(i);
            tab.setMessage(tabLabel(paths.get(i)));
            // The active tab's button is inactive, so clicking it does nothing.
            tab.setActive(!paths.get(i).equals(path()));
            tab.setVisible(shown);
        }
        if (newTabButton != null) {
            newTabButton.setVisible(shown);
        }
    }

    /** The path, marked with {@code *} when unsaved and {@code !} when changed externally. */
    private ITextComponent tabLabel(String path) {
        // A path without a model counts as clean.
        boolean dirty = tabs.model(path).map(EditorModel::isDirty).orElse(false);
        return Texts.literal(path + (dirty ? "*" : "") + (tabs.isExternal(path) ? "!" : ""));
    }

    private void selectTab(String path) {
        // Scroll and focus are reset only when the tabs report that activation happened.
        if (tabs.activate(path)) {
            firstLine = 0;
            tabChanged();
            focusRegion(home());
        }
    }

    /** Saves every unsaved tab, backing up files that were changed on disk first. */
    private void saveAll() {
        // Iterates only unsaved tabs; a clean tab with an external change keeps its pending flag.
        for (String path : tabs.dirtyPaths()) {
            // A file also changed on disk is backed up before this save overwrites it.
            if (tabs.takePendingExternal(path)) {
                actions.backupOnDisk(path);
            }
            tabs.model(path).ifPresent(model -> actions.save(path, model.text()));
            // Marked saved right after the request, without waiting for the server.
            tabs.markSaved(path);
        }
    }

    public EditorSettings settings() {
        return settings;
    }

    /** Applies server diagnostics, warning when they differ from the client's for the same text. */
    public void setDiagnostics(List<Marker> markers) {
        // Read and cleared in one step, so only the first delivery after a locale change skips the
        // comparison.
        boolean skip = skipDriftWarning;
        skipDriftWarning = false;
        // Warns only when the client's last delivered pass was for exactly the current text and
        // its markers differ; the server markers are applied either way.
        live.lastDelivered().filter(last -> !skip && last.text().equals(model().text()))
                .filter(last -> !last.markers().equals(markers))
                .ifPresent(last -> TelretraMod.LOGGER.warn(
                        "Server and client diagnostics differ for the same text: client {}, server {}",
                        last.markers(), markers));
        model().setDiagnostics(markers);
    }

    /**
     * Adopts the new locale: drops the cached codex label and every blocks view, which hold text
     * in the old language, and recompiles.
     */
    private void localeChanged(TelretraLocale changed) {
        locale = changed;
        codexLabel = null;
        // The blocks views carry text in the old locale and are rebuilt.
        blocks = null;
        parkedBlocks.clear();
        // The next server diagnostics may still be in the old language, so that one comparison is
        // skipped.
        skipDriftWarning = true;
        edited(model().text());
    }

    private String codexLabel() {
        if (codexLabel == null) {
            // Resolved lazily, once per locale.
            codexLabel = ComponentMessages.of(locale).text(CODEX_LABEL_KEY, Map.of());
        }
        return codexLabel;
    }

    /**
     * Builds every widget for the current size: setting cyclers packed against the right edge, the
     * new-file button and tabs, the prompt field and the toolbar from toolbar(). State that
     * outlives the widgets, an open prompt and the focused region, is reapplied at the end.
     */
    @Override
    protected void func_231160_c_() {
        // Reapplying unchanged settings saves nothing but re-resolves the view, theme and text
        // style.
        applySettings(settings);
        // The dyslexic toggle takes what the other setting buttons leave.
        int cyclers = blocksEnabled ? 3 : 2;
        // The toggle gets what remains, capped at 162; with blocks and field_230708_k_ = 400 it is
        // min(162, 400 − 16 − 234) = 150.
        int dyslexicWidth = Math.max(0, Math.min(DYSLEXIC_WIDTH,
                field_230708_k_ - MARGIN * 2 - cyclers * (SETTING_WIDTH + 4)));
        // Packs the cyclers and toggle against the right edge, but not left of MARGIN; with blocks
        // and 800 it starts at 800 − 8 − 234 − 162 = 396.
        int settingX = Math.max(MARGIN, field_230708_k_ - MARGIN - cyclers * (SETTING_WIDTH + 4) - dyslexicWidth);
        if (blocksEnabled) {
            viewButton = add(ChoiceButton.builder(EditorScreen::viewText, view)
                    .values(List.of(EditorSettings.ViewChoice.values()))
                    .tooltip(choice -> Texts.translatable(VIEW_TOOLTIP_KEY))
                    .valueOnly()
                    .build(settingX, 2, SETTING_WIDTH, SETTING_HEIGHT,
                        Texts.translatable(VIEW_KEY), (button, choice) -> viewChanged(choice)), ORDER_SETTINGS);
            settingX += SETTING_WIDTH + 4;
        }
        add(ChoiceButton.builder(choice -> Texts.translatable(choice == EditorSettings.ThemeChoice.LIGHT
                        ? THEME_LIGHT_KEY : THEME_DARK_KEY), settings.theme())
                .values(List.of(EditorSettings.ThemeChoice.values()))
                .tooltip(choice -> Texts.translatable(THEME_TOOLTIP_KEY))
                .valueOnly()
                .build(settingX, 2, SETTING_WIDTH, SETTING_HEIGHT, Texts.translatable(THEME_KEY),
                (button, choice) -> applySettings(settings.withTheme(choice))), ORDER_SETTINGS);
        settingX += SETTING_WIDTH + 4;
        fontButton = add(ChoiceButton.builder(scale -> Texts.translatable(FONT_SCALE_VALUE_KEY,
                Integer.toString(Math.round(scale * 100))), settings.fontScale())
                .values(EditorSettings.FONT_SCALES)
                .tooltip(scale -> Texts.translatable(FONT_SCALE_TOOLTIP_KEY))
                .valueOnly()
                .build(settingX, 2, SETTING_WIDTH, SETTING_HEIGHT, Texts.translatable(FONT_SCALE_KEY),
                (button, scale) -> applySettings(settings.withFontScale(scale))), ORDER_SETTINGS);
        settingX += SETTING_WIDTH + 4;
        add(ChoiceButton.onOff(settings.dyslexicFont())
                .tooltip(on -> Texts.translatable(DYSLEXIC_TOOLTIP_KEY))
                .build(settingX, 2, dyslexicWidth, SETTING_HEIGHT, Texts.translatable(DYSLEXIC_KEY),
                (button, on) -> applySettings(settings.withDyslexicFont(on))), ORDER_SETTINGS);
        // Created before the tabs so refreshTabs can place it after them.
        newTabButton = add(PushButton.builder(Texts.translatable(TAB_NEW_KEY), () -> openPrompt(Prompt.CREATE))
                .bounds(MARGIN, TOP, TAB_NEW_WIDTH, TAB_HEIGHT)
                .tooltip(Texts.translatable("ui.telretra.editor.key.new_file")).build(), ORDER_PROMPT);
        // Clearing tabPaths forces refreshTabs to rebuild the tab buttons rather than reuse the
        // old list.
        tabPaths = List.of();
        refreshTabs();
        // Hidden until a text prompt opens; each change goes to promptEdited and input is capped
        // at 256 characters.
        promptBox = add(new TextField(field_230712_o_, MARGIN, TOP, field_230708_k_ - MARGIN * 2, INPUT_HEIGHT,
                Texts.empty(), 256, this::promptEdited), ORDER_PROMPT);
        // Slots come in toolbar()'s fixed order, so each bar.next() must line up with the button
        // being created here.
        Iterator<int[]> bar = toolbar(field_230708_k_, link.inMission()).iterator();
        firstButton = button(SAVE_KEY, this::save, bar.next());
        button(COMPILE_KEY, this::compile, bar.next());
        runButton = button(RUN_KEY, this::run, bar.next());
        int[] functions = bar.next();
        functionsButton = add(PushButton.builder(Texts.translatable(FUNCTIONS_KEY), this::togglePalette)
                .bounds(functions[0], rowY(functions[1]), functions[2], BUTTON_HEIGHT)
                .tooltip(Texts.translatable("ui.telretra.editor.key.palette")).build(), ORDER_TOOLBAR);
        pauseButton = button(PAUSE_KEY, actions::pause, bar.next());
        stepButton = button(STEP_KEY, actions::step, bar.next());
        stopButton = button(STOP_KEY, actions::stop, bar.next());
        // Reset takes a slot only in missions, matching toolbar(width, true).
        if (link.inMission()) {
            button(RESET_KEY, actions::reset, bar.next());
        }
        button(CLOSE_KEY, this::func_231175_as__, bar.next());
        // Active states are set now rather than waiting for the next tick.
        refreshToolbar();
        // A prompt open when the widgets were rebuilt is reopened to show and place its field
        // again.
        if (prompt != Prompt.NONE) {
            openPrompt(prompt);
        }
        // Restores focus to the remembered region without announcing it.
        setRegion(region);
        actions.editorOpen(true);
    }

    /** Applies the settings, saving them only when they changed. */
    private void applySettings(EditorSettings changed) {
        // Compared before the assignment; equal settings cause no write to the settings file.
        boolean save = !changed.equals(settings);
        settings = changed;
        // A session view (set by showInC) wins over the saved choice until viewChanged clears it.
        view = sessionView != null ? sessionView : changed.effectiveView(startingLevel, blocksEnabled);
        theme = Theme.resolve(settings.theme(), ClientHooks.highContrast(field_230706_i_));
        // The style carries the dyslexic font into every measurement and draw that goes through
        // styled().
        textStyle = settings.dyslexicFont() ? ClientHooks.inFont(DYSLEXIC_FONT) : Style.field_240709_b_;
        // The cached block layout depends on the font.
        BlocksView shown = blocks;
        if (shown != null) {
            // Block sizes are measured with the text style, so the cached layout is invalidated on
            // any settings change.
            shown.layout().invalidate();
        }
        if (save) {
            settings.save(settingsFile);
        }
    }

    /**
     * A toolbar button at slot {x, row, width}, placed on the row's y from rowY.
     */
    private PushButton button(String key, Runnable press, int[] slot) {
        return add(PushButton.builder(Texts.translatable(key), press)
                .bounds(slot[0], rowY(slot[1]), slot[2], BUTTON_HEIGHT).build(), ORDER_TOOLBAR);
    }

    /** Toolbar rows stack upward from the bottom of the screen. */
    private int rowY(int row) {
        // Row 0 sits BUTTON_HEIGHT + MARGIN above the bottom and each higher row 24 pixels above;
        // with field_230709_l_ = 240, row 0 is at 212 and row 1 at 188.
        return field_230709_l_ - BUTTON_HEIGHT - MARGIN - row * (BUTTON_HEIGHT + 4);
    }

    /**
     * The toolbar slots as {@code {x, row, width}}, in the order save, compile, run, functions, pause,
     * step, stop, reset (missions only) and close. Everything sits on one row when it fits.
     */
    static List<int[]> toolbar(int width, boolean mission) {
        // Spacing between the standard buttons: 72 wide plus a 4 pixel gap.
        int step = BUTTON_WIDTH + 4;
        int close = width - MARGIN - BUTTON_WIDTH;
        int reset = mission ? RESET_WIDTH + 4 : 0;
        // One row needs 8 + 6·76 + 94 = 558 pixels, plus 114 for reset, to end before close at
        // width − 80; so width 638 fits without a mission and 752 with one.
        boolean oneRow = MARGIN + 6 * step + FUNCTIONS_WIDTH + 4 + reset <= close;
        // When one row is too narrow, save, compile, run, functions and close move up to row 1
        // while pause, step, stop and reset keep row 0.
        int upper = oneRow ? 0 : 1;
        List<int[]> bar = new ArrayList<>();
        // save, compile, run
        for (int i = 0; i < 3; i++) {
            bar.add(new int[] {MARGIN + i * step, upper, BUTTON_WIDTH});
        }
        int[] functions = {MARGIN + 3 * step, upper, FUNCTIONS_WIDTH};
        bar.add(functions);
        // On one row the second group follows functions; otherwise it starts again at MARGIN on
        // row 0.
        int x = oneRow ? functions[0] + FUNCTIONS_WIDTH + 4 : MARGIN;
        // pause, step, stop
        for (int i = 0; i < 3; i++) {
            bar.add(new int[] {x, 0, BUTTON_WIDTH});
            x += step;
        }
        if (mission) {
            bar.add(new int[] {x, 0, RESET_WIDTH});
            x += RESET_WIDTH + 4;
        }
        // Functions moves to the lower row, or to a row of its own, when it would overlap close.
        if (functions[0] + FUNCTIONS_WIDTH + 4 > close) {
            boolean fits = x + FUNCTIONS_WIDTH <= width - MARGIN;
            functions[0] = fits ? x : MARGIN;
            functions[1] = fits ? 0 : 2;
        }
        // Close keeps the right edge on the upper row.
        bar.add(new int[] {close, upper, BUTTON_WIDTH});
        return bar;
    }

    /**
     * Space under the panel: the toolbar block plus the console when shown.
     */
    private int bottomBar() {
        return toolbarBar() + consoleHeight();
    }

    /**
     * The toolbar block grows by one button row per row above row 0; a layout that uses row 2
     * gives 60 + 48 = 108.
     */
    private int toolbarBar() {
        int rows = toolbar(field_230708_k_, link.inMission()).stream()
                .mapToInt(row -> row[1]).max().orElse(0);
        return BOTTOM_BAR + rows * (BUTTON_HEIGHT + 4);
    }

    /**
     * Title row plus the output rows, with 4 pixels of padding; zero while hidden.
     */
    private int consoleHeight() {
        return consoleShown ? (consoleRows() + 1) * field_230712_o_.field_78288_b + 4 : 0;
    }

    /**
     * Blocks on a window shorter than 300 get 2 output rows instead of 6.
     */
    private int consoleRows() {
        return blocksShown() && field_230709_l_ < SHORT_WINDOW ? CONSOLE_ROWS_BLOCKS : CONSOLE_ROWS;
    }

    /**
     * Per-tick work in this order: locale change, live debounce, toolbar and tab refresh, status
     * expiry, hover build, stderr and input-prompt narration, then one queued announcement.
     */
    public void func_231023_e_() {
        localeListener.changed(Mc.language(field_230706_i_)).ifPresent(this::localeChanged);
        live.tick();
        refreshToolbar();
        refreshTabs();
        // Only a positive counter counts down, so a status shown with zero ticks stays.
        if (statusTicks > 0 && --statusTicks == 0) {
            statusText = null;
        }
        // Built once per rest, on the tick the counter reaches HOVER_TICKS; a pointer move or an
        // edit resets the counter.
        if (hoverTicks < HOVER_TICKS && ++hoverTicks == HOVER_TICKS) {
            hoverText = hoverText();
        }
        ConsolePanel console = ConsolePanel.shared();
        // New stderr lines are taken from the shared console and handed to narration in one batch.
        EditorNarration.stderr(announcer, Texts::translatable,
                console.takeStderr().stream().map(ConsolePanel.Line::text).toList());
        // The console decides from the link's flag whether to announce the input prompt now.
        if (console.awaiting(link.awaitingInput().getAsBoolean())) {
            announcer.say(Announcer.Priority.INFO, Texts.translatable(CONSOLE_PROMPT_KEY));
        }
        // At most one announcement is narrated per tick.
        announcer.take().ifPresent(this::narrate);
    }

    /**
     * Ticks of zero or less keep the text until it is replaced.
     */
    public void showStatus(ITextComponent text, int ticks) {
        statusText = text;
        statusTicks = ticks;
    }

    @Nullable ITextComponent shownStatus() {
        return statusText;
    }

    /** Shows a status message and announces it. */
    private void status(String key, int ticks, Object... args) {
        ITextComponent text = Texts.translatable(key, args);
        showStatus(text, ticks);
        announcer.say(Announcer.Priority.INFO, text);
    }

    private ComponentMessages messages() {
        return ComponentMessages.of(locale);
    }

    /** Prefills find from a selection, and keeps the previous query when there is none. */
    private void openPrompt(Prompt mode) {
        // Returns early when the field was not built yet.
        TextField box = promptBox;
        if (box == null) {
            return;
        }
        // Deleting needs no text field, only a confirmation.
        if (mode == Prompt.DELETE) {
            // The tabs may refuse the delete; the reason is shown and no prompt opens.
            if (refused(FileOp.DELETE, path(), "")) {
                return;
            }
            prompt = mode;
            boolean dirty = model().isDirty();
            // Zero ticks keep the confirmation shown until closePrompt clears it.
            status(dirty ? FILE_CONFIRM_DELETE_DIRTY_KEY : FILE_CONFIRM_DELETE_KEY, 0, path());
            refreshTabs();
            focus((TextField) null);
            return;
        }
        prompt = mode;
        if (mode == Prompt.FIND) {
            // FIND prefills from the selection, or keeps the previous query when nothing is
            // selected.
            findQuery = model().selection().map(selection -> model().copy()).orElse(findQuery);
        } else if (mode == Prompt.REPLACE && findQuery.isEmpty()) {
            // REPLACE takes the selection only when no query exists yet; an existing query is
            // kept.
            findQuery = model().selection().map(selection -> model().copy()).orElse("");
        }
        // The field starts after the prompt label.
        int labelWidth = field_230712_o_.func_238414_a_(promptLabel()) + MARGIN / 2;
        box.setHorizontal(MARGIN + labelWidth, field_230708_k_ - MARGIN * 2 - labelWidth);
        box.setNarration(promptLabel());
        // REPLACE starts empty because the field holds the replacement; the query is shown in the
        // label.
        box.setValue(mode == Prompt.FIND ? findQuery : "");
        box.setVisible(true);
        refreshTabs();
        focus(box);
    }

    private void closePrompt() {
        // Only the delete confirmation lives in the status line, so only it is cleared here.
        if (prompt == Prompt.DELETE) {
            statusText = null;
        }
        prompt = Prompt.NONE;
        if (promptBox != null) {
            promptBox.setVisible(false);
        }
        refreshTabs();
        focus((TextField) null);
        // Focus returns to the text or the blocks pane, whichever home() picks.
        setRegion(home());
    }

    private ITextComponent promptLabel() {
        return switch (prompt) {
            case FIND -> Texts.translatable(FIND_PROMPT_KEY);
            case REPLACE -> Texts.translatable(REPLACE_PROMPT_KEY, findQuery);
            case CREATE -> Texts.translatable(FILE_NEW_KEY);
            case RENAME -> Texts.translatable(FILE_RENAME_KEY, path());
            case NONE, DELETE -> Texts.empty();
        };
    }

    /** Reports why the tabs refuse a file operation; returns whether they did. */
    private boolean refused(FileOp op, String path, String to) {
        // An empty refusal key means the operation may go ahead.
        Optional<String> key = tabs.refuse(op, path, to);
        String named = to.isEmpty() ? path : to;
        // Keys ending in too_many get a fixed number instead of a name; other keys get the new
        // name, or the path when no new name is given.
        key.ifPresent(k -> status(k, STATUS_TICKS, k.endsWith("too_many") ? Integer.toString(8) : named));
        return key.isPresent();
    }

    /**
     * Carries out the prompt's file operation; a refusal keeps the prompt open, any other outcome
     * closes it.
     */
    private void confirmFile(String name) {
        switch (prompt) {
            case CREATE -> {
                if (refused(FileOp.CREATE, name, "")) {
                    return;
                }
                // The new file is activated once the server reports it through fileChanged.
                awaitedPath = name;
                actions.fileOperation(FileOp.CREATE, name, "");
            }
            case RENAME -> {
                if (refused(FileOp.RENAME, path(), name)) {
                    return;
                }
                // Unsaved edits are saved under the old name before the rename is requested.
                saveAll();
                awaitedPath = name;
                actions.fileOperation(FileOp.RENAME, path(), name);
            }
            case DELETE -> {
                // The tabs are told first, then the server is asked to delete.
                tabs.confirmDelete(path());
                actions.fileOperation(FileOp.DELETE, path(), "");
            }
            case NONE, FIND, REPLACE -> { }
        }
        closePrompt();
    }

    /**
     * Live match count for FIND only; replace and file prompts wait for Enter.
     */
    private void promptEdited(String text) {
        if (prompt == Prompt.FIND) {
            findQuery = text;
            showStatus(Texts.translatable(FIND_COUNT_KEY, model().find(text).size()), STATUS_TICKS);
        }
    }

    /** With {@code control} held, replace replaces all. */
    private void confirmPrompt(boolean control) {
        TextField box = promptBox;
        if (box == null) {
            return;
        }
        switch (prompt) {
            case FIND -> {
                findQuery = box.getValue();
                // The query is searched again before stepping, so the match list fits the current
                // text.
                model().find(findQuery);
                model().findNext();
                status(FIND_COUNT_KEY, STATUS_TICKS, model().matchCount());
            }
            case REPLACE -> {
                // The control flag decides inside the model whether one or all matches are
                // replaced.
                int replaced = model().replace(findQuery, box.getValue(), control);
                status(FIND_REPLACED_KEY, STATUS_TICKS, replaced);
            }
            // Surrounding whitespace is stripped from typed file names.
            case CREATE, RENAME -> confirmFile(box.getValue().strip());
            case DELETE -> confirmFile("");
            case NONE -> {
            }
        }
        // Keeps the caret visible after a find or replace has moved it.
        scrollToCaret();
    }

    /**
     * Escape closes and Enter confirms; other keys return false.
     */
    private boolean promptKeyPressed(KeyInput event) {
        switch (event.key()) {
            case GLFW.GLFW_KEY_ESCAPE -> closePrompt();
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> confirmPrompt(event.hasControlDown());
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Announces machine state changes and updates which toolbar buttons are active. */
    private void refreshToolbar() {
        // State read once per refresh and used both for announcing and for the button states.
        VisualState visual = link.state().get();
        // Changes between the busy states are not announced.
        if (lastVisual != null && visual != lastVisual
                && (!BUSY.contains(visual) || !BUSY.contains(lastVisual))) {
            announcer.say(switch (visual) {
                case FAULTED, OVERHEATED, EMERGENCY_STOP -> Announcer.Priority.FAULT;
                case PAUSED -> Announcer.Priority.PAUSE;
                default -> Announcer.Priority.INFO;
            }, Texts.translatable(STATE_KEY_PREFIX + visual.name().toLowerCase(Locale.ROOT)));
        }
        // Recorded even when not announced, so the next change is compared with this state.
        lastVisual = visual;
        ToolbarState state = toolbarState(visual);
        setActive(runButton, state.run());
        setActive(pauseButton, state.pause());
        setActive(stepButton, state.step());
        setActive(stopButton, state.stop());
    }

    private ToolbarState toolbarState(VisualState visual) {
        // Only error markers of the active tab count; warnings do not block running.
        boolean errors = model().diagnostics().stream().anyMatch(Marker::error);
        return ToolbarState.of(visual, link.present(), errors, link.inMission());
    }

    private static void setActive(@Nullable PushButton button, boolean active) {
        if (button != null) {
            button.setActive(active);
        }
    }

    /**
     * Stops the worker, interrupting a running pass, tells actions the editor closed, then runs
     * the superclass behaviour.
     */
    @Override
    public void func_231164_f_() {
        worker.shutdownNow();
        actions.editorOpen(false);
        super.func_231164_f_();
    }

    private void save() {
        saveAll();
    }

    /**
     * Saves every tab, then compiles the active file with its current text.
     */
    private void compile() {
        saveAll();
        actions.compile(path(), model().text());
    }

    /** Focuses the first error, resumes, or sends the program, depending on the toolbar state. */
    private void run() {
        switch (toolbarState(link.state().get()).onRun()) {
            case FOCUS_FIRST_ERROR -> {
                if (model().focusFirstError()) {
                    scrollToCaret();
                    focusRegion(home());
                }
            }
            // Resuming hides the black box and marks it stale, so the next capture is treated as
            // new.
            case RESUME -> {
                saveAll();
                hideBox();
                boxStale = true;
                actions.resume();
            }
            case SEND -> {
                saveAll();
                hideBox();
                boxStale = true;
                // A new run drops any held report and clears the console before sending.
                heldReport = null;
                ConsolePanel.shared().clear();
                actions.run(path(), model().text());
                // Counting happens after the send, so it counts a run of the current view.
                countBlockRun();
            }
            default -> {
            }
        }
    }

    /** Counts a run in the current view, and shows the archive notice when it is due. */
    private void countBlockRun() {
        // Counts the run against the current view; when the counted settings say the archive
        // notice is due, it is marked shown and displayed once.
        EditorSettings counted = settings.withRunFrom(view);
        if (counted.archiveDue()) {
            counted = counted.withArchiveShown();
            status("ui.telretra.editor.blocks.archive", ARCHIVE_TICKS);
        }
        applySettings(counted);
    }

    public boolean func_231177_au__() {
        return false;
    }

    /**
     * Saves every tab, runs the superclass behaviour, then opens any report held back by the black
     * box.
     */
    @Override
    public void func_231175_as__() {
        saveAll();
        super.func_231175_as__();
        openHeldReport();
    }

    /** Shows a black box capture; a capture at the same place as the shown one keeps the selected frame. */
    public void showBlackBox(BlackBoxData data) {
        // After a run starts, the old box is ignored, so a capture at the same place still counts
        // as new.
        BlackBoxModel previous = boxStale ? null : box;
        boxStale = false;
        BlackBoxModel shown = BlackBoxModel.of(data);
        if (previous != null && previous.samePlace(shown)) {
            // Same place: the previously selected stack frame stays selected and focus is not
            // moved.
            BlackBoxModel refreshed = shown.select(previous.stack().selected());
            box = refreshed;
            // The variable row is clamped to the new frame's rows; 5 rows and variable 7 give 4,
            // and no rows give 0.
            variable = Numbers.clamp(variable, 0, Math.max(0, refreshed.stack().variables().rows().size() - 1));
            return;
        }
        box = shown;
        variable = 0;
        // Snapshots update the box without revealing it.
        if (data.cause() == BlackBoxData.Cause.SNAPSHOT) {
            return;
        }
        reveal(shown);
        // Focus moves to the box only when it was hidden; a shown box keeps the current focus.
        if (!boxShown) {
            boxShown = true;
            focusRegion(Region.BOX);
        }
        // Announced at the priority the capture chooses.
        announcer.say(shown.priority(), BlackBoxPanel.text(shown.announcement()));
    }

    public boolean blackBoxOpen() {
        return box != null && boxShown;
    }

    /** Opens a report now, or holds it until the black box is closed. */
    public void holdReport(Runnable open) {
        // Held reports open from openHeldReport: on Escape or R in the box, or when the screen
        // closes.
        if (blackBoxOpen()) {
            heldReport = open;
        } else {
            open.run();
        }
    }

    /**
     * Cleared before running, so a report opens at most once; the tabs are saved first.
     */
    private void openHeldReport() {
        Runnable open = heldReport;
        heldReport = null;
        if (open != null) {
            saveAll();
            open.run();
        }
    }

    /** Switches to the file of the stop and scrolls its line into the middle. */
    private void reveal(BlackBoxModel shown) {
        // Switches tabs only when the stop lies in another file and the tabs can activate it.
        if (!shown.file().equals(path()) && tabs.activate(shown.file())) {
            tabChanged();
        }
        if (shown.file().equals(path()) && shown.line() > 0) {
            firstLine = clampFirstLine(rowOf(shown.line() - 1) - visibleLines() / 2);
        }
    }

    /**
     * Does nothing until a capture exists; otherwise shows or hides the panel.
     */
    private void toggleBox() {
        if (box == null) {
            return;
        }
        if (boxShown) {
            closeBox();
        } else {
            boxShown = true;
            focusRegion(Region.BOX);
        }
    }

    /**
     * Announced close, used by the toggle key and Escape; hideBox alone stays silent, as when a
     * run starts.
     */
    private void closeBox() {
        announcer.say(Announcer.Priority.FOCUS, Texts.translatable("ui.telretra.blackbox.narration.hidden"));
        hideBox();
    }

    private void hideBox() {
        boxShown = false;
        // Focus inside the hidden panel returns home; focus elsewhere stays.
        if (region == Region.BOX || region == Region.VARIABLES) {
            focusRegion(home());
        }
    }

    /** Sends a debugger operation for the caret's line and announces it. */
    private void debugChord(String sheetKey) {
        // Sheet keys map to debugger operations; any other key means step into.
        DebugOp op = switch (sheetKey) {
            case "breakpoint" -> DebugOp.BREAKPOINT_TOGGLE;
            case "step_over" -> DebugOp.STEP_OVER;
            case "step_out" -> DebugOp.STEP_OUT;
            case "slow" -> DebugOp.SLOW_TOGGLE;
            default -> DebugOp.STEP_INTO;
        };
        // The caret's zero-based line is sent one-based.
        actions.debug(op, path(), model().caret().line() + 1);
        ITextComponent said = Texts.translatable(KeyDecoder.KEY_PREFIX + sheetKey);
        showStatus(said, STATUS_TICKS);
        announcer.say(Announcer.Priority.STEP, said);
    }

    /**
     * Keys of the black box region; false lets dispatchKey fall back to ignoreKey.
     */
    private boolean boxKeyPressed(int key) {
        BlackBoxModel shown = box;
        if (shown == null) {
            return false;
        }
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> {
                closeBox();
                openHeldReport();
            }
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT -> {
                boolean back = key == GLFW.GLFW_KEY_LEFT;
                // Rewind and forward are requested only when the capture allows them; at the edge
                // the limit is announced instead.
                if (back ? shown.canRewind() : shown.canForward()) {
                    actions.debug(back ? DebugOp.REWIND : DebugOp.FORWARD, path(), 1);
                } else {
                    announcer.say(Announcer.Priority.STEP, Texts.translatable("ui.telretra.blackbox.narration.edge"));
                }
            }
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> {
                // Selects another frame of the call stack.
                int step = key == GLFW.GLFW_KEY_DOWN ? 1 : -1;
                // The frame index is kept at zero or above here; select handles the upper end.
                BlackBoxModel next = shown.select(Math.max(0, shown.stack().selected() + step));
                box = next;
                // A different frame has its own variables, so the variable row starts again at 0.
                variable = 0;
                reveal(next);
                // Announces the frame the new box marks selected, with its function, file and
                // line.
                next.stack().rows().stream().filter(CallStackModel.Row::selected).findFirst()
                        .ifPresent(frame -> announcer.say(Announcer.Priority.FOCUS,
                                Texts.translatable("ui.telretra.debug.stack.frame", frame.function(), frame.file(), frame.line())));
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // A capture without a code leaves Enter unhandled.
                if (shown.box().code().isEmpty()) {
                    return false;
                }
                actions.openCodex(shown.box().code());
            }
            case GLFW.GLFW_KEY_R -> {
                // R opens the held report, and is unhandled when none is held.
                if (heldReport == null) {
                    return false;
                }
                openHeldReport();
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Up and down move through the variables; other keys behave as in the black box. */
    private boolean variablesKeyPressed(int key) {
        BlackBoxModel shown = box;
        if (shown == null) {
            return false;
        }
        switch (key) {
            // Left and right are not passed to the box handler, so rewinding and forwarding work
            // only from the BOX region.
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT -> {
                return false;
            }
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> {
                int last = shown.stack().variables().rows().size() - 1;
                // Down adds one and up subtracts one, clamped to the rows; with no rows it stays
                // 0.
                variable = Numbers.clamp(variable + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1), 0, Math.max(0, last));
                sayVariable();
                return true;
            }
            default -> {
            }
        }
        return boxKeyPressed(key);
    }

    /**
     * Announces the selected variable row; an empty list says nothing.
     */
    private void sayVariable() {
        BlackBoxModel shown = box;
        if (shown == null) {
            return;
        }
        List<VariablesModel.Row> rows = shown.stack().variables().rows();
        if (!rows.isEmpty()) {
            announcer.say(Announcer.Priority.FOCUS, rows.get(Numbers.clamp(variable, 0, rows.size() - 1))
                    .narration(Texts::translatable));
        }
    }

    public boolean func_231178_ax__() {
        return false;
    }

    /**
     * Focus follows the region through setRegion, so the default initial focus is replaced by
     * nothing.
     */
    @Override
    protected void setInitialFocus() {
        // Deliberately empty: focus follows the region.
    }

    /** Moves keyboard focus to the region without announcing it. */
    private void setRegion(Region next) {
        // The input line and toolbar take real widget focus; every other region clears it and
        // handles keys in dispatchKey.
        region = next;
        input.setFocused(next == Region.INPUT);
        if (next == Region.TOOLBAR && firstButton != null) {
            setInitialFocus(firstButton);
        } else {
            focus((TextField) null);
        }
    }

    /** Moves focus to the region and announces it. */
    private void focusRegion(Region next) {
        // Besides the region's name, the panel announces its selected diagnostic, the variables
        // their selected row and the palette its selected row.
        setRegion(next);
        announcer.say(Announcer.Priority.FOCUS, Texts.translatable(FOCUS_KEY_PREFIX + next.name().toLowerCase(Locale.ROOT)));
        if (next == Region.PANEL) {
            selectedMarker().ifPresent(marker -> EditorNarration.panelLine(announcer, Texts::translatable, marker));
        }
        if (next == Region.VARIABLES) {
            sayVariable();
        }
        if (next == Region.PALETTE) {
            // blocksView() creates the blocks view when none exists yet.
            sayRow(blocksView());
        }
    }

    /** Moves focus to the next region that is currently shown. */
    private void cycleRegion(int direction) {
        // Always ends, because INPUT and TOOLBAR are never skipped.
        List<Region> regions = List.of(Region.values());
        int index = regions.indexOf(region);
        do {
            // floorMod wraps both ways: from CODE at index 0, direction −1 gives 8, TOOLBAR.
            index = Math.floorMod(index + direction, regions.size());
        } while (regions.get(index) == Region.CODE && !codeShown()
                || (regions.get(index) == Region.BLOCKS || regions.get(index) == Region.PALETTE) && !blocksShown()
                || regions.get(index) == Region.PANEL && panelRows() == 0
                || regions.get(index) == Region.CONSOLE && !consoleShown
                || (regions.get(index) == Region.BOX || regions.get(index) == Region.VARIABLES) && !blackBoxOpen());
        focusRegion(regions.get(index));
    }

    /** Maps the key to the keyboard layout before dispatch. */
    @Override
    protected KeyInput readKey(KeyInput pressed) {
        // Only the key code is remapped to the keyboard layout; scancode and modifiers pass
        // through unchanged.
        return new KeyInput(KeyDecoder.layoutKey(pressed.key(), TelretraKeys.layoutName(pressed)), pressed.scancode(),
                pressed.modifiers(), pressed.shortcutMask());
    }

    @Override
    protected boolean keyPressed(KeyInput event) {
        // Extra caret counts are announced only when the key left the same model active; a tab
        // switch would compare unrelated counts.
        EditorModel before = model();
        int carets = before.extraCarets().size();
        boolean handled = dispatchKey(event);
        if (model() == before) {
            EditorNarration.carets(announcer, Texts::translatable,
                    carets, before.extraCarets().size());
        }
        return handled;
    }

    /**
     * Order matters: AltGr, the open prompt and the open palette take keys first, then global
     * chords, and only then the focused region's handler.
     */
    private boolean dispatchKey(KeyInput event) {
        boolean control = event.hasControlDown();
        int key = event.key();
        // AltGr combinations are ignored so layout characters typed with it are not read as
        // shortcuts.
        if (KeyDecoder.isAltGr(event.modifiers())) {
            return ignoreKey();
        }
        if (prompt != Prompt.NONE) {
            return promptKeyPressed(event);
        }
        // The open palette consumes every key, so global chords wait until it closes.
        if (palette != null) {
            return paletteKeyPressed(key);
        }
        if (sheetOpen && key == GLFW.GLFW_KEY_ESCAPE) {
            sheetOpen = false;
            return true;
        }
        BlocksView pressing = blocks;
        // Escape during a block press or drag cancels it before Escape can close anything else.
        if (key == GLFW.GLFW_KEY_ESCAPE && pressing != null && pressing.pressing()) {
            pressing.cancel();
            return true;
        }
        // Help pages through the sheet and closes it after the last page.
        if (KeyDecoder.isHelp(key)) {
            // Help pages through the sheet: with 2 pages the presses show page 0, then page 1, and
            // the third press closes it.
            sheetPage = sheetOpen ? sheetPage + 1 : 0;
            sheetOpen = sheetPage < sheetPages().size();
            return true;
        }
        if (KeyDecoder.isRun(key)) {
            run();
            return true;
        }
        if (KeyDecoder.isPalette(key)) {
            togglePalette();
            return true;
        }
        Optional<String> debugger = KeyDecoder.debuggerKey(key, event.hasShiftDown());
        if (debugger.isPresent()) {
            debugChord(debugger.get());
            return true;
        }
        // Slow toggle has its own chord besides the debugger keys and goes through the same
        // announcement.
        if (KeyDecoder.isSlowToggle(key, control)) {
            debugChord("slow");
            return true;
        }
        // With blocks disabled the key is not consumed here and reaches the later checks.
        if (KeyDecoder.isViewCycle(key, control) && blocksEnabled) {
            cycleView();
            return true;
        }
        if (KeyDecoder.isBoxToggle(key)) {
            toggleBox();
            return true;
        }
        if (KeyDecoder.isFocusCycle(key)) {
            cycleRegion(event.hasShiftDown() ? -1 : 1);
            return true;
        }
        // File chords open the matching prompt; DELETE asks for confirmation without a field.
        Optional<FileOp> fileChord = KeyDecoder.fileChord(key, event.modifiers());
        if (fileChord.isPresent()) {
            openPrompt(switch (fileChord.get()) {
                case CREATE -> Prompt.CREATE;
                case RENAME -> Prompt.RENAME;
                case DELETE -> Prompt.DELETE;
            });
            return true;
        }
        // A non-zero step moves to a neighbouring tab; selectTab then resets scroll and focus if
        // activation is reported.
        int tabStep = KeyDecoder.tabStep(key, event.modifiers());
        if (tabStep != 0) {
            tabs.cycle(tabStep);
            selectTab(path());
            return true;
        }
        // The save chord compiles, which saves every tab first.
        if (KeyDecoder.isSave(key, control)) {
            compile();
            return true;
        }
        // Panel visibility is a saved setting.
        if (KeyDecoder.isPanelToggle(key, control)) {
            applySettings(settings.withPanelOpen(!settings.panelOpen()));
            return true;
        }
        if (KeyDecoder.isConsoleToggle(key, control)) {
            // Hiding the console moves focus out of it; the state is not saved.
            consoleShown = !consoleShown;
            if (!consoleShown && region == Region.CONSOLE) {
                focusRegion(home());
            }
            return true;
        }
        // The font keys zoom the blocks view while it has focus.
        int step = KeyDecoder.fontStep(key, control);
        // Font step keys zoom the blocks while the blocks or palette have focus, and change the
        // text scale elsewhere.
        if (step != 0 && (region == Region.BLOCKS || region == Region.PALETTE)) {
            zoom(step);
            return true;
        }
        // The scale moves through the saved list of scales, and the cycler shows the new value for
        // the announcement.
        if (step != 0) {
            applySettings(settings.stepFontScale(step));
            if (fontButton != null) {
                fontButton.setValue(settings.fontScale());
                announcer.say(Announcer.Priority.INFO, new TranslationTextComponent("options.generic_value",
                        Texts.translatable(FONT_SCALE_KEY), fontButton.getMessage()));
            }
            return true;
        }
        // Regions that never consume other keys fall back to ignoreKey, which decides the final
        // result.
        return switch (region) {
            case INPUT -> inputKeyPressed(key);
            case TOOLBAR -> toolbarKeyPressed(event);
            case PANEL -> panelKeyPressed(key) || ignoreKey();
            case CONSOLE -> consoleKeyPressed(key) || ignoreKey();
            case BOX -> boxKeyPressed(key) || ignoreKey();
            case VARIABLES -> variablesKeyPressed(key) || ignoreKey();
            case CODE -> codeKeyPressed(event);
            case BLOCKS -> blocksKeyPressed(event);
            case PALETTE -> paletteColumnKeyPressed(event);
        };
    }

    /** Up and down read through the console output. */
    private boolean consoleKeyPressed(int key) {
        // Escape closes the screen; up reads one line older and down one line newer, announcing
        // the line read.
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> func_231175_as__();
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN ->
                    ConsolePanel.shared().read(key == GLFW.GLFW_KEY_UP ? 1 : -1, consoleRows())
                            .ifPresent(line -> EditorNarration.consoleLine(
                                    announcer, Texts::translatable, line.text()));
            default -> {
                return false;
            }
        }
        return true;
    }

    private boolean codeKeyPressed(KeyInput event) {
        // With a completion open, Control+Enter follows the doc link of the selected item.
        if (event.hasControlDown() && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)
                && model().completion().isPresent()) {
            model().openDocLink();
            return true;
        }
        // Go to definition uses the caret position.
        if (KeyDecoder.isDefinition(event.key(), event.modifiers())) {
            goToDefinition(model().caret());
            return true;
        }
        Optional<KeyCommand> command = KeyDecoder.decode(event.key(), event.modifiers());
        if (command.isEmpty()) {
            return false;
        }
        // Escape closes the screen when there is no popup or extra caret for it to dismiss.
        if (command.get() == KeyCommand.ESCAPE
                && !model().hasPopup() && !model().hasExtraCarets()) {
            func_231175_as__();
            return true;
        }
        switch (command.get()) {
            // Copy and cut place model().copy() on the clipboard; cut then removes it.
            case COPY -> Mc.setClipboard(field_230706_i_, model().copy());
            case CUT -> {
                Mc.setClipboard(field_230706_i_, model().copy());
                model().cut();
            }
            // Pasted text passes the model's import checks; a refusal becomes a status.
            case PASTE -> refusal(model().paste(Mc.clipboard(field_230706_i_)));
            case FIND -> openPrompt(Prompt.FIND);
            case REPLACE -> openPrompt(Prompt.REPLACE);
            // Every other decoded command, with shift for selection, is applied by the model.
            default -> model().apply(command.get(), event.hasShiftDown());
        }
        // Undo and redo change the text, so the blocks view is projected again.
        BlocksView shown = blocks;
        // Only a blocks view for this file is reprojected; views of other tabs are checked when
        // they are shown again.
        if (shown != null && blocksPath.equals(path())
                && (command.get() == KeyCommand.UNDO || command.get() == KeyCommand.REDO)) {
            reproject(shown);
        }
        // Every handled command keeps the caret in view.
        scrollToCaret();
        return true;
    }

    private boolean toolbarKeyPressed(KeyInput event) {
        // Escape from the toolbar closes the screen; other keys go to the focused button.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            func_231175_as__();
            return true;
        }
        return false;
    }

    /** Reports why an import of text was refused. */
    private void refusal(Optional<TextImport.Refused> refused) {
        // The refusal's key is resolved in the editor's locale and wrapped in the line status
        // message.
        refused.ifPresent(r -> status("ui.telretra.editor.status.line", STATUS_TICKS,
                messages().literal(new MessageKey(r.key()), r.arguments())));
    }

    /** Opens or closes the function palette; in the blocks view, opens the blocks palette instead. */
    private void togglePalette() {
        // A second toggle closes the palette; nothing else changes.
        if (palette != null) {
            palette = null;
            return;
        }
        // An open prompt would take the keys first, so it is closed.
        if (prompt != Prompt.NONE) {
            closePrompt();
        }
        // Only the pure blocks view opens the blocks palette, at the AUTOMATON category; the split
        // view uses the function palette.
        if (shownView() == EditorSettings.ViewChoice.BLOCKS) {
            blocksView().openCategory(PaletteCategory.AUTOMATON);
            focusRegion(Region.PALETTE);
            return;
        }
        List<PaletteRow> rows = new ArrayList<>();
        // Only unlocked API entries are listed, and of those only the ones documented under
        // doc.api.
        for (ApiTabModel.Entry entry : ApiTabModel.of(profile, LibraryIndexes.standard()).unlocked()) {
            if (entry.docKey().startsWith(API_DOC_PREFIX)) {
                // The summary is looked up in the current locale; a missing one leaves it empty.
                String summary = model().documentation(entry.docKey(), locale.code()).orElse("");
                rows.add(new PaletteRow(entry.signature(), summary, entry.snippet()));
            }
        }
        // An empty list gets a heading, which is not selectable, so movePalette leaves no
        // selection and announces that.
        if (rows.isEmpty()) {
            rows.add(heading(PALETTE_EMPTY_KEY));
        }
        paletteFunctions = rows;
        paletteFilter = "";
        // The help sheet shares the overlay area, so it is closed.
        sheetOpen = false;
        announcer.say(Announcer.Priority.FOCUS, Texts.translatable(PALETTE_TITLE_KEY));
        announcer.say(Announcer.Priority.FOCUS, Texts.translatable(PALETTE_HINT_KEY));
        // refilterPalette builds the rows, opens the palette and selects the first row with a
        // snippet.
        refilterPalette();
    }

    /** Rebuilds the palette rows from the functions and the library with the current filter. */
    private void refilterPalette() {
        List<PaletteRow> rows = new ArrayList<>(filterPalette(paletteFunctions, paletteFilter));
        // Everything before this index came from the functions, which insertPaletteRow inserts as
        // statements.
        paletteCalls = rows.size();
        if (!library.isEmpty()) {
            List<PaletteRow> codes = new ArrayList<>();
            codes.add(heading(PALETTE_LIBRARY_KEY));
            codes.addAll(library);
            // The library heading goes through the filter too, so it appears only above a matching
            // snippet.
            rows.addAll(filterPalette(codes, paletteFilter));
        }
        palette = rows;
        // Starting from −1, the move below selects the first row with a snippet, skipping
        // headings.
        paletteRow = -1;
        paletteTop = 0;
        movePalette(1);
    }

    /**
     * Keeps the rows whose label contains the filter, ignoring case, together with the heading above
     * them. Rows without a snippet are headings.
     */
    static List<PaletteRow> filterPalette(List<PaletteRow> rows, String filter) {
        if (filter.isEmpty()) {
            // An empty filter returns the given list itself.
            return rows;
        }
        String wanted = filter.toLowerCase(Locale.ROOT);
        List<PaletteRow> kept = new ArrayList<>();
        PaletteRow heading = null;
        for (PaletteRow row : rows) {
            if (row.snippet().isEmpty()) {
                heading = row;
            } else if (row.label().toLowerCase(Locale.ROOT).contains(wanted)) {
                if (heading != null) {
                    kept.add(heading);
                    heading = null;
                }
                kept.add(row);
            }
        }
        return kept;
    }

    /**
     * A heading has empty snippet and summary; filterPalette and movePalette recognise it by the
     * empty snippet.
     */
    private static PaletteRow heading(String key) {
        return new PaletteRow(Texts.translatable(key).getString(), "", "");
    }

    /** Handles every key while the palette is open; typed characters go to the filter through {@code charTyped}. */
    private boolean paletteKeyPressed(int key) {
        // Escape or F4 closes, Enter inserts the selected row, backspace shortens the filter, and
        // up and down move; every key is consumed.
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_F4 -> palette = null;
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> insertPaletteRow(paletteRow);
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (!paletteFilter.isEmpty()) {
                    paletteFilter = paletteFilter.substring(0, paletteFilter.length() - 1);
                    refilterPalette();
                }
            }
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> movePalette(key == GLFW.GLFW_KEY_UP ? -1 : 1);
            default -> {
            }
        }
        return true;
    }

    /** Moves the selection to the next row with a snippet, skipping headings, and announces it. */
    private void movePalette(int step) {
        List<PaletteRow> rows = palette;
        if (rows == null) {
            return;
        }
        // Stops at the first row with a snippet in the step's direction; when none exists,
        // paletteRow stays as it was.
        for (int i = paletteRow + step; i >= 0 && i < rows.size(); i += step) {
            if (!rows.get(i).snippet().isEmpty()) {
                paletteRow = i;
                break;
            }
        }
        // The top is clamped after each move so the selected row stays visible.
        paletteTop = paletteFirst();
        if (paletteRow >= 0) {
            PaletteRow row = rows.get(paletteRow);
            // Rows with a summary are announced with it; rows without one by label alone.
            announcer.say(Announcer.Priority.FOCUS, row.summary().isEmpty()
                    ? Texts.literal(row.label())
                    : Texts.translatable(PALETTE_ROW_KEY, row.label(), row.summary()));
        } else {
            announcer.say(Announcer.Priority.FOCUS, paletteFilter.isEmpty()
                    ? Texts.translatable(PALETTE_EMPTY_KEY)
                    : Texts.translatable(PALETTE_FILTER_KEY, paletteFilter));
        }
    }

    private void insertPaletteRow(int index) {
        List<PaletteRow> rows = palette;
        // Nothing happens for an index outside the rows or for a heading.
        if (rows == null || index < 0 || index >= rows.size() || rows.get(index).snippet().isEmpty()) {
            return;
        }
        // The palette closes before inserting, so key handling after the insert goes to the region
        // again.
        palette = null;
        String snippet = rows.get(index).snippet();
        // Functions are inserted as statements, library snippets at top level.
        refusal(index < paletteCalls
                ? model().insertStatement(snippet) : model().insertTopLevel(snippet));
        scrollToCaret();
        focusRegion(home());
    }

    private boolean panelKeyPressed(int key) {
        // Escape closes the screen; Enter opens the codex for the selected diagnostic's code.
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> func_231175_as__();
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER ->
                    selectedMarker().ifPresent(marker -> actions.openCodex(marker.code()));
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> {
                // Moves the caret to the previous or next diagnostic.
                EditorNarration.neighbour(model().diagnostics(), model().caret().line(),
                                key == GLFW.GLFW_KEY_UP)
                        .ifPresent(marker -> {
                            model().moveCaret(
                                    new TextPosition(marker.line(), marker.column()), false);
                            scrollToCaret();
                        });
                selectedMarker().ifPresent(marker -> EditorNarration.panelLine(
                        announcer, Texts::translatable, marker));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private boolean inputKeyPressed(int key) {
        // All keys are consumed while the input line has focus; typed text arrives through
        // charTyped.
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> func_231175_as__();
            // A non-empty submitted line is sent; an empty one presumably yields nothing to send.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> input.submit().ifPresent(this::sendLine);
            case GLFW.GLFW_KEY_BACKSPACE -> input.backspace();
            default -> {
            }
        }
        return true;
    }

    /** Sends a console input line to the program. */
    private void sendLine(String line) {
        ConsolePanel console = ConsolePanel.shared();
        // The line goes to the program and into the console history.
        actions.input(line);
        console.submit(line);
        // Input sent while the console is not accepting it is reported as queued.
        if (!console.inputEnabled()) {
            status(CONSOLE_QUEUED_KEY, STATUS_TICKS);
        }
    }

    @Override
    protected boolean charTyped(int codepoint, int modifiers) {
        // Control characters, DEL and code points outside the 16-bit range are consumed and
        // dropped, since the handlers take a single char.
        if (codepoint < 32 || codepoint == 127 || codepoint > 0xFFFF) {
            return true;
        }
        if (prompt != Prompt.NONE) {
            // With a prompt open the character is left unhandled here, for the prompt field.
            return false;
        }
        if (palette != null) {
            // Typed characters go to the palette filter and the rows are refiltered at once.
            paletteFilter += (char) codepoint;
            refilterPalette();
            return true;
        }
        switch (region) {
            case INPUT -> input.type((char) codepoint);
            case CODE -> {
                model().type((char) codepoint);
                scrollToCaret();
            }
            // Only an open block field takes typed characters.
            case BLOCKS -> {
                // Blocks take a character only while a field editor is open.
                FieldEditor editing = blocks == null ? null : blocks.field();
                if (editing == null) return false;
                editing.type((char) codepoint);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Clicks are routed by area in a fixed order: the open palette, widgets, the doc link, the
     * input line, the console, the panel, the black box, the split border, the blocks and finally
     * the code.
     */
    @Override
    protected boolean mouseClicked(MouseInput event) {
        if (palette != null) {
            // A click inside the palette area inserts the row under it, even when that is no row.
            if (event.x() >= MARGIN && event.x() < field_230708_k_ - MARGIN
                    && event.y() >= textTop() && event.y() < sheetBottom()) {
                insertPaletteRow(paletteRowAt(event.x(), event.y()));
                return true;
            }
            // A click elsewhere closes the palette and is then handled as a normal click.
            palette = null;
            // A click on the functions button only closes the palette.
            PushButton functions = functionsButton;
            // The functions button would reopen the palette, so the click only closes it.
            if (functions != null && functions.isMouseOver(event.x(), event.y())) {
                return true;
            }
        }
        if (clickWidgets()) {
            // After a widget click, focus stays on the prompt field for text prompts and is
            // cleared otherwise.
            focus(prompt == Prompt.NONE || prompt == Prompt.DELETE ? null : promptBox);
            return true;
        }
        int[] doc = docLink;
        // docLink holds x, top, bottom and right, in that order, from the last drawCompletion.
        if (doc != null && event.x() >= doc[0] && event.x() < doc[3] && event.y() >= doc[1] && event.y() < doc[2]) {
            model().openDocLink();
            return true;
        }
        int inputTop = inputTop();
        if (event.y() >= inputTop && event.y() < inputTop + INPUT_HEIGHT
                && event.x() >= MARGIN && event.x() < field_230708_k_ - MARGIN) {
            focusRegion(Region.INPUT);
            return true;
        }
        int consoleTop = consoleTop();
        if (consoleShown && event.y() >= consoleTop && event.y() < consoleTop + consoleHeight()
                && event.x() >= MARGIN && event.x() < field_230708_k_ - MARGIN) {
            focusRegion(Region.CONSOLE);
            return true;
        }
        int panelTop = textBottom();
        if (event.y() >= panelTop && event.y() < panelTop + panelHeight()) {
            focusRegion(Region.PANEL);
            // The panel is drawn at the font scale with a 2 pixel inset; with rows of 9 pixels and
            // scale 1.5, a click 30 pixels below the top is row (30 − 2) / 13.5 = 2.
            int row = (int) ((event.y() - panelTop - 2) / (field_230712_o_.field_78288_b * settings.fontScale()));
            // A click on the codex line opens the codex.
            selectedMarker().filter(marker -> row == DiagnosticPanel.codexLine(panelRows(marker), codexLabel()))
                    .ifPresent(marker -> actions.openCodex(marker.code()));
            return true;
        }
        if (blackBoxOpen() && event.x() >= boxLeft() && event.x() < field_230708_k_ - MARGIN
                && event.y() >= textTop() && event.y() < textBottom()) {
            focusRegion(Region.BOX);
            return true;
        }
        // The split border is checked before the blocks, so a press on it starts a resize rather
        // than a block press.
        if (event.isLeft() && onBorder(event.x(), event.y())) {
            pressBorder();
            return true;
        }
        if (blocksShown() && event.x() >= MARGIN && event.x() < blocksRight()
                && event.y() >= textTop() && event.y() < textBottom()) {
            return blocksClicked(event);
        }
        // Clicks left of the code pane, or with the code hidden, are not handled here.
        if (!codeShown() || event.x() < codeLeft()) {
            return false;
        }
        if (region != Region.CODE) {
            focusRegion(home());
        }
        // The code is drawn at the font scale, so the click is scaled back into text pixels.
        float scale = settings.fontScale();
        // The code is drawn scaled, so the x offset is divided by the scale; y is converted inside
        // lineAt.
        double localX = (event.x() - codeLeft()) / scale;
        if (event.y() < textTop() || event.y() >= textBottom()) {
            return false;
        }
        int line = lineAt(event.y());
        // A click in the gutter toggles a fold on a foldable line and does nothing on other lines.
        if (localX < textLeft()) {
            // A click in the gutter toggles a fold.
            if (line >= 0 && model().folds().isFoldable(line)) {
                model().toggleFold(line);
                scrollToCaret();
                return true;
            }
            return false;
        }
        PieceTable buffer = model().buffer();
        // A click below the text lands on the last line.
        if (line < 0) {
            // A click below the last row lands on the last visible line.
            List<Integer> visible = model().visibleLines();
            line = visible.get(visible.size() - 1);
        }
        // The column is the length of the longest prefix that fits the x offset, so it falls
        // before the clicked character.
        int column = clip(buffer.line(line), (int) localX - textLeft()).length();
        // Control-click goes to the definition at the clicked position instead of moving the
        // caret.
        if (event.hasControlDown()) {
            goToDefinition(new TextPosition(line, column));
            return true;
        }
        model().moveCaret(new TextPosition(line, column), event.hasShiftDown());
        return true;
    }

    private void goToDefinition(TextPosition at) {
        // The model resolves the definition across project files.
        Optional<Location> location = model().goToDefinition(at);
        if (location.isEmpty()) {
            status(DEFINITION_NONE_KEY, STATUS_TICKS);
            return;
        }
        if (!location.get().path().equals(path())) {
            // A definition in a file the tabs cannot activate is reported as not found.
            if (!tabs.activate(location.get().path())) {
                status(DEFINITION_NONE_KEY, STATUS_TICKS);
                return;
            }
            selectTab(location.get().path());
            // The caret moves to the definition's start in the newly selected tab.
            model().moveCaret(new TextPosition(location.get().range().start().line(),
                    location.get().range().start().character()), false);
        }
        scrollToCaret();
    }

    @Override
    protected boolean mouseWheel(double x, double y, double horizontal, double vertical) {
        if (palette != null) {
            movePalette(-(int) Math.signum(vertical));
            return true;
        }
        if (blocksShown() && x >= MARGIN && x < blocksRight() && y >= textTop() && y < textBottom()) {
            return blocksWheel(x, horizontal, vertical);
        }
        // The code scrolls 3 rows per notch: wheel up (+1) moves the top row 3 rows back, then
        // clamps.
        firstLine = clampFirstLine(firstLine - 3 * (int) Math.signum(vertical));
        return true;
    }

    /** The standard blocks palette, built once. */
    static final class Standard {
        static final Palette PALETTE = Palette.standard(LibraryIndexes.standard());
    }

    /** The translation of a key, or empty when the key has none. */
    static Optional<String> pattern(String key) {
        // A key without a translation comes back as the key itself, which is how a missing
        // translation is detected.
        String raw = Texts.translatable(key).getString();
        return raw.equals(key) ? Optional.empty() : Optional.of(raw);
    }

    /** Resolves includes against the standard headers and the other project files. */
    private static IncludeResolverFactory headers(Map<String, String> files, String edited) {
        // The edited file is removed from the others, since its text is supplied separately.
        Map<String, String> others = new TreeMap<>(files);
        others.remove(edited);
        return sources -> StandardHeaders.withWorkspace(sources,
                InMemoryIncludeResolver.ofHeaders(sources, others, List.of()));
    }

    /** Projects the text into blocks, or {@code null} when the projection fails. */
    private static @Nullable BlockDocument project(String path, String text, Map<String, String> files) {
        // Projection failures become null, so callers fall back to an empty document or keep the
        // old projection.
        try {
            return Projector.project(path, text, headers(files, path));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The view drawn: a split that does not fit falls back to blocks. */
    EditorSettings.ViewChoice shownView() {
        // With field_230708_k_ zero the split counts as fitting, so this works before the first
        // layout.
        boolean fits = field_230708_k_ == 0 || SplitLayout.fits(blocksLeft(), textRight(), splitPermille());
        // A split that does not fit shows as blocks only; the chosen view is kept.
        return view == EditorSettings.ViewChoice.SPLIT && !fits ? EditorSettings.ViewChoice.BLOCKS : view;
    }

    boolean blocksShown() {
        return shownView() != EditorSettings.ViewChoice.TEXT;
    }

    private boolean codeShown() {
        return shownView() != EditorSettings.ViewChoice.BLOCKS;
    }

    /** The region focus returns to. */
    private Region home() {
        // Code is home whenever it is shown, including in the split view.
        return codeShown() ? Region.CODE : Region.BLOCKS;
    }

    private int paletteWidth() {
        // A quarter of the space left of textRight, at most 130; with textRight 408 it is (408 −
        // 8) / 4 = 100.
        return Math.min(130, (textRight() - MARGIN) / 4);
    }

    int blocksLeft() {
        // Blocks start 2 pixels right of the palette column.
        return MARGIN + paletteWidth() + 2;
    }

    int blocksRight() {
        // In the split, SplitLayout places the border by the permille; otherwise the blocks reach
        // the right edge of the text area.
        return shownView() == EditorSettings.ViewChoice.SPLIT
                ? SplitLayout.blocksRight(blocksLeft(), textRight(), splitPermille())
                : textRight();
    }

    /** The saved split, or the one being dragged. */
    int splitPermille() {
        // While dragging, the dragged value is used for layout and only saved on release.
        return splitDrag >= 0 ? splitDrag : settings.splitPermille();
    }

    int codeLeft() {
        // In the split the code starts 2 pixels right of the blocks; otherwise at the left margin.
        return shownView() == EditorSettings.ViewChoice.SPLIT ? blocksRight() + 2 : MARGIN;
    }

    /** The blocks view of the active tab, parking the previous tab's view and creating one when needed. */
    BlocksView blocksView() {
        BlocksView shown = blocks;
        String edited = path();
        // A view for another path is parked by its path, and a parked view for the active path is
        // taken back.
        if (shown == null || !blocksPath.equals(edited)) {
            if (shown != null) {
                parkedBlocks.put(blocksPath, shown);
            }
            shown = parkedBlocks.remove(edited);
            if (shown == null) {
                Palette palette = Standard.PALETTE;
                // A failed projection gives an empty document, so the blocks view still opens on
                // text it cannot show.
                BlockDocument projected = project(edited, model().text(), project);
                LanguageProfile profile = this.profile;
                // An empty document when the text cannot be projected.
                BlockDocument document = projected != null
                        ? projected
                        : Projector.project(edited, "", StandardHeaders::new);
                shown = new BlocksView(palette, profile, document, EditorScreen::pattern,
                        Callee.library(palette, LibraryIndexes.standard(), locale.code()),
                        this::liveEntries, () -> library,
                        this::textWidth, field_230712_o_.field_78288_b + 3);
            }
            blocks = shown;
            blocksPath = edited;
            // A view whose document differs from the current text, such as a parked one after
            // edits, is projected again.
            if (!shown.document().text().equals(model().text())) {
                reproject(shown);
            }
            // Taking the current caret keeps followCaret from reselecting on the first draw.
            syncedCaret = model().caretOffset();
            // Clearing the pushed markers and box forces drawBlocksArea to push them to this view.
            blockMarkers = List.of();
            blockBox = null;
        }
        return shown;
    }

    /** Palette entries from the completions at the selected block, or at the end of the text. */
    private List<PaletteEntry> liveEntries() {
        BlocksView shown = blocks;
        if (shown == null) {
            return List.of();
        }
        String text = model().text();
        LineMap lines = LineMap.of(text);
        // Uses the start of the first selected block, or the text's end when nothing is selected
        // or the path does not resolve.
        int offset = shown.selection().first().flatMap(shown.document()::resolve)
                .map(Block::start).orElse(text.length());
        int line = lines.lineOf(offset);
        // LineMap lines are one-based here: Position gets line − 1 and the column from the line
        // start.
        return Palette.live(completions.forFile(path()).complete(text,
                new Position(line - 1, offset - lines.lineStart(line))), profile);
    }

    /** Whether the blocks show the current text; reports it when they do not. */
    private boolean blocksInSync(BlocksView shown) {
        // Edits from blocks are refused while the blocks show text other than the model's, and the
        // status says so.
        if (shown.document().text().equals(model().text())) {
            return true;
        }
        status("ui.telretra.editor.blocks.stale", STATUS_TICKS);
        return false;
    }

    /** Applies the projection from the last live diagnostics pass when it matches the current text. */
    private void acceptProjection() {
        BlockDocument projected = projection;
        BlocksView shown = blocks;
        // Applies only a projection of this view's file, for the active tab, made from the current
        // text and different from what the view shows.
        if (projected == null || shown == null || !projected.path().equals(blocksPath)
                || !blocksPath.equals(path()) || !projected.text().equals(model().text())
                || projected.text().equals(shown.document().text())) {
            return;
        }
        shown.project(projected);
        // The block selection follows the caret only while the code has focus, so a selection made
        // in the blocks is kept.
        if (region == Region.CODE) {
            shown.selection().followCaret(projected, model().caretOffset());
        }
    }

    private void reproject(BlocksView shown) {
        // A failed projection leaves the view as it was.
        BlockDocument projected = project(blocksPath, model().text(), project);
        if (projected != null) {
            shown.project(projected);
        }
    }

    /** Applies a block edit to the text and announces the result. */
    private void applyBlock(BlocksView shown, BlockEdit edit) {
        // Refused when the blocks are out of date with the text.
        if (!blocksInSync(shown)) {
            return;
        }
        BlockDocument before = shown.document();
        // Captured before the edit changes the selection.
        BlockPath first = shown.selection().first().orElse(null);
        int count = shown.selection().count();
        BlockChange change;
        try {
            // Includes resolve against the project snapshot; an edit BlockEdits cannot apply is
            // reported and the view is reprojected.
            change = BlockEdits.apply(before, edit, headers(project, blocksPath));
        } catch (RuntimeException refused) {
            status("ui.telretra.editor.blocks.refused", STATUS_TICKS);
            reproject(shown);
            return;
        }
        // The change goes through the model as text edits and can be refused like pasted text;
        // then nothing else changes.
        Optional<TextImport.Refused> refused = model().apply(change.edits(), change.focusStart());
        if (refused.isPresent()) {
            refusal(refused);
            return;
        }
        if (edit instanceof BlockEdit.Delete && first != null) {
            BlockNarration.deleted(announcer, Texts::translatable, before, first,
                    count, EditorScreen::pattern, shown.callees());
        }
        // The view learns about the change only after the text accepted it.
        shown.applied(edit, change);
        syncedCaret = model().caretOffset();
        scrollToCaret();
        // A field replacement reads the block again, other edits except deletes announce the
        // placement, and the selection is scrolled into view.
        shown.selection().first().ifPresent(at -> {
            if (edit instanceof BlockEdit.ReplaceField) {
                sayBlock(shown);
            } else if (!(edit instanceof BlockEdit.Delete)) {
                BlockNarration.placed(announcer, Texts::translatable, shown.document(),
                        at, shown.selection().count(), EditorScreen::pattern, shown.callees());
            }
            shown.layout().reveal(at);
        });
    }

    private void sayBlock(BlocksView shown) {
        BlockPath at = shown.selection().first().orElse(null);
        if (at == null) {
            return;
        }
        // The selected block's marker message, if any, is part of the announcement.
        Marker marker = shown.marker(at);
        BlockNarration.selected(announcer, Texts::translatable,
                shown.selection(), EditorScreen::pattern, shown.callees(),
                shown.locked(at), marker == null ? null : marker.message());
    }

    /** Moves the text caret to the selected block. */
    private void syncCaret(BlocksView shown) {
        // Only when the blocks match the text, since block offsets refer to that text.
        if (!shown.document().text().equals(model().text())) {
            return;
        }
        shown.selection().first().flatMap(shown.document()::resolve).ifPresent(block -> {
            // The caret moves to the block's start, and syncedCaret records it so followCaret does
            // not react to this move.
            model().moveCaret(model().buffer().positionAt(block.start()), false);
            syncedCaret = model().caretOffset();
            scrollToCaret();
        });
    }

    /** Selects the block under the text caret when the caret moved in the code. */
    private void followCaret(BlocksView shown) {
        int caret = model().caretOffset();
        // Nothing happens when the caret has not moved since the last sync.
        if (caret == syncedCaret) {
            return;
        }
        syncedCaret = caret;
        // The new caret is recorded first, so a move made while the blocks have focus is not
        // followed later.
        if (region != Region.CODE || !shown.document().text().equals(model().text())) {
            return;
        }
        shown.selection().followCaret(shown.document(), caret);
        shown.selection().first().ifPresent(shown.layout()::reveal);
    }

    /** The zero-based line of the debugger stop in this file, or -1. */
    private int stopLine() {
        BlackBoxModel shown = box;
        // A stop in another file, or a hidden box, gives −1.
        return shown != null && boxShown && shown.file().equals(path()) ? shown.line() - 1 : -1;
    }

    /** Zero-based lines with breakpoints in this file. */
    private Set<Integer> breakpointLines() {
        BlackBoxModel shown = box;
        Set<Integer> lines = new HashSet<>();
        if (shown != null) {
            List<String> sources = shown.box().sources();
            for (BlackBoxData.Breakpoint breakpoint : shown.box().breakpoints()) {
                // A breakpoint's sourceId indexes the capture's sources; ids outside the list are
                // skipped.
                if (breakpoint.sourceId() < sources.size()
                        && sources.get(breakpoint.sourceId()).equals(path())) {
                    lines.add(breakpoint.line() - 1);
                }
            }
        }
        return lines;
    }

    /** Text drawing for the blocks panel, in the editor's text style. */
    private BlocksPanel.Ink ink(Canvas canvas) {
        // Draws through drawText and measures through textWidth, so blocks use the editor's font
        // and style.
        return new BlocksPanel.Ink() {
            @Override
            public void text(String text, int x, int y, int argb) {
                drawText(canvas, text, x, y, argb);
            }

            @Override
            public int width(String text) {
                return textWidth(text);
            }
        };
    }

    private String categoryTitle(PaletteCategory category) {
        return Texts.translatable(Palette.KEY_PREFIX + "category." + category.name().toLowerCase(Locale.ROOT)).getString();
    }

    /** The label a blocks palette row shows and is announced with. */
    private String rowLabel(BlocksView.Row row) {
        // Locked rows show the locked count; entries show their label; library rows their own
        // label; any other row is a category title.
        if (row.locked() > 0) {
            return Texts.translatable("ui.telretra.blocks.locked", row.locked()).getString();
        }
        PaletteEntry entry = row.entry();
        if (entry != null) {
            return BlocksView.label(entry, EditorScreen::pattern, blocksView().callees());
        }
        PaletteRow code = row.code();
        if (code != null) {
            return code.label();
        }
        BlocksView shown = blocks;
        // A category other than the open one gets a "> " prefix.
        return (shown != null && shown.open() == row.category() ? "" : "> ")
                + categoryTitle(row.category());
    }

    private String menuLabel(BlocksView.Action action) {
        return Texts.translatable("ui.telretra.editor.blocks.menu." + action.name().toLowerCase(Locale.ROOT)).getString();
    }

    private void sayRow(BlocksView shown) {
        // A header row is announced with its category and entry count; other rows by their label.
        BlocksView.Row row = shown.rows().get(shown.row());
        announcer.say(Announcer.Priority.FOCUS, row.header()
                ? Texts.translatable("ui.telretra.editor.blocks.category",
                        categoryTitle(row.category()), Long.toString(shown.count(row.category())))
                : Texts.literal(rowLabel(row)));
    }

    private void drawBlocksArea(Canvas canvas, int mouseX, int mouseY) {
        BlocksView shown = blocksView();
        // Follows a caret moved in the code before drawing.
        followCaret(shown);
        // Markers and debug lines are pushed to the view only when they changed.
        List<Marker> diagnostics = model().diagnostics();
        // Compared by reference: a new diagnostics list is pushed even if equal, and the same list
        // is not pushed again.
        if (diagnostics != blockMarkers) {
            blockMarkers = diagnostics;
            shown.setMarkers(diagnostics);
        }
        BlackBoxModel box = this.box;
        // Pushes stop and breakpoint lines when the box or its visibility changed.
        if (box != blockBox || boxShown != blockBoxShown) {
            blockBox = box;
            blockBoxShown = boxShown;
            shown.setDebugLines(stopLine(), breakpointLines());
        }
        int top = textTop();
        int bottom = textBottom();
        // The resize cursor shows while dragging and when the pointer rests on the border.
        if (splitDrag >= 0 || onBorder(mouseX, mouseY)) {
            canvas.cursor(Canvas.Cursor.RESIZE_HORIZONTAL);
        }
        BlocksPanel.Ink ink = ink(canvas);
        BlocksPanel.drawPalette(canvas, ink, theme, shown, this::rowLabel,
                shown.fitting() ? Texts.translatable("ui.telretra.editor.blocks.fits").getString() : null,
                MARGIN, top, blocksLeft() - 2, bottom, region == Region.PALETTE);
        BlocksPanel.drawBlocks(canvas, ink, theme, shown, this::menuLabel, blockScratch,
                blocksLeft(), top, blocksRight(), bottom, region == Region.BLOCKS);
        // A marker under the pointer inside the blocks pane shows its message; otherwise cut-label
        // tooltips appear while no drag, field or menu is active.
        Marker hovered = BlocksPanel.markerAt(shown, blockScratch, mouseX - blocksLeft(), mouseY - top);
        if (hovered != null && mouseX >= blocksLeft() && mouseX < blocksRight()
                && mouseY >= top && mouseY < bottom) {
            canvas.tooltip(field_230712_o_, List.of(Texts.literal(hovered.message()).func_241878_f()), mouseX, mouseY);
        } else if (shown.dragging() == null && shown.field() == null && shown.menu().isEmpty()) {
            blockWordsTooltip(canvas, ink, shown, mouseX, mouseY);
        }
    }

    /** Shows the full text of a label that was cut short, under the pointer. */
    private void blockWordsTooltip(Canvas canvas, BlocksPanel.Ink ink, BlocksView shown, int mouseX, int mouseY) {
        String words = cutWordsAt(ink, shown, mouseX, mouseY);
        if (words != null) {
            canvas.tooltip(field_230712_o_,
                    field_230712_o_.func_238425_b_(Texts.literal(words), 170), mouseX, mouseY);
        }
    }

    /** The full text of a cut palette row or block sentence at the pointer, or {@code null}. */
    private @Nullable String cutWordsAt(BlocksPanel.Ink ink, BlocksView shown, int mouseX, int mouseY) {
        int top = textTop();
        if (mouseY < top || mouseY >= textBottom()) {
            return null;
        }
        if (mouseX >= MARGIN && mouseX < blocksLeft() - 2) {
            // The palette column checks the row at the pointer among the rows that fit the pane
            // height.
            int visible = BlocksPanel.paletteRows(textBottom() - top);
            return BlocksPanel.cutRow(shown, this::rowLabel, ink,
                    blocksLeft() - 2 - MARGIN, mouseY - top, visible);
        }
        if (mouseX >= blocksLeft() && mouseX < blocksRight()) {
            // In the blocks pane the pointer is converted to blocks coordinates before the
            // sentence is looked up.
            return BlocksPanel.cutSentence(shown, blockScratch, mouseX - blocksLeft(), mouseY - top);
        }
        return null;
    }

    @Nullable String cutWords(int mouseX, int mouseY) {
        // Measures with the editor style and draws nothing, so cut words can be queried without a
        // canvas.
        return cutWordsAt(new BlocksPanel.Ink() {
            @Override
            public void text(String text, int x, int y, int argb) {
            }

            @Override
            public int width(String text) {
                return EditorScreen.this.textWidth(text);
            }
        }, blocksView(), mouseX, mouseY);
    }

    /** Sets a pointer position that replaces the mouse for hover; {@code null} uses the mouse. */
    void setSmokeMouse(int @Nullable [] at) {
        // The smoke test sets this so blocks hover uses a fixed pointer; draw uses the mouse while
        // it is null.
        smokeMouse = at;
    }

    private static ITextComponent viewText(EditorSettings.ViewChoice choice) {
        return Texts.translatable(switch (choice) {
            case TEXT -> VIEW_TEXT_KEY;
            case BLOCKS -> VIEW_BLOCKS_KEY;
            case SPLIT -> VIEW_SPLIT_KEY;
        });
    }

    private void cycleView() {
        // Cycles text → blocks → split → text.
        viewChanged(switch (view) {
            case TEXT -> EditorSettings.ViewChoice.BLOCKS;
            case BLOCKS -> EditorSettings.ViewChoice.SPLIT;
            case SPLIT -> EditorSettings.ViewChoice.TEXT;
        });
    }

    private void viewChanged(EditorSettings.ViewChoice next) {
        // A manual choice clears the session override and is saved.
        sessionView = null;
        applySettings(settings.withView(next));
        viewShown();
    }

    private void viewShown() {
        BlocksView dragging = blocks;
        // Any press or drag in the old view is cancelled.
        if (dragging != null) {
            dragging.cancel();
        }
        ChoiceButton<EditorSettings.ViewChoice> cycler = viewButton;
        if (cycler != null) {
            cycler.setValue(view);
        }
        // Focus leaves a pane that is no longer shown.
        if (region == Region.CODE && !codeShown()
                || (region == Region.BLOCKS || region == Region.PALETTE) && !blocksShown()) {
            setRegion(home());
        }
        announcer.say(Announcer.Priority.INFO, new TranslationTextComponent("options.generic_value",
                Texts.translatable(VIEW_KEY), viewText(view)));
    }

    private void zoom(int direction) {
        BlocksView shown = blocksView();
        // Zooms in or out by one step and announces the new zoom level.
        shown.layout().zoomBy(direction);
        announcer.say(Announcer.Priority.INFO,
                Texts.translatable("ui.telretra.editor.blocks.zoom", shown.layout().zoom()));
    }

    private void openFit(BlocksView shown) {
        // Fits the palette to the selection or slot and moves focus there.
        shown.fitPalette();
        focusRegion(Region.PALETTE);
    }

    /** Opens the codex page of the library function named by the selected block. */
    private void help(BlocksView shown) {
        // Opens the codex sheet for the selected block's name when the standard library has a
        // function with that name.
        shown.selection().first().flatMap(shown.document()::resolve)
                .flatMap(block -> block.field(FieldRole.NAME))
                .flatMap(name -> LibraryIndexes.standard().find(name.text()))
                .ifPresent(function -> actions.openCodexSheet(function.docKey()));
    }

    /** Moves the caret to the selected block and shows the code, switching the view for this session if needed. */
    private void showInC(BlocksView shown) {
        syncCaret(shown);
        if (!codeShown()) {
            // Prefers the split; if the split does not fit, switches to text only, for this
            // session.
            sessionView = EditorSettings.ViewChoice.SPLIT;
            view = EditorSettings.ViewChoice.SPLIT;
            if (!codeShown()) {
                sessionView = EditorSettings.ViewChoice.TEXT;
                view = EditorSettings.ViewChoice.TEXT;
            }
            viewShown();
        }
        focusRegion(home());
    }

    private void fold(BlocksView shown) {
        shown.selection().first().ifPresent(at -> {
            // The first step of a block path is its top-level item, which is what folds.
            int item = at.steps().get(0);
            if (shown.layout().isFoldable(item)) {
                shown.layout().toggleFold(item);
            }
        });
    }

    private void copyBlocks(BlocksView shown) {
        // An empty copy leaves the clipboard untouched.
        String copied = shown.selection().copyText();
        if (!copied.isEmpty()) {
            Mc.setClipboard(field_230706_i_, copied);
        }
    }

    /** Pastes the clipboard through the same import checks as text. */
    private Optional<BlockEdit> pasteBlocks(BlocksView shown) {
        // Clipboard text passes the same normalisation as pasted text; a refusal is reported and
        // nothing is pasted.
        TextImport.Result imported = TextImport.normalise(Mc.clipboard(field_230706_i_));
        if (imported instanceof TextImport.Text text) {
            return shown.selection().paste(text);
        }
        refusal(Optional.of((TextImport.Refused) imported));
        return Optional.empty();
    }

    private boolean blocksKeyPressed(KeyInput event) {
        BlocksView shown = blocksView();
        int key = event.key();
        // An open field or menu takes every key.
        FieldEditor editing = shown.field();
        // An open field editor, then an open menu, takes every key.
        if (editing != null) {
            return fieldKeyPressed(shown, editing, event);
        }
        if (!shown.menu().isEmpty()) {
            return menuKeyPressed(shown, key);
        }
        boolean control = event.hasControlDown();
        // Control+Space opens the palette fitted to the selection.
        if (control && key == GLFW.GLFW_KEY_SPACE) {
            openFit(shown);
            return true;
        }
        if (control && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
            help(shown);
            return true;
        }
        if (KeyDecoder.isDefinition(key, event.modifiers())) {
            showInC(shown);
            return true;
        }
        Optional<KeyCommand> decoded = KeyDecoder.decode(key, event.modifiers());
        // Tab and unindent are not consumed, so they reach the default widget handling.
        if (decoded.isEmpty()
                || decoded.get() == KeyCommand.TAB || decoded.get() == KeyCommand.UNINDENT) {
            return false;
        }
        KeyCommand command = decoded.get();
        // Escape closes the screen only when no block is selected; otherwise it goes to the view.
        if (command == KeyCommand.ESCAPE && shown.selection().first().isEmpty()) {
            func_231175_as__();
            return true;
        }
        // The focus before the key decides below whether the selection changed.
        BlocksView.Focus before = shown.focus();
        Optional<BlockEdit> edit = Optional.empty();
        switch (command) {
            case COPY -> copyBlocks(shown);
            case CUT -> {
                copyBlocks(shown);
                edit = shown.selection().delete();
            }
            case PASTE -> edit = pasteBlocks(shown);
            case FIND -> openPrompt(Prompt.FIND);
            case REPLACE -> openPrompt(Prompt.REPLACE);
            case ENTER -> {
                // An empty slot opens the palette; a block opens its field.
                if (shown.selection().slot().isPresent()) {
                    openFit(shown);
                } else if (shown.editSelection()) {
                    sayEditing(shown);
                }
            }
            case COMPLETE -> openFit(shown);
            case UNDO, REDO -> {
                // Undo and redo act on the text, and the view is reprojected from the result.
                model().apply(command, false);
                reproject(shown);
            }
            case COMMENT -> edit = shown.edit(BlocksView.Action.COMMENT);
            case FOLD -> fold(shown);
            // Other commands go to the view, which may produce an edit.
            default -> edit = shown.key(command, event.hasShiftDown());
        }
        // An edit is applied and announced; otherwise a changed focus is announced, synced to the
        // caret and revealed.
        if (edit.isPresent()) {
            applyBlock(shown, edit.get());
        } else if (!shown.focus().equals(before)) {
            sayBlock(shown);
            syncCaret(shown);
            shown.selection().first().ifPresent(shown.layout()::reveal);
        }
        return true;
    }

    private boolean fieldKeyPressed(BlocksView shown, FieldEditor editing, KeyInput event) {
        int key = event.key();
        // Escape discards the field, Enter commits it, and other keys edit it; every key is
        // consumed.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            shown.closeField(false);
            sayBlock(shown);
        } else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            commitField(shown);
        } else {
            int choice = editing.choice();
            KeyDecoder.decode(key, event.modifiers()).ifPresent(editing::key);
            // Only a change of the chosen option is announced.
            if (editing.choice() != choice) {
                BlockNarration.choice(announcer, Texts::translatable, editing.text());
            }
        }
        return true;
    }

    private void sayEditing(BlocksView shown) {
        FieldEditor editing = shown.field();
        if (editing != null) {
            BlockNarration.editing(announcer, Texts::translatable, editing.text());
        }
    }

    private void commitField(BlocksView shown) {
        BlocksView.FieldResult result = shown.closeField(true);
        // A field over text that changed meanwhile is reported as stale and discarded.
        if (result.stale()) {
            status("ui.telretra.editor.blocks.field_stale", STATUS_TICKS);
        } else {
            result.edit().ifPresent(edit -> applyBlock(shown, edit));
        }
    }

    private boolean menuKeyPressed(BlocksView shown, int key) {
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> shown.closeMenu(false);
            // Enter runs the chosen action; Escape closes without one.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> runMenu(shown, shown.closeMenu(true));
            case GLFW.GLFW_KEY_DOWN -> shown.moveMenu(1);
            case GLFW.GLFW_KEY_UP -> shown.moveMenu(-1);
            default -> { }
        }
        return true;
    }

    /** Runs a block menu action; help, breakpoint and show-in-C are handled here, the rest are edits. */
    private void runMenu(BlocksView shown, Optional<BlocksView.Action> chosen) {
        chosen.ifPresent(action -> {
            // Help, breakpoint and show-in-C need the screen; other actions become edits.
            switch (action) {
                case HELP -> help(shown);
                case BREAKPOINT -> debugChord("breakpoint");
                case SHOW_C -> showInC(shown);
                default -> shown.edit(action).ifPresent(edit -> applyBlock(shown, edit));
            }
        });
    }

    private boolean paletteColumnKeyPressed(KeyInput event) {
        BlocksView shown = blocksView();
        // The row is read before the key, so Enter acts on the row selected when it was pressed.
        BlocksView.Row row = shown.rows().get(shown.row());
        switch (event.key()) {
            case GLFW.GLFW_KEY_DOWN -> shown.moveRow(1);
            case GLFW.GLFW_KEY_UP -> shown.moveRow(-1);
            case GLFW.GLFW_KEY_RIGHT -> shown.setCategoryOpen(shown.row(), true);
            case GLFW.GLFW_KEY_LEFT -> shown.setCategoryOpen(shown.row(), false);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                PaletteEntry entry = row.entry();
                if (entry != null) {
                    // An entry is inserted at the selection when the view finds a place for it.
                    shown.insertion(entry).ifPresent(edit -> applyBlock(shown, edit));
                    return true;
                }
                PaletteRow code = row.code();
                if (code != null) {
                    applyBlock(shown, shown.insertion(code));
                    return true;
                }
                // Enter on a category toggles it, except on locked rows.
                if (row.locked() == 0) {
                    shown.toggleCategory(shown.row());
                }
            }
            case GLFW.GLFW_KEY_ESCAPE -> {
                // Escape first leaves the fitted palette; a second Escape returns focus to the
                // blocks.
                if (shown.fitting()) {
                    shown.unfit();
                } else {
                    focusRegion(Region.BLOCKS);
                    return true;
                }
            }
            default -> {
                // Undo and redo still work from the palette.
                Optional<KeyCommand> history = KeyDecoder.history(event.key(), event.modifiers());
                if (history.isPresent()) {
                    model().apply(history.get(), false);
                    reproject(shown);
                    return true;
                }
                return false;
            }
        }
        // The row is announced after the move or toggle.
        sayRow(shown);
        return true;
    }

    private boolean blocksClicked(MouseInput event) {
        BlocksView shown = blocksView();
        int px = (int) event.x();
        int py = (int) event.y();
        FieldEditor editing = shown.field();
        if (editing != null) {
            // A click while a field is open picks the dropdown option under it, if any, and
            // commits the field.
            int choice = BlocksPanel.dropdownRowAt(shown, this::textWidth,
                    px - blocksLeft(), py - textTop());
            if (choice >= 0) {
                editing.choose(choice);
                BlockNarration.choice(announcer, Texts::translatable, editing.text());
            }
            commitField(shown);
            // The click ends here when it picked an option or the field stayed open; otherwise it
            // goes on to select what it hit.
            if (shown.field() != null || choice >= 0) {
                return true;
            }
        }
        if (!shown.menu().isEmpty()) {
            int row = BlocksPanel.menuRowAt(shown, px - blocksLeft(), py - textTop());
            // A click outside the menu selects row 0 but closes without running it.
            shown.selectMenu(Math.max(0, row));
            runMenu(shown, shown.closeMenu(row >= 0));
            return true;
        }
        // Left of the blocks pane is the palette column: entries start a drag, library rows insert
        // at once, and categories toggle.
        if (px < blocksLeft() - 1) {
            if (region != Region.PALETTE) {
                focusRegion(Region.PALETTE);
            }
            int visible = BlocksPanel.paletteRows(textBottom() - textTop());
            int row = BlocksPanel.paletteRowAt(shown, py - textTop(), visible);
            if (row >= 0) {
                shown.selectRow(row);
                BlocksView.Row picked = shown.rows().get(row);
                PaletteEntry entry = picked.entry();
                PaletteRow code = picked.code();
                if (entry != null) {
                    shown.dragFromPalette(entry);
                } else if (code != null) {
                    applyBlock(shown, shown.insertion(code));
                } else if (picked.locked() == 0) {
                    shown.toggleCategory(row);
                }
                sayRow(shown);
            }
            return true;
        }
        if (region != Region.BLOCKS) {
            focusRegion(Region.BLOCKS);
        }
        // The scroll bar takes the press before the blocks do.
        if (onScrollBar(shown, px, py)) {
            scrollBarDrag = true;
            scrollBarTo(shown, px);
            return true;
        }
        int blocksPx = px - blocksLeft();
        int blocksPy = py - textTop();
        BlocksView.Focus before = shown.focus();
        // Alt is passed to the press as a flag of its own.
        shown.press(blocksPx, blocksPy, (event.modifiers() & GLFW.GLFW_MOD_ALT) != 0);
        // Button 1 opens the context menu at the pressed point.
        if (event.button() == 1) {
            shown.openMenu(blocksPx, blocksPy);
        }
        if (!shown.focus().equals(before)) {
            sayBlock(shown);
            syncCaret(shown);
        }
        return true;
    }

    /** Whether the point is on the horizontal scroll bar, which only exists when the content is wider than the pane. */
    private boolean onScrollBar(BlocksView shown, int x, int y) {
        BlockLayout layout = shown.layout();
        // Example: content 400 wide at zoom 150 is 600 pixels, which is wider than a 500 pixel
        // pane, so the bar exists.
        return layout.contentWidth() * layout.zoom() / 100 > blocksRight() - blocksLeft()
                && y >= textBottom() - SCROLL_BAR && x >= blocksLeft() && x < blocksRight();
    }

    /** Centres the blocks view on the content under the scroll bar position. */
    private void scrollBarTo(BlocksView shown, int x) {
        BlockLayout layout = shown.layout();
        int panel = Math.max(1, blocksRight() - blocksLeft());
        // Maps the pointer across the pane onto the content: in a 200 pixel pane over 600 content,
        // x offset 100 gives centre 300.
        int centre = (x - blocksLeft()) * layout.contentWidth() / panel;
        // Subtracts half the visible content width: at zoom 100 that is 100, so the scroll goes to
        // 200 with the vertical scroll kept.
        layout.scrollTo(centre - panel * 100 / layout.zoom() / 2, layout.scrollY());
    }

    private boolean onBorder(double x, double y) {
        return shownView() == EditorSettings.ViewChoice.SPLIT
                && y >= textTop() && y < textBottom()
                && SplitLayout.onBorder((int) x, blocksRight());
    }

    /** Starts dragging the split border; a double click resets the split. */
    private void pressBorder() {
        long now = System.currentTimeMillis();
        // A second press within the double-click interval resets the split to 350 permille and
        // saves it.
        if (SplitLayout.doubleClick(borderPressedAt, now)) {
            borderPressedAt = -1L;
            applySettings(settings.withSplit(350));
        } else {
            borderPressedAt = now;
            // A single press starts dragging from the saved split.
            splitDrag = settings.splitPermille();
        }
    }

    @Override
    protected boolean mouseReleased(MouseInput input) {
        // Releasing a split drag saves the dragged position.
        if (splitDrag >= 0) {
            int dragged = splitDrag;
            splitDrag = -1;
            applySettings(settings.withSplit(dragged));
            return true;
        }
        BlocksView shown = blocks;
        if (shown == null) {
            return false;
        }
        if (scrollBarDrag) {
            scrollBarDrag = false;
            return true;
        }
        // A release of any button but the left cancels the press or drag.
        if (!input.isLeft()) {
            shown.cancel();
            return false;
        }
        // State before the release decides whether fitting or an opened field is announced below.
        boolean fitting = shown.fitting();
        boolean editing = shown.field() != null;
        followPointer(shown, input);
        Optional<BlockEdit> drop = shown.release();
        drop.ifPresent(edit -> applyBlock(shown, edit));
        if (!fitting && shown.fitting()) {
            focusRegion(Region.PALETTE);
        }
        if (!editing && shown.field() != null) {
            sayEditing(shown);
        }
        // Handled only when the release dropped an edit.
        return drop.isPresent();
    }

    @Override
    protected boolean mouseDragged(MouseInput input, double dx, double dy) {
        if (splitDrag >= 0) {
            // The border follows the pointer as permille of the space between blocksLeft and
            // textRight.
            splitDrag = SplitLayout.permilleAt(blocksLeft(), textRight(), (int) input.x());
            return true;
        }
        BlocksView shown = blocks;
        if (shown == null || !input.isLeft()) {
            return false;
        }
        if (scrollBarDrag) {
            scrollBarTo(shown, (int) input.x());
            return true;
        }
        followPointer(shown, input);
        // Handled only while something is being dragged.
        return shown.dragging() != null;
    }

    /** Moves a drag to the pointer, telling the view which zone the pointer is in. */
    private void followPointer(BlocksView shown, MouseInput input) {
        // Outside the text rows, or when blocks are hidden, the pointer counts as OUTSIDE; the
        // palette zone ends one pixel before blocksLeft.
        BlocksView.Zone zone = BlocksView.Zone.OUTSIDE;
        if (blocksShown() && input.y() >= textTop() && input.y() < textBottom()) {
            if (input.x() >= MARGIN && input.x() < blocksLeft() - 1) {
                zone = BlocksView.Zone.PALETTE;
            } else if (input.x() >= blocksLeft() - 1 && input.x() < blocksRight()) {
                zone = BlocksView.Zone.BLOCKS;
            }
        }
        shown.drag((int) input.x() - blocksLeft(), (int) input.y() - textTop(), zone);
    }

    private boolean blocksWheel(double x, double horizontal, double vertical) {
        BlocksView shown = blocksView();
        int direction = (int) Math.signum(vertical);
        if (x < blocksLeft() - 1) {
            // In the palette column a notch moves 3 rows.
            shown.wheelRows(-direction * 3, BlocksPanel.paletteRows(textBottom() - textTop()));
        } else {
            BlockLayout layout = shown.layout();
            // In the pane a notch scrolls 3 unscaled line heights, vertical and horizontal
            // separately.
            layout.scrollTo(layout.scrollX() - (int) Math.signum(horizontal) * 3 * lineHeight(),
                    layout.scrollY() - direction * 3 * lineHeight());
        }
        return true;
    }

    /** The text in the editor's text style, so measuring and drawing agree. */
    private ITextComponent styled(String text) {
        // Measuring, clipping and drawing go through this, so widths match what is drawn in the
        // dyslexic font too.
        return Texts.literal(text).func_230530_a_(textStyle);
    }

    int textWidth(String text) {
        return field_230712_o_.func_238414_a_(styled(text));
    }

    /** The longest prefix of the text that fits the width. */
    private String clip(String text, int width) {
        // Used for caret columns from clicks: the prefix length is the column.
        return field_230712_o_.func_238417_a_(styled(text), width).getString();
    }

    void drawText(Canvas canvas, String text, int x, int y, int color) {
        canvas.text(field_230712_o_, styled(text).func_241878_f(), x, y, color, false);
    }

    /** Row height of the code before scaling. */
    private int lineHeight() {
        return field_230712_o_.field_78288_b + 2;
    }

    /** Row height of the code at the font scale. */
    int scaledLineHeight() {
        // Example: line height 11 at scale 1.25 is 13.75, rounded to 14; never below 1.
        return Math.max(1, Math.round(lineHeight() * settings.fontScale()));
    }

    private int visibleLines() {
        // At least 1 row, even when the text area has no height.
        return Math.max(1, (textBottom() - textTop()) / scaledLineHeight());
    }

    int textTop() {
        return TOP + TAB_HEIGHT;
    }

    private int boxLeft() {
        // The black box panel is right-aligned at a width it computes from field_230708_k_.
        return field_230708_k_ - MARGIN - BlackBoxPanel.width(field_230708_k_);
    }

    int textRight() {
        // The open black box narrows the text area to 2 pixels left of the panel.
        return blackBoxOpen() ? boxLeft() - 2 : field_230708_k_ - MARGIN;
    }

    /** Background of a line: the debugger stop, else the loop span, else none. */
    private int boxFill(int line) {
        // A stop line takes the NOTE tint; a line inside the loop span the WARNING tint; 0 draws
        // nothing.
        return stopOn(line) ? translucent(Theme.Role.NOTE)
                : loopOn(line) ? translucent(Theme.Role.WARNING) : 0;
    }

    private boolean stopOn(int line) {
        BlackBoxModel shown = box;
        return shown != null && boxShown && line == shown.line() - 1 && shown.file().equals(path());
    }

    private boolean loopOn(int line) {
        BlackBoxModel shown = box;
        if (shown == null || !boxShown) {
            return false;
        }
        BlackBoxData.LoopSpan loop = shown.box().loop();
        // The loop span is one-based and inclusive; it applies only to the file the box names for
        // the loop.
        return line >= loop.from() - 1 && line <= loop.to() - 1 && shown.loopFile().equals(path());
    }

    /** The role's colour at 25% alpha. */
    private int translucent(Theme.Role role) {
        // Keeps the colour and sets alpha 0x40: 0xFF3366CC becomes 0x403366CC.
        return theme.color(role) & 0x00FFFFFF | 0x40000000;
    }

    private boolean breakpointOn(int line) {
        // Unlike stopOn, this ignores boxShown, so breakpoints stay marked while the panel is
        // hidden.
        BlackBoxModel shown = box;
        if (shown == null) {
            return false;
        }
        List<String> sources = shown.box().sources();
        for (BlackBoxData.Breakpoint breakpoint : shown.box().breakpoints()) {
            if (breakpoint.line() == line + 1
                    && breakpoint.sourceId() < sources.size()
                    && sources.get(breakpoint.sourceId()).equals(path())) {
                return true;
            }
        }
        return false;
    }

    private Optional<Marker> selectedMarker() {
        // The diagnostic the panel shows depends on the caret's line.
        return DiagnosticPanel.select(model().diagnostics(), model().caret().line());
    }

    /** Rows of the diagnostics panel; zero when it is closed or nothing is selected. */
    private int panelRows() {
        // A closed panel takes no rows even when a diagnostic is selected.
        if (!settings.panelOpen()) {
            return 0;
        }
        // One rendered font row at the current scale, at least 1 pixel.
        int row = Math.max(1, (int) Math.ceil(field_230712_o_.field_78288_b * settings.fontScale()));
        // Height left for the code or blocks above the panel.
        int keptBelow = blocksShown() ? BLOCKS_MIN_HEIGHT : 2 * scaledLineHeight();
        // Rows that fit after the fixed layout and the kept height; the panel also stays under 12
        // rows and the marker's line count.
        int room = Math.max(1, (field_230709_l_ - bottomBar() - textTop() - keptBelow - 4) / row);
        return selectedMarker().map(marker -> Math.min(Math.min(PANEL_ROWS, room), panelRows(marker).size()))
                .orElse(0);
    }

    /** The marker's panel lines, wrapped to the panel width. */
    private List<String> panelRows(Marker marker) {
        int innerWidth = panelInnerWidth();
        // The marker's lines are wrapped to the inner width in unscaled pixels, matching the
        // scaled drawing.
        return DiagnosticPanel.rows(DiagnosticPanel.lines(marker), line -> field_230712_o_.func_238420_b_()
                .func_238362_b_(styled(line), innerWidth, Style.field_240709_b_).stream()
                .map(ITextProperties::getString).toList());
    }

    private int panelInnerWidth() {
        // Width inside the panel borders, divided by the scale because the panel text is drawn
        // scaled.
        return Math.max(1, (int) ((field_230708_k_ - MARGIN * 2 - 4) / settings.fontScale()));
    }

    private int panelHeight() {
        // 4 pixels of padding over the scaled rows; zero rows give no panel.
        int rows = panelRows();
        return rows == 0 ? 0 : Math.round(rows * field_230712_o_.field_78288_b * settings.fontScale()) + 4;
    }

    int textBottom() {
        // Vertically, from the top: tabs, text, panel, status row, console, input line and toolbar
        // rows; the text ends where the panel and everything below begin.
        return field_230709_l_ - bottomBar() - panelHeight();
    }

    private int inputTop() {
        // The input line starts one font row plus 5 pixels below the top of the toolbar block,
        // leaving room for the status row above it.
        return field_230709_l_ - toolbarBar() + field_230712_o_.field_78288_b + 5;
    }

    private int consoleTop() {
        return inputTop() - consoleHeight();
    }

    /** Room for at least three digits of line numbers plus the fold column. */
    private int gutterWidth() {
        // At least three digits: a 1234 line file measures "1234" and a 12 line file "99", plus 10
        // pixels and the fold column.
        return textWidth(Integer.toString(Math.max(99, model().buffer().lineCount()))) + 10 + FOLD_COLUMN;
    }

    /** The line shown on the given row, or -1. */
    private int lineAtRow(int row) {
        List<Integer> rows = model().visibleLines();
        // Rows past the end, or negative, map to −1.
        return row >= 0 && row < rows.size() ? rows.get(row) : -1;
    }

    private int lineAt(double mouseY) {
        if (mouseY < textTop() || mouseY >= textBottom()) {
            return -1;
        }
        // Divides by the scale, then by the unscaled line height: scale 1.5, line height 11 and y
        // 50 below the top give 33 / 11 = row 3 past firstLine.
        return lineAtRow(firstLine + (int) ((mouseY - textTop()) / settings.fontScale()) / lineHeight());
    }

    /** The row a line is shown on; folded lines map to row zero. */
    int rowOf(int line) {
        // A line that is not visible, such as one inside a fold, gives a negative search result
        // and maps to row 0.
        return Math.max(0, Collections.binarySearch(model().visibleLines(), line));
    }

    private int textLeft() {
        return gutterWidth() + 4;
    }

    private int clampFirstLine(int row) {
        // An empty list of visible lines gives 0.
        return Math.max(0, Math.min(row, model().visibleLines().size() - 1));
    }

    private void scrollToCaret() {
        int row = rowOf(model().caret().line());
        // Scrolls only as far as needed: up to the caret row, or down so it is the last visible
        // row.
        if (row < firstLine) {
            firstLine = row;
        } else if (row >= firstLine + visibleLines()) {
            firstLine = row - visibleLines() + 1;
        }
        firstLine = clampFirstLine(firstLine);
    }

    @Override
    protected void draw(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        PieceTable buffer = model().buffer();
        String text = buffer.text();
        // A text change from anywhere restarts live diagnostics here at the next frame.
        if (!text.equals(highlightedText)) {
            edited(text);
        }

        float scale = settings.fontScale();
        int textLeft = textLeft();
        int lineHeight = lineHeight();
        int textTop = textTop();
        int textBottom = textBottom();
        int textRight = textRight();
        int codeLeft = codeLeft();
        if (codeShown()) {
            canvas.fill(codeLeft, textTop, textRight, textBottom, theme.color(Theme.Role.BACKGROUND));
            canvas.fill(codeLeft, textTop, codeLeft + Math.round(gutterWidth() * scale), textBottom, theme.color(Theme.Role.GUTTER));
        }
        ITextComponent title = Texts.translatable(TITLE_KEY, path());
        // The title is drawn only when it does not collide with the setting buttons.
        int cyclers = blocksEnabled ? 3 : 2;
        // The title is drawn only when it fits left of the setting buttons at their largest size.
        if (field_230712_o_.func_238414_a_(title) <= field_230708_k_ - MARGIN * 2
                - cyclers * (SETTING_WIDTH + 4) - DYSLEXIC_WIDTH - 4) {
            canvas.text(field_230712_o_, title.func_241878_f(), MARGIN, MARGIN, theme.color(Theme.Role.TEXT), true);
        }
        if (prompt != Prompt.NONE) {
            canvas.text(field_230712_o_, promptLabel().func_241878_f(), MARGIN, TOP + 3,
                    theme.color(Theme.Role.TEXT), false);
        }
        // The focus outline is hidden while a prompt is open.
        if (region == Region.CODE && prompt == Prompt.NONE) {
            canvas.outline(codeLeft, textTop, textRight - codeLeft, textBottom - textTop,
                    theme.color(Theme.Role.FOCUS));
        }
        final Optional<EditorModel.Selection> selection = model().selection();
        int caretOffset = model().caretOffset();
        // The bracket at the caret, or before it, is highlighted together with its partner.
        OptionalInt partner = model().matchingBracket();
        // The bracket next to the caret: the one at the caret, or otherwise the one just before
        // it.
        int origin = -1;
        if (partner.isPresent()) {
            origin = caretOffset < text.length() && BRACKETS.indexOf(text.charAt(caretOffset)) >= 0
                    ? caretOffset : caretOffset - 1;
        }

        // Rows are clipped inside the pane border, then drawn in unscaled units after translate
        // and scale.
        canvas.clip(codeLeft + 1, textTop + 1, textRight - 1, textBottom - 1);
        canvas.push();
        canvas.translate(codeLeft, textTop);
        canvas.scale(scale, scale);

        // A moved pointer starts a new hover rest.
        if (mouseX != hoverX || mouseY != hoverY) {
            hoverX = mouseX;
            hoverY = mouseY;
            hoverTicks = 0;
            hoverText = null;
        }

        List<Integer> rows = model().visibleLines();
        // With code hidden, last equals firstLine and no rows are drawn.
        int last = codeShown() ? Math.min(rows.size(), firstLine + visibleLines()) : firstLine;
        for (int row = firstLine; row < last; row++) {
            int line = rows.get(row);
            // Rows are lineHeight apart in unscaled units, starting 1 pixel down.
            int y = (row - firstLine) * lineHeight + 1;
            int fill = boxFill(line);
            if (fill != 0) {
                // The tint spans from the text start to the pane's right edge converted to
                // unscaled units.
                int right = (int) ((textRight - codeLeft) / scale);
                canvas.fill(textLeft, y - 1, right, y + lineHeight - 1, fill);
            }
            drawGutter(canvas, line, y);

            int lineStart = buffer.lineStart(line);
            int lineEnd = buffer.lineEnd(line);
            String lineText = buffer.line(line);

            if (selection.isPresent()) {
                int from = Math.max(selection.get().start(), lineStart);
                int to = Math.min(selection.get().end(), lineEnd);
                // An empty line inside the selection still gets a mark.
                boolean covered = from < to || (from == to
                        && selection.get().start() < lineStart && selection.get().end() > lineEnd);
                if (covered) {
                    int x0 = textLeft + textWidth(lineText.substring(0, from - lineStart));
                    int x1 = textLeft + textWidth(lineText.substring(0, to - lineStart));
                    // The mark is at least 2 pixels wide, so empty spans stay visible.
                    canvas.fill(x0, y - 1, Math.max(x1, x0 + 2), y + lineHeight - 1, theme.color(Theme.Role.SELECTION));
                }
            }

            if (partner.isPresent()) {
                // Both brackets are checked on every row; highlightChar draws only the one on this
                // line.
                highlightChar(canvas, lineText, lineStart, lineEnd, partner.getAsInt(), textLeft, y);
                highlightChar(canvas, lineText, lineStart, lineEnd, origin, textLeft, y);
            }

            drawLine(canvas, line, lineText, lineStart, lineEnd, textLeft, y);
            // A folded line is followed by a comment-coloured marker for the hidden lines.
            if (model().folds().isFolded(line)) {
                drawText(canvas, " ... }", textLeft + textWidth(lineText), y,
                        theme.color(Highlighter.Style.COMMENT));
            }
            drawUnderlines(canvas, line, lineText, textLeft, y);

            // One bar per caret on the line, including extra carets.
            for (int column : model().caretColumns(line)) {
                int x = textLeft + textWidth(lineText.substring(0, column));
                canvas.fill(x, y - 1, x + 1, y + lineHeight - 1, theme.color(Theme.Role.CARET));
            }
        }

        canvas.pop();
        canvas.unclip();

        // The box panel is drawn after the code, over the right side of the text area.
        BlackBoxModel shown = box;
        if (shown != null && boxShown) {
            BlackBoxPanel.draw(canvas, field_230712_o_, theme, textStyle, scale, shown,
                    heldReport != null, region == Region.BOX || region == Region.VARIABLES,
                    region == Region.VARIABLES ? variable : -1,
                    boxLeft(), textTop, field_230708_k_ - MARGIN, textBottom);
        }
        if (blocksShown()) {
            int[] pointer = smokeMouse;
            // The smoke test's pointer replaces the mouse for the blocks area only.
            drawBlocksArea(canvas, pointer != null ? pointer[0] : mouseX, pointer != null ? pointer[1] : mouseY);
        }
        drawPanel(canvas);
        drawStatus(canvas);
        drawConsole(canvas);
        drawInput(canvas);
        if (sheetOpen) {
            drawSheet(canvas);
        }
        if (codeShown()) {
            drawCompletion(canvas);
            drawSignature(canvas);
        }

        // The open palette covers hover; otherwise a locked-word tooltip wins over the symbol
        // hover.
        if (palette != null) {
            drawPalette(canvas, mouseX, mouseY);
        } else if (!lockedTooltip(canvas, mouseX, mouseY) && hoverText != null) {
            canvas.tooltip(field_230712_o_, List.of(hoverText.func_241878_f()), mouseX, mouseY);
        }
        // Relies on drawStatus having set stateLeft this frame.
        hardwareTooltip(canvas, mouseX, mouseY);
        super.draw(canvas, mouseX, mouseY, partialTick);
    }

    private void drawPalette(Canvas canvas, int mouseX, int mouseY) {
        List<PaletteRow> rows = palette;
        if (rows == null) {
            return;
        }
        int top = textTop();
        int bottom = sheetBottom();
        int lineHeight = lineHeight();
        int right = field_230708_k_ - MARGIN;
        int room = right - MARGIN * 2;
        canvas.fill(MARGIN, top, right, bottom, theme.color(Theme.Role.PANEL));
        canvas.outline(MARGIN, top, right - MARGIN, bottom - top, theme.color(Theme.Role.FOCUS));
        ITextComponent title = Texts.translatable(PALETTE_TITLE_KEY);
        canvas.text(field_230712_o_, title.func_241878_f(), MARGIN + 4, top + 4, theme.color(Theme.Role.TEXT), false);
        // The filter goes right of the title and is cut to the room left.
        int filterX = MARGIN + 4 + field_230712_o_.func_238414_a_(title) + MARGIN;
        if (filterX < right - 4) {
            canvas.text(field_230712_o_, field_230712_o_.func_238412_a_(
                    Texts.translatable(PALETTE_FILTER_KEY, paletteFilter).getString(),
                    right - 4 - filterX), filterX, top + 4, theme.color(Theme.Role.LINK), false);
        }
        int first = paletteFirst();
        int last = Math.min(rows.size(), first + paletteRoom());
        int hovered = paletteRowAt(mouseX, mouseY);
        for (int i = first; i < last; i++) {
            PaletteRow row = rows.get(i);
            // Rows begin one line below the title, 4 pixels in from the top.
            int y = top + 4 + lineHeight * (1 + i - first);
            if (row.snippet().isEmpty()) {
                canvas.text(field_230712_o_, field_230712_o_.func_238412_a_(row.label(), room),
                        MARGIN + 4, y, theme.color(Theme.Role.STATUS), false);
                continue;
            }
            if (i == paletteRow) {
                canvas.fill(MARGIN + 2, y - 1, right - 2, y + lineHeight - 1, theme.color(Theme.Role.POPUP_SELECTED));
            }
            String label = field_230712_o_.func_238412_a_(row.label(), room);
            canvas.text(field_230712_o_, label, MARGIN + 4, y, theme.color(Theme.Role.TEXT), false);
            int x = MARGIN + 4 + field_230712_o_.func_78256_a(label) + MARGIN;
            if (!row.summary().isEmpty() && x < right - 4) {
                canvas.text(field_230712_o_, field_230712_o_.func_238412_a_(row.summary(), right - 4 - x),
                        x, y, theme.color(i == paletteRow ? Theme.Role.TEXT : Theme.Role.COMMENT), false);
            }
            // The hovered row shows its full label and summary wrapped to at least 120 pixels or
            // half of field_230708_k_.
            if (i == hovered) {
                // The hovered row's full label and summary, wrapped.
                IFormattableTextComponent card = Texts.literal(row.label());
                if (!row.summary().isEmpty()) {
                    card.func_240702_b_("\n").func_240702_b_(row.summary());
                }
                canvas.tooltip(field_230712_o_, field_230712_o_.func_238425_b_(card, Math.max(120, field_230708_k_ / 2)),
                        mouseX, mouseY);
            }
        }
        canvas.text(field_230712_o_, Texts.translatable(PALETTE_HINT_KEY).func_241878_f(),
                MARGIN + 4, bottom - lineHeight, theme.color(Theme.Role.STATUS), false);
    }

    /** Palette rows that fit between the title and the hint. */
    private int paletteRoom() {
        // Rows between the title and the hint line: two of the fitting lines are taken by them.
        return Math.max(1, (sheetBottom() - textTop() - 4) / lineHeight() - 2);
    }

    /** The first palette row shown, keeping the selected row in view. */
    private int paletteFirst() {
        // Example: 10 rows of room with row 15 selected and top 0 clamp to 6, making row 15 the
        // last visible.
        return Numbers.clamp(paletteTop, Math.max(0, paletteRow - paletteRoom() + 1), Math.max(0, paletteRow));
    }

    private int paletteRowAt(double mouseX, double mouseY) {
        List<PaletteRow> rows = palette;
        // Hits start one pixel above the first row's text, where its highlight begins.
        int offset = (int) Math.floor(mouseY) - (textTop() + 3 + lineHeight());
        if (rows == null || mouseX < MARGIN || mouseX >= field_230708_k_ - MARGIN || offset < 0) {
            return -1;
        }
        int index = paletteFirst() + offset / lineHeight();
        // Only offsets inside the visible rows and existing indexes hit a row.
        return offset / lineHeight() < paletteRoom() && index < rows.size() ? index : -1;
    }

    private void drawSheet(Canvas canvas) {
        List<List<KeyDecoder.Shortcut>> pages = sheetPages();
        // The page is clamped, since the page count can shrink while the sheet stays open.
        int page = Math.min(sheetPage, pages.size() - 1);
        int top = textTop();
        int bottom = sheetBottom();
        int lineHeight = lineHeight();
        canvas.fill(MARGIN, top, field_230708_k_ - MARGIN, bottom, theme.color(Theme.Role.PANEL));
        canvas.text(field_230712_o_,
                Texts.translatable(SHEET_TITLE_KEY, page + 1, pages.size()).func_241878_f(),
                MARGIN + 4, top + 4, theme.color(Theme.Role.TEXT), false);
        int y = top + 4 + lineHeight;
        // Each shortcut takes as many lines as its wrapped description.
        for (KeyDecoder.Shortcut row : pages.get(page)) {
            canvas.text(field_230712_o_, Texts.literal(row.chord()).func_241878_f(),
                    MARGIN + 4, y, theme.color(Theme.Role.STATUS), false);
            for (var line : sheetEffect(row)) {
                canvas.text(field_230712_o_, line, MARGIN + 4 + SHEET_CHORD_WIDTH, y, theme.color(Theme.Role.TEXT), false);
                y += lineHeight;
            }
        }
        canvas.text(field_230712_o_, Texts.translatable(SHEET_LAYOUT_KEY).func_241878_f(),
                MARGIN + 4, bottom - lineHeight, theme.color(Theme.Role.STATUS), false);
    }

    /** The shortcut sheet split into pages that fit the screen. */
    private List<List<KeyDecoder.Shortcut>> sheetPages() {
        // Same room as the palette: fitting lines less the title and the layout note.
        int room = Math.max(1, (sheetBottom() - textTop() - 4) / lineHeight() - 2);
        List<List<KeyDecoder.Shortcut>> pages = new ArrayList<>();
        List<KeyDecoder.Shortcut> page = new ArrayList<>();
        int used = 0;
        for (KeyDecoder.Shortcut row : KeyDecoder.sheet(blocksEnabled)) {
            int lines = sheetEffect(row).size();
            // A page closes when the next shortcut would overflow it; a shortcut taller than the
            // room still gets a page of its own.
            if (!page.isEmpty() && used + lines > room) {
                pages.add(page);
                page = new ArrayList<>();
                used = 0;
            }
            page.add(row);
            used += lines;
        }
        pages.add(page);
        return pages;
    }

    /** The shortcut's description, wrapped to the effect column. */
    private List<IReorderingProcessor> sheetEffect(KeyDecoder.Shortcut row) {
        // Descriptions wrap to the sheet width less the shortcut column.
        int width = field_230708_k_ - MARGIN * 2 - 8;
        return field_230712_o_.func_238425_b_(styled(Texts.translatable(row.messageKey()).getString()),
                width - SHEET_CHORD_WIDTH);
    }

    private int sheetBottom() {
        // Overlays reach down to the bottom of the input line.
        return inputTop() + INPUT_HEIGHT;
    }

    /** Highlights the character at the offset when it lies on this line. */
    private void highlightChar(Canvas canvas, String lineText, int lineStart, int lineEnd, int offset, int textLeft, int y) {
        // Offsets outside this line, including −1, draw nothing.
        if (offset < lineStart || offset >= lineEnd) {
            return;
        }
        int x0 = textLeft + textWidth(lineText.substring(0, offset - lineStart));
        int x1 = textLeft + textWidth(lineText.substring(0, offset - lineStart + 1));
        canvas.fill(x0, y - 1, Math.max(x1, x0 + 2), y + lineHeight() - 1, theme.color(Theme.Role.SELECTION));
    }

    /** Draws the line's marker glyph, fold toggle and number. */
    private void drawGutter(Canvas canvas, int line, int y) {
        List<Marker> markers = model().diagnosticsOnLine(line);
        if (!markers.isEmpty()) {
            // An error wins over other markers on the line; otherwise the first marker decides.
            Marker worst = markers.stream().filter(Marker::error).findFirst().orElse(markers.get(0));
            // Markers take the glyph slot before the stop, loop and breakpoint glyphs.
            canvas.text(field_230712_o_, glyphOf(worst), FOLD_X - 6, y, severityColor(worst), false);
        } else if (stopOn(line)) {
            canvas.text(field_230712_o_, "", FOLD_X - 6, y, theme.color(Theme.Role.NOTE), false);
        } else if (loopOn(line)) {
            canvas.text(field_230712_o_, "", FOLD_X - 6, y, theme.color(Theme.Role.WARNING), false);
        } else if (breakpointOn(line)) {
            canvas.text(field_230712_o_, "", FOLD_X - 6, y, theme.color(Theme.Role.ERROR), false);
        }
        if (model().folds().isFoldable(line)) {
            String glyph = model().folds().isFolded(line) ? "+" : "-";
            drawText(canvas, glyph, FOLD_X, y, theme.color(Theme.Role.LINE_NUMBER));
        }
        String number = Integer.toString(line + 1);
        // Line numbers are one-based and right-aligned 4 pixels before the gutter's end.
        drawText(canvas, number, gutterWidth() - 4 - textWidth(number), y, theme.color(Theme.Role.LINE_NUMBER));
    }

    private static String glyphOf(Marker marker) {
        return marker.error() ? "" : marker.code().startsWith("") ? "!" : "";
    }

    private int severityColor(Marker marker) {
        return theme.color(marker.error() ? Theme.Role.ERROR : marker.code().startsWith("") ? Theme.Role.WARNING : Theme.Role.NOTE);
    }

    /** Draws the line span by span in the highlighter's colours. */
    private void drawLine(Canvas canvas, int line, String lineText, int lineStart, int lineEnd, int textLeft, int y) {
        int x = textLeft;
        int cursor = lineStart;
        // Spans are drawn in their style colours; text between spans only advances x without being
        // drawn.
        for (Highlighter.StyledSpan span : model().spansOnLine(line)) {
            int from = Math.max(span.start(), lineStart);
            int to = Math.min(span.end(), lineEnd);
            if (from > cursor) {
                x += textWidth(lineText.substring(cursor - lineStart, from - lineStart));
            }
            String piece = lineText.substring(from - lineStart, to - lineStart);
            drawText(canvas, piece, x, y, theme.color(span.style()));
            x += textWidth(piece);
            cursor = to;
        }
        // Text after the last span is drawn as an identifier.
        if (cursor < lineEnd) {
            drawText(canvas, lineText.substring(cursor - lineStart), x, y, theme.color(Highlighter.Style.IDENTIFIER));
        }
    }

    /** Underlines each diagnostic's range in its severity colour. */
    private void drawUnderlines(Canvas canvas, int line, String lineText, int textLeft, int y) {
        for (Marker marker : model().diagnosticsOnLine(line)) {
            // Column and end are clamped to the line, so a marker past the end sits at it.
            int column = Math.min(marker.column(), lineText.length());
            int end = Math.min(column + marker.length(), lineText.length());
            int x0 = textLeft + textWidth(lineText.substring(0, column));
            // At least 3 pixels wide, so zero-length markers stay visible.
            int x1 = Math.max(x0 + UNDERLINE_MIN, x0 + textWidth(lineText.substring(column, end)));
            int underlineY = y + field_230712_o_.field_78288_b - 1;
            canvas.fill(x0, underlineY, x1, underlineY + 1, severityColor(marker));
        }
    }

    /** Draws the selected diagnostic's details; the codex line is underlined as a link. */
    private void drawPanel(Canvas canvas) {
        // Draws nothing while the panel has no rows or no diagnostic is selected.
        int rows = panelRows();
        Optional<Marker> selected = selectedMarker();
        if (rows == 0 || selected.isEmpty()) {
            return;
        }
        Marker marker = selected.get();
        int top = textBottom();
        int bottom = top + panelHeight();
        canvas.fill(MARGIN, top, field_230708_k_ - MARGIN, bottom, theme.color(Theme.Role.PANEL));
        if (region == Region.PANEL) {
            canvas.outline(MARGIN, top, field_230708_k_ - MARGIN * 2, bottom - top, theme.color(Theme.Role.FOCUS));
        }
        float scale = settings.fontScale();
        List<String> lines = panelRows(marker);
        // The codex row is found among the wrapped lines by its label and drawn as a link.
        int codex = DiagnosticPanel.codexLine(lines, codexLabel());
        int innerWidth = panelInnerWidth();
        canvas.clip(MARGIN + 1, top + 1, field_230708_k_ - MARGIN - 1, bottom - 1);
        canvas.push();
        canvas.translate(MARGIN + 2, top + 2);
        canvas.scale(scale, scale);
        for (int row = 0; row < rows; row++) {
            String line = clip(lines.get(row), innerWidth);
            // Rows are one font height apart in unscaled units.
            int y = row * field_230712_o_.field_78288_b;
            // The first row takes the marker's severity colour.
            int color = row == 0 ? severityColor(marker)
                    : row == codex ? theme.color(Theme.Role.LINK) : theme.color(Theme.Role.TEXT);
            drawText(canvas, line, 0, y, color);
            if (row == codex) {
                int width = textWidth(line);
                canvas.fill(0, y + field_230712_o_.field_78288_b - 1, width, y + field_230712_o_.field_78288_b, color);
            }
        }
        canvas.pop();
        canvas.unclip();
    }

    /**
     * Draws the caret position and, after it, a timed status message, a locked word's unlock hint,
     * the selected diagnostic, or the machine state.
     */
    private void drawStatus(Canvas canvas) {
        int y = field_230709_l_ - bottomBar() + 3;
        // Reset each frame, so the hardware tooltip works only while the state is drawn.
        stateLeft = Integer.MAX_VALUE;
        // Dirty mark and caret position lead the status row.
        String status = (model().isDirty() ? "* " : "") + model().caret();
        int x = MARGIN + field_230712_o_.func_78256_a(status) + MARGIN;
        int room = field_230708_k_ - MARGIN - x;
        ITextComponent statusText = this.statusText;
        // A message wider than the room wraps over the whole width, growing upward, and replaces
        // the caret position while shown.
        if (statusText != null && field_230712_o_.func_238414_a_(statusText) > room) {
            // A message too long for the line is wrapped over the full width, growing upward.
            List<IReorderingProcessor> lines = field_230712_o_.func_238425_b_(statusText, field_230708_k_ - MARGIN * 2);
            int top = y - (lines.size() - 1) * field_230712_o_.field_78288_b;
            canvas.fill(MARGIN, top - 2, field_230708_k_ - MARGIN, y + field_230712_o_.field_78288_b,
                    theme.color(Theme.Role.PANEL));
            for (int row = 0; row < lines.size(); row++) {
                canvas.text(field_230712_o_, lines.get(row), MARGIN, top + row * field_230712_o_.field_78288_b,
                        theme.color(Theme.Role.TEXT), false);
            }
        } else {
            canvas.text(field_230712_o_, status, MARGIN, y, theme.color(Theme.Role.STATUS), false);
            if (statusText != null) {
                canvas.text(field_230712_o_, statusText.func_241878_f(), x, y, theme.color(Theme.Role.TEXT), false);
            } else {
                // Without a message, a locked word at the caret shows its unlock hint first.
                Optional<LockedWords.Unlock> locked = lockedAt(model().caretOffset());
                if (locked.isPresent()) {
                    ITextComponent tooltip = Texts.translatable(locked.get().key(), locked.get().argument());
                    canvas.text(field_230712_o_, field_230712_o_.func_238417_a_(tooltip, room).getString(), x, y,
                            theme.color(Theme.Role.LOCKED), false);
                    return;
                }
                // Then the selected diagnostic's first line, then the missing-miner notice, then
                // the machine state.
                Optional<Marker> selected = selectedMarker();
                if (selected.isPresent()) {
                    String message = field_230712_o_.func_238412_a_(DiagnosticPanel.lines(selected.get()).get(0), room);
                    canvas.text(field_230712_o_, message, x, y, severityColor(selected.get()), false);
                } else if (!link.present()) {
                    ITextComponent none = Texts.translatable(NO_MINER_KEY);
                    canvas.text(field_230712_o_, field_230712_o_.func_238417_a_(none, room).getString(), x, y,
                            theme.color(Theme.Role.LOCKED), false);
                    return;
                } else {
                    VisualState visual = link.state().get();
                    // THROTTLED shows the gauge value instead of the state name.
                    ITextComponent state = visual == VisualState.THROTTLED
                            ? Texts.translatable(GAUGE_KEY, link.gauge().getAsInt())
                            : Texts.translatable(STATE_KEY_PREFIX + visual.name().toLowerCase(Locale.ROOT));
                    // The state is right-aligned; its bounds are kept for the hardware tooltip.
                    String text = field_230712_o_.func_238417_a_(state, room).getString();
                    // Right-aligned against the margin; the recorded bounds drive hardwareTooltip.
                    int stateX = field_230708_k_ - MARGIN - field_230712_o_.func_78256_a(text);
                    canvas.text(field_230712_o_, text, stateX, y, theme.color(Theme.Role.STATUS), false);
                    stateLeft = stateX;
                    stateTop = y;
                    ITextComponent idle = Texts.translatable(IDLE_HINT_KEY);
                    // The idle hint appears only when it fits between the caret text and the
                    // state.
                    if (field_230712_o_.func_238414_a_(idle) <= stateX - MARGIN - x) {
                        canvas.text(field_230712_o_, idle.func_241878_f(), x, y, theme.color(Theme.Role.LINE_NUMBER), false);
                    }
                }
            }
        }
    }

    /** The unlock of the locked word at the offset, if any. */
    private Optional<LockedWords.Unlock> lockedAt(int offset) {
        int line = model().buffer().positionAt(offset).line();
        // Span offsets index highlightedText, which equals the model text once draw has caught up.
        for (Highlighter.StyledSpan span : model().spansOnLine(line)) {
            if (span.style() == Highlighter.Style.LOCKED && span.start() <= offset && offset < span.end()) {
                return model().locked().unlockOf(highlightedText.substring(span.start(), span.end()));
            }
        }
        return Optional.empty();
    }

    /** Shows the unlock hint of a locked word under the pointer; returns whether one was shown. */
    private boolean lockedTooltip(Canvas canvas, int mouseX, int mouseY) {
        // Null outside the code or past a line's end.
        TextPosition at = positionAt(mouseX, mouseY);
        if (at == null) {
            return false;
        }
        Optional<LockedWords.Unlock> unlock = lockedAt(model().buffer().lineStart(at.line()) + at.column());
        unlock.ifPresent(u -> canvas.tooltip(field_230712_o_,
                List.of(Texts.translatable(u.key(), u.argument()).func_241878_f()), mouseX, mouseY));
        return unlock.isPresent();
    }

    /** Shows the miner's hardware while the pointer is over the drawn machine state. */
    private void hardwareTooltip(Canvas canvas, int mouseX, int mouseY) {
        // No tooltip over the sheet or palette, nor outside the state's row.
        if (sheetOpen || palette != null || mouseX < stateLeft || mouseX >= field_230708_k_ - MARGIN
                || mouseY < stateTop || mouseY >= stateTop + field_230712_o_.field_78288_b) {
            return;
        }
        canvas.tooltip(field_230712_o_,
                hardwareLines(link.hardware().getAsInt()).stream()
                        .map(ITextComponent::func_241878_f).toList(), mouseX, mouseY);
    }

    /** One line per upgrade with its tier; nothing when no hardware is reported. */
    static List<ITextComponent> hardwareLines(int packed) {
        // A packed value of zero means no hardware and gives no lines.
        if (packed == 0) {
            return List.of();
        }
        List<ITextComponent> lines = new ArrayList<>();
        for (Upgrade kind : Upgrade.values()) {
            // Each upgrade kind reads its tier from the packed value and gives a line with the
            // tier.
            int tier = kind.tier(packed);
            lines.add(Texts.translatable(HARDWARE_KEY_PREFIX + kind.name().toLowerCase(Locale.ROOT),
                    tier, kind.line(tier)));
        }
        return lines;
    }

    /** The text position under the pointer, or {@code null} outside the text or past the end of a line. */
    private @Nullable TextPosition positionAt(int mouseX, int mouseY) {
        // Null when the code is hidden or the pointer is outside the code pane horizontally.
        if (!codeShown() || mouseX < codeLeft() || mouseX >= textRight()) {
            return null;
        }
        int line = lineAt(mouseY);
        // Converted to unscaled x relative to the text start; the gutter gives a negative value.
        int localX = (int) ((mouseX - codeLeft()) / settings.fontScale()) - textLeft();
        if (line < 0 || localX < 0) {
            return null;
        }
        String lineText = model().buffer().line(line);
        int column = clip(lineText, localX).length();
        // A column at the line's end means the pointer is past the text.
        return column < lineText.length() ? new TextPosition(line, column) : null;
    }

    private @Nullable ITextComponent hoverText() {
        TextPosition at = positionAt(hoverX, hoverY);
        if (at == null) {
            return null;
        }
        // Null when the model has no hover for the position.
        return model().hover(at).map(this::hoverLines).orElse(null);
    }

    /** The hover's heading line, followed by a symbol's documentation when there is any. */
    private ITextComponent hoverLines(Hover hover) {
        String head;
        // The heading depends on the hover kind; a kind not handled here throws.
        if (hover instanceof Hover.SymbolHover symbol) {
            head = symbol.header() == null
                    ? symbol.declaration() : symbol.declaration() + symbol.header();
        } else if (hover instanceof Hover.MemberHover member) {
            head = member.record() + member.declaration();
        } else if (hover instanceof Hover.MacroHover macro) {
            head = macro.defineLine();
        } else if (hover instanceof Hover.TagHover tag) {
            head = tag.kind().name().toLowerCase(Locale.ROOT) + tag.name();
        } else {
            throw new IllegalStateException(hover.getClass().getName());
        }
        IFormattableTextComponent text = Texts.literal(head);
        // Only symbol hovers add a documentation line, in the comment colour.
        if (hover instanceof Hover.SymbolHover symbol) {
            symbol.documentation()
                    .flatMap(key -> model().documentation(key, locale.code()))
                    .ifPresent(summary -> text.func_240702_b_("\n").func_230529_a_(
                            Texts.literal(summary).func_240700_a_(
                                    style -> style.func_240718_a_(Color.func_240743_a_(theme.color(Theme.Role.COMMENT))))));
        }
        return text;
    }

    /**
     * Draws the signature help above the caret, or below when there is no room; when a signature is
     * expected but unknown, says so.
     */
    private void drawSignature(Canvas canvas) {
        Optional<SignatureHelp> help = model().signature();
        Optional<String> summary = Optional.empty();
        ITextComponent line;
        if (help.isPresent()) {
            // The active parameter is bold and underlined.
            List<SignatureText.Span> shape = SignatureText.spans(help.get());
            IFormattableTextComponent signature = Texts.empty();
            for (SignatureText.Span span : shape) {
                signature.func_230529_a_(Texts.literal(span.text()).func_240700_a_(
                        style -> style.func_240718_a_(Color.func_240743_a_(theme.color(Theme.Role.TEXT)))
                                .func_240713_a_(span.active())
                                .func_244282_c(span.active())));
            }
            line = signature;
            // A documented signature adds a summary line below, in the current locale.
            summary = help.get().signature().documentation()
                    .flatMap(key -> model().documentation(key, locale.code()));
        } else if (model().signatureMissing()) {
            line = messages().literal(NO_SIGNATURE_KEY, Map.of())
                    .func_240700_a_(style -> style.func_240718_a_(Color.func_240743_a_(theme.color(Theme.Role.LOCKED))));
        } else {
            // With neither help nor a missing signature, nothing is drawn.
            return;
        }
        TextPosition caret = model().caret();
        float scale = settings.fontScale();
        int lineHeight = lineHeight();
        // Two rows with a summary, otherwise one.
        int rows = summary.isPresent() ? 2 : 1;
        int popupWidth = Math.max(field_230712_o_.func_238414_a_(line),
                summary.map(field_230712_o_::func_78256_a).orElse(0)) + MARGIN / 2;
        int caretX = textLeft() + textWidth(model().buffer().line(caret.line()).substring(0, caret.column()));
        // Starts at the caret but stays inside the code's left edge and the screen's right margin.
        int x = Math.max(codeLeft(), Math.min(field_230708_k_ - MARGIN - popupWidth,
                codeLeft() + Math.round(caretX * scale)));
        int caretTop = textTop() + Math.round((rowOf(caret.line()) - firstLine) * lineHeight * scale);
        // Above the caret when it fits under the text top; otherwise one scaled line below the
        // caret row.
        int y = caretTop - rows * lineHeight;
        if (y < textTop()) {
            y = caretTop + Math.round(lineHeight * scale);
        }
        canvas.fill(x, y, x + popupWidth, y + rows * lineHeight, theme.color(Theme.Role.POPUP));
        canvas.text(field_230712_o_, line.func_241878_f(), x + MARGIN / 4, y + 1, theme.color(Theme.Role.TEXT), false);
        if (summary.isPresent()) {
            canvas.text(field_230712_o_, summary.get(), x + MARGIN / 4,
                    y + 1 + lineHeight, theme.color(Theme.Role.COMMENT), false);
        }
    }

    private void drawConsole(Canvas canvas) {
        if (!consoleShown) {
            return;
        }
        // Console sits between the status row and the input line.
        int top = consoleTop();
        int bottom = top + consoleHeight();
        canvas.fill(MARGIN, top, field_230708_k_ - MARGIN, bottom, theme.color(Theme.Role.PANEL));
        if (region == Region.CONSOLE) {
            canvas.outline(MARGIN, top, field_230708_k_ - MARGIN * 2, bottom - top, theme.color(Theme.Role.FOCUS));
        }
        int y = top + 2;
        canvas.text(field_230712_o_, Texts.translatable(CONSOLE_TITLE_KEY).func_241878_f(),
                MARGIN + 2, y, theme.color(Theme.Role.STATUS), false);
        int room = field_230708_k_ - MARGIN * 2 - 4;
        ConsolePanel console = ConsolePanel.shared();
        List<ConsolePanel.Line> visible = console.visible(consoleRows());
        // The row of the line being read with the arrow keys.
        int read = visible.size() - 1 - (console.reading() - console.scroll());
        for (int row = 0; row < visible.size(); row++) {
            ConsolePanel.Line line = visible.get(row);
            y += field_230712_o_.field_78288_b;
            if (region == Region.CONSOLE && row == read) {
                canvas.outline(MARGIN + 1, y - 1, room + 2, field_230712_o_.field_78288_b, theme.color(Theme.Role.FOCUS));
            }
            // Stderr lines are prefixed and coloured as errors; stdin echoes use the note colour.
            String text = line.kind() == ConsolePanel.Kind.STDERR ? "[stderr] " + line.text() : line.text();
            int color = switch (line.kind()) {
                case STDOUT -> theme.color(Theme.Role.TEXT);
                case STDERR -> theme.color(Theme.Role.ERROR);
                case STDIN -> theme.color(Theme.Role.NOTE);
            };
            canvas.text(field_230712_o_, field_230712_o_.func_238412_a_(text, room), MARGIN + 2, y, color, false);
        }
    }

    private void drawInput(Canvas canvas) {
        int y = inputTop();
        // The box is drawn dimmed while the program does not accept input.
        boolean enabled = ConsolePanel.shared().inputEnabled();
        canvas.fill(MARGIN, y, field_230708_k_ - MARGIN, y + INPUT_HEIGHT,
                theme.color(enabled ? Theme.Role.INPUT_BOX : Theme.Role.PANEL));
        if (input.focused()) {
            canvas.outline(MARGIN, y, field_230708_k_ - MARGIN * 2, INPUT_HEIGHT, theme.color(Theme.Role.FOCUS));
        }
        String text = input.text();
        // An empty unfocused line shows a placeholder depending on whether input is accepted.
        if (text.isEmpty() && !input.focused()) {
            canvas.text(field_230712_o_,
                    Texts.translatable(enabled ? CONSOLE_PROMPT_KEY : INPUT_KEY).func_241878_f(),
                    MARGIN + 3, y + 3, theme.color(enabled ? Theme.Role.LINE_NUMBER : Theme.Role.LOCKED), false);
            return;
        }
        canvas.text(field_230712_o_, text, MARGIN + 3, y + 3, theme.color(Theme.Role.TEXT), false);
        if (input.focused()) {
            // The caret sits at the end of the text.
            int x = MARGIN + 3 + field_230712_o_.func_78256_a(text);
            canvas.fill(x, y + 2, x + 1, y + INPUT_HEIGHT - 2, theme.color(Theme.Role.CARET));
        }
    }

    private static String itemLabel(CompletionItem item) {
        // Detail follows the label after two spaces when present.
        return item.label() + (item.detail().isEmpty() ? "" : "  " + item.detail());
    }

    /**
     * Draws the completion popup below the caret, or above it when there is more room there, and
     * records where the documentation link was drawn.
     */
    private void drawCompletion(Canvas canvas) {
        // Reset each frame, so a closed popup leaves no clickable link.
        docLink = null;
        Optional<EditorModel.Completion> completion = model().completion();
        if (completion.isEmpty()) {
            return;
        }
        List<CompletionItem> items = completion.get().list().items();
        int selected = completion.get().selected();
        @Nullable String summary = completion.get().selectedItem().documentation()
                .flatMap(key -> model().documentation(key, locale.code())).orElse(null);
        // Positions are in screen pixels; the popup itself is drawn at the font scale.
        float scale = settings.fontScale();
        int lineHeight = lineHeight();
        TextPosition caret = model().caret();
        int caretRow = rowOf(caret.line()) - firstLine;
        int caretTop = textTop() + Math.round(caretRow * lineHeight * scale);
        int caretBottom = textTop() + Math.round((caretRow + 1) * lineHeight * scale);
        int summaryRows = summary == null ? 0 : 1;
        int below = textBottom() - caretBottom;
        int above = caretTop - textTop();
        // Opens upward only when below is too short and above is larger: 8 rows of 11 pixels need
        // 88, so below 50 and above 120 open upward.
        boolean up = (Math.min(POPUP_ROWS, items.size()) + summaryRows) * lineHeight * scale > below
                && above > below;
        // Visible rows fit the chosen side less the summary row, at most 8 and at least 1.
        int visible = Math.max(1, Math.min(POPUP_ROWS, (int) ((up ? above : below) / (lineHeight * scale)) - summaryRows));
        // Keeps the selected item about in the middle without passing the list's end: 20 items
        // with selection 15 and 8 visible start at 11.
        int first = Math.max(0, Math.min(selected - visible / 2, items.size() - visible));
        int itemRows = Math.min(visible, items.size() - first);
        // Wide enough for the longest label, but no wider than the screen.
        int popupWidth = POPUP_WIDTH;
        for (CompletionItem item : items) {
            if (!item.isLockedSummary()) {
                popupWidth = Math.max(popupWidth, field_230712_o_.func_78256_a(itemLabel(item)) + MARGIN / 2);
            }
        }
        // The popup never gets wider than the screen minus margins, in unscaled units.
        popupWidth = Math.min(popupWidth, (int) ((field_230708_k_ - MARGIN * 2) / scale));
        List<List<IReorderingProcessor>> labels = new ArrayList<>();
        int itemLines = 0;
        for (int row = 0; row < itemRows; row++) {
            CompletionItem item = items.get(first + row);
            List<IReorderingProcessor> label;
            // The locked summary row wraps over several lines; other rows are cut to one.
            if (item.isLockedSummary()) {
                label = field_230712_o_.func_238425_b_(
                        Texts.literal(messages().text(LOCKED_SUMMARY_KEY, Map.of("count", item.lockedCount()))),
                        popupWidth - MARGIN / 2);
            } else {
                label = List.of(Texts.literal(field_230712_o_.func_238412_a_(itemLabel(item), popupWidth - MARGIN / 2))
                        .func_241878_f());
            }
            labels.add(label);
            itemLines += labels.get(row).size();
        }
        // Total lines include the wrapped locked summary and the doc line.
        int rows = itemLines + summaryRows;

        int screenWidth = Math.round(popupWidth * scale);
        int screenHeight = Math.round(rows * lineHeight * scale);
        int caretX = textLeft() + textWidth(model().buffer().line(caret.line()).substring(0, caret.column()));
        int x = Math.max(codeLeft(), Math.min(field_230708_k_ - MARGIN - screenWidth,
                codeLeft() + Math.round(caretX * scale)));
        // An upward popup ends at the caret top but not above the text top.
        int y = up ? Math.max(textTop(), caretTop - screenHeight) : caretBottom;

        canvas.push();
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        canvas.fill(0, 0, popupWidth, rows * lineHeight, theme.color(Theme.Role.POPUP));
        if (summary != null) {
            int top = itemLines * lineHeight;
            // The doc link's bounds in screen pixels, in the order mouseClicked reads them.
            docLink = new int[] {x, y + Math.round(top * scale), y + Math.round((top + lineHeight) * scale),
                    x + screenWidth};
            canvas.text(field_230712_o_, field_230712_o_.func_238412_a_(summary, popupWidth - MARGIN / 2),
                    MARGIN / 4, top + 1, theme.color(Theme.Role.LINK), false);
        }
        int rowY = 0;
        for (int row = 0; row < itemRows; row++) {
            List<IReorderingProcessor> label = labels.get(row);
            // The selected item's highlight covers all its wrapped lines.
            if (first + row == selected) {
                canvas.fill(0, rowY, popupWidth, rowY + label.size() * lineHeight,
                        theme.color(Theme.Role.POPUP_SELECTED));
            }
            int color = items.get(first + row).isLockedSummary()
                    ? theme.color(Theme.Role.LINK) : theme.color(Theme.Role.TEXT);
            for (IReorderingProcessor line : label) {
                canvas.text(field_230712_o_, line, MARGIN / 4, rowY + 1, color, false);
                rowY += lineHeight;
            }
        }
        canvas.pop();
    }
}
