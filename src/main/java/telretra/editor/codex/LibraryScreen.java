package telretra.editor.codex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.Snippet;
import telretra.content.pack.ContentPack;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.gui.WrappedText;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;
import telretra.editor.screen.TelretraStyle;
import telretra.i18n.MessageKey;

/**
 * The library: every snippet in the pack, known and locked alike.
 *
 * <p>Locked rows show only that they are locked. Known rows open to show their code, what the
 * code is for, the behaviour model it belongs to, and a button that puts it on the clipboard.
 */
public final class LibraryScreen extends HubScreen {
    public static final String TITLE_KEY = "ui.telretra.library.title";
    public static final String OPEN_KEY = "ui.telretra.library.open";
    public static final String COUNT_KEY = "ui.telretra.library.count";
    public static final String HINT_KEY = "ui.telretra.library.hint";
    public static final String COPY_KEY = "ui.telretra.library.copy";
    public static final String COPIED_KEY = "ui.telretra.library.copied";
    public static final String UNKNOWN_KEY = "ui.telretra.library.unknown";
    public static final String LOCKED_KEY = "ui.telretra.library.locked";
    public static final String ANY_MODEL_KEY = "ui.telretra.library.any_model";
    public static final String MODULE_KEY = "ui.telretra.library.module";

    /** The base model; snippets for it are tagged as fitting any model. */
    private static final ContentId BASE_KIT = new ContentId("telretra", "miner");

    private static final int MARGIN = 8;
    private static final int BUTTON_WIDTH = 90;
    private static final int BUTTON_HEIGHT = 20;
    private static final int SWITCH_WIDTH = 140;
    private static final int ROWS_Y = 28;
    private static final int GAP = 4;

    /** One library line; {@code code} is empty when the file could not be read. */
    public record Entry(String id,
                        String title,
                        String text,
                        String code,
                        @Nullable String module,
                        boolean known) {}

    /** The pack the code cache below was read from. */
    private static @Nullable ContentPack codesPack;
    /** Snippet files read once (id to the code inside), not on every rebuild — reads touch disk. */
    private static Map<ContentId, String> codes = new HashMap<>();

    private final List<Entry> entries;
    private final Runnable back;

    /** The row whose code is open; {@code null} when every row is folded shut. */
    private @Nullable String open;

    /** The row the player last folded open or shut; the focus to restore after a rebuild. */
    private @Nullable String toggled;
    private @Nullable ScrollPanel list;

    public LibraryScreen(List<Entry> entries, Runnable back, Hub hub) {
        super(Texts.translatable(TITLE_KEY), HubTab.CODEX, hub);
        // Copied, so later changes to the caller's list cannot alter the rows between rebuilds.
        this.entries = List.copyOf(entries);
        this.back = back;
    }

    /**
     * The library for {@code learned}: known snippets first, locked ones after, each group
     * sorted by title. Starter snippets count as known.
     */
    public static List<Entry> entries(ContentPack pack,
                                       Set<String> learned,
                                       Function<MessageKey, String> render) {
        // Learned ids are matched as strings, in the form the snippet id takes from toString.
        return pack.snippets().values().stream()
                .map(snippet -> new Entry(
                        snippet.id().toString(),
                        render.apply(snippet.title()),
                        render.apply(snippet.text()),
                        code(pack, snippet),
                        module(pack, snippet, render),
                        snippet.rarity() == Snippet.Rarity.STARTER || learned.contains(snippet.id().toString())))
                // Sorting on the negated known flag puts every known line before every locked
                // one; within each group the lines stay alphabetical.
                .sorted(Comparator
                        .comparing((Entry entry) -> !entry.known())
                        .thenComparing(Entry::title))
                .toList();
    }

    /** The snippet's code, read once per pack. */
    private static synchronized String code(ContentPack pack, Snippet snippet) {
        // The cache holds one pack at a time, compared by identity. Any other pack instance drops
        // every cached code, and a fresh map is swapped in rather than the old one cleared. Both
        // fields change under the class lock, so a lookup never pairs one pack with another's map.
        if (pack != codesPack) {
            codesPack = pack;
            codes = new HashMap<>();
        }
        // A failed read is cached as the empty string like any other result, so it is not retried
        // until the pack changes.
        return codes.computeIfAbsent(snippet.id(), id -> read(pack, snippet));
    }

    /**
     * Reads every snippet ahead of time, so {@link #code} finds them cached instead of reading
     * one when a row is first built. The cache holds a single pack, so the caller must pass the
     * pack the screen opens over.
     */
    public static void warm(ContentPack pack) {
        // Reads through the same cached path as row building, so passing a different pack here
        // swaps the cache away from the one the screen uses.
        pack.snippets().values().forEach(snippet -> code(pack, snippet));
    }

    private static String read(ContentPack pack, Snippet snippet) {
        try {
            String raw = RuntimeCompat.filesReadString(
                    pack.contentRoot(snippet.id().namespace()).resolve(snippet.codeFile()),
                    StandardCharsets.UTF_8);
            // Line endings become bare "\n" so the shown and copied code match on every platform;
            // "a\r\nb" becomes "a\nb".
            return raw.replace("\r\n", "\n");
        } catch (IOException e) {
            // An unreadable file still gives a row that opens. Its code area is then empty, and
            // the copy button puts the empty string on the clipboard.
            return "";
        }
    }

    /** The behaviour model a snippet belongs to, or {@code null} when it fits any model. */
    private static @Nullable String module(ContentPack pack, Snippet snippet,
                                            Function<MessageKey, String> render) {
        ContentId model = snippet.model();
        // A snippet with no model is tagged like one for the base model.
        if (model == null || model.equals(BASE_KIT)) {
            return null;
        }
        AutomatonDefinition kit = pack.automata().get(model);
        // A model missing from the pack's automata still shows, as its raw id.
        return kit == null ? model.toString() : render.apply(kit.display());
    }

    @Override
    protected void func_231160_c_() {
        // The rows below are rebuilt wholesale on every init, list included, so the scroll is
        // banked before anything is replaced.
        ScrollPanel before = list;
        double scroll = before == null ? 0 : before.scroll();

        addTabBar();

        // The y of the bottom button row; the list ends GAP above it.
        int bottom = field_230709_l_ - MARGIN - BUTTON_HEIGHT;
        add(PushButton.builder(Texts.translatable("ui.telretra.codex.back"), back)
                .bounds(MARGIN, bottom, BUTTON_WIDTH, BUTTON_HEIGHT).build());

        if (CodeSamples.offered()) {
            add(CodeSamples.button(MARGIN + BUTTON_WIDTH + GAP, bottom,
                    SWITCH_WIDTH, BUTTON_HEIGHT, this::rebuild));
        }

        // Ten pixels narrower than the space between margins; at width 320 a row is 320 - 16 - 10
        // = 294.
        int rowWidth = field_230708_k_ - 2 * MARGIN - 10;
        LinearBox rows = LinearBox.vertical().spacing(GAP);
        long known = entries.stream().filter(Entry::known).count();
        rows.add(text(TelretraStyle.heading(Texts.translatable(COUNT_KEY, known, entries.size()))
                .func_230529_a_(new StringTextComponent("\n"))
                .func_230529_a_(Texts.translatable(HINT_KEY).func_240699_a_(TextFormatting.WHITE)),
                rowWidth));

        PushButton focused = null;
        for (Entry entry : entries) {
            if (!entry.known()) {
                // A locked line reveals nothing of its snippet.
                PushButton locked = rows.add(PushButton.builder(
                        Texts.translatable(UNKNOWN_KEY).func_240699_a_(TextFormatting.GRAY),
                        () -> {})
                        .bounds(0, 0, rowWidth, BUTTON_HEIGHT)
                        .tooltip(Texts.translatable(LOCKED_KEY))
                        .build());
                // Disabled, so a locked row can neither be pressed nor toggled open.
                locked.setActive(false);
                continue;
            }
            PushButton row = rows.add(PushButton.builder(Texts.literal(entry.title()),
                    () -> toggle(entry.id()))
                    .bounds(0, 0, rowWidth, BUTTON_HEIGHT)
                    .tooltip(tag(entry))
                    .build());
            // Recorded whether the press opened or shut the row, so focus returns to it either
            // way.
            if (entry.id().equals(toggled)) {
                focused = row;
            }
            // Only one row is ever open, because open holds a single id.
            if (entry.id().equals(open)) {
                rows.add(text(tag(entry).func_230532_e_().func_240699_a_(TextFormatting.GOLD)
                        .func_230529_a_(new StringTextComponent("\n"))
                        .func_230529_a_(Texts.literal(entry.text()).func_240699_a_(TextFormatting.WHITE)),
                        rowWidth));
                if (CodeSamples.showsBlocks()) {
                    rows.add(CodeSamples.blocks(entry.code(), "", field_230712_o_, rowWidth,
                            Mc.language(field_230706_i_)));
                } else {
                    rows.add(text(Texts.literal(entry.code()).func_240699_a_(TextFormatting.GRAY), rowWidth));
                }
                // Built anew on each rebuild, so the copied label goes back to the copy label
                // after any toggle.
                rows.add(new CopyButton(entry.code()));
            }
        }

        // Kept at least 1 so a very short screen still gets a valid panel; at height 240, bottom
        // is 212 and the list is 212 - 4 - 28 = 180 high.
        ScrollPanel body = new ScrollPanel(rows, Math.max(1, bottom - GAP - ROWS_Y));
        body.setMinWidth(rowWidth);
        body.arrange(MARGIN, ROWS_Y);
        // The tint backs the list itself, two pixels past each of its edges.
        bodyPanel(MARGIN - 2, ROWS_Y - 2, field_230708_k_ - 2 * MARGIN + 4, bottom - GAP - ROWS_Y + 4);
        list = add(body);
        // Restored only after the new rows are added.
        body.setScroll(scroll);

        // Hands focus back to the row the player just toggled.
        if (focused != null) {
            body.focus(focused);
            focus(body);
        }
    }

    @Override
    public void func_231175_as__() {
        back.run();
    }

    @Override
    protected void setInitialFocus() {
        // After a toggle the focus goes to the toggled row instead.
        if (toggled == null) {
            // Null toggled means no row has been pressed since the screen opened.
            super.setInitialFocus();
        }
    }

    private void toggle(String id) {
        toggled = id;
        // Pressing the open row shuts it; pressing another opens that one and shuts the first.
        open = id.equals(open) ? null : id;
        rebuild();
    }

    private static ITextComponent tag(Entry entry) {
        String module = entry.module();
        return module == null
                ? Texts.translatable(ANY_MODEL_KEY)
                : Texts.translatable(MODULE_KEY, module);
    }

    private WrappedText text(ITextComponent text, int width) {
        return new WrappedText(0, 0, text, field_230712_o_).setMaxWidth(width).setFocusable(true);
    }

    /** Puts the open snippet's code on the clipboard. */
    private final class CopyButton extends PushButton {
        private final String code;

        CopyButton(String code) {
            super(0, 0, BUTTON_WIDTH, BUTTON_HEIGHT, Texts.translatable(COPY_KEY));
            this.code = code;
        }

        @Override
        protected void onPress(boolean reverse) {
            // Copies the code captured when the button was built, not whatever row is open later.
            Mc.setClipboard(LibraryScreen.this.field_230706_i_, code);
            setMessage(Texts.translatable(COPIED_KEY));
        }
    }
}
