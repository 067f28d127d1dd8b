package telretra.editor.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.multiplayer.ClientAdvancementManager;
import net.minecraft.client.network.play.ClientPlayNetHandler;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.util.InputMappings;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Util;
import net.minecraft.util.math.BlockPos;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.automaton.MinerEntity;
import telretra.common.automaton.VisualState;
import telretra.common.content.BuiltinContent;
import telretra.common.debug.BlackBoxData;
import telretra.common.mission.ReportData;
import telretra.common.net.Payloads;
import telretra.common.progression.BoardData;
import telretra.common.progression.CodexBlock;
import telretra.common.progression.ProgressSyncData;
import telretra.common.server.CodeScrolls;
import telretra.common.terminal.EditorProfiles;
import telretra.common.terminal.Marker;
import telretra.common.terminal.ProgramCompiler;
import telretra.compat.RuntimeCompat;
import telretra.compat.canvas.AdvancementTab;
import telretra.compat.canvas.ClientHooks;
import telretra.compat.canvas.TelretraKeys;
import telretra.compat.canvas.ToastWindow;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.content.model.CodexEntry;
import telretra.content.model.Quest;
import telretra.content.model.SkillTreeNode;
import telretra.content.pack.ContentPack;
import telretra.editor.codex.CodexIndexModel;
import telretra.editor.codex.CodexIndexScreen;
import telretra.editor.codex.CodexModel;
import telretra.editor.codex.CodexScreen;
import telretra.editor.codex.LibraryScreen;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;
import telretra.editor.hub.QuestsScreen;
import telretra.editor.hub.StatsModel;
import telretra.editor.hub.StatsScreen;
import telretra.editor.model.ConsolePanel;
import telretra.editor.model.MinerLink;
import telretra.editor.model.PaletteRow;
import telretra.editor.net.ClientNet;
import telretra.editor.net.LanguageReporter;
import telretra.editor.progress.MissionBoardModel;
import telretra.editor.progress.MissionBoardScreen;
import telretra.editor.progress.SkillTreeModel;
import telretra.editor.progress.SkillTreeScreen;
import telretra.editor.quest.QuestListModel;
import telretra.editor.report.ReportActions;
import telretra.editor.report.ReportModel;
import telretra.editor.report.ReportScreen;
import telretra.editor.screen.EditorActions;
import telretra.editor.screen.EditorScreen;
import telretra.editor.screen.WorkspaceCompletions;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.profile.LanguageProfile;

/**
 * The client's wiring: keys, screens, and the handlers server packets feed.
 */
public final class TelretraClient {
    private static final KeyBinding OPEN = TelretraKeys.mapping("ui.telretra.hub.key.open", 75);

    /**
     * A dedicated key per hub tab, unbound by default. All exist even when their tab is
     * hidden, so a binding survives the tab coming back.
     */
    private static final Map<HubTab, KeyBinding> TAB_KEYS = tabKeys();

    private static final String NO_SERVER_KEY = "ui.telretra.hub.no_server";

    /**
     * The mod's contact line for the about page; supplies {@code null} until
     * {@link #install} wires one.
     */
    private static Supplier<@Nullable String> contact = () -> null;

    /** A black box a terminal streamed but no editor holds yet to show it in. */
    private static @Nullable BlackBoxData pendingBox;
    /** Client tick {@link #pendingBox} landed on. */
    private static long pendingBoxTick;
    /** A report that overtook its opener across the wire, held for the editor we asked for. */
    private static @Nullable ReportData pendingReport;

    /** Last-synced set of learned snippet ids, for the library and for diffing. */
    private static Set<String> library = RuntimeCompat.setOf();
    /** Whether a LibrarySync has ever been applied, so the first one seeds without notifying. */
    private static boolean librarySynced;

    private TelretraClient() {
    }

    /** Optional per-tick hook, a class named by the {@code telretra.client.probe} system property. */
    private static final @Nullable Consumer<Minecraft> PROBE
            = probe(System.getProperty("telretra.client.probe"));

    private static @Nullable Consumer<Minecraft> probe(final @Nullable String className) {
        if (className == null) {
            return null;
        }
        try {
            // Resolved once when the class loads: an unknown class or missing tick(Minecraft)
            // method throws here and stops class initialisation. The method is invoked with a null
            // receiver, so it must be static.
            final Method tick = Class.forName(className).getMethod("tick", Minecraft.class);

            return client -> {
                try {
                    // An exception thrown by the probe itself arrives wrapped as a reflective
                    // exception and is rethrown unchecked on the client tick.
                    tick.invoke(null, client);
                } catch (final ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            };
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("telretra.client.probe " + className, e);
        }
    }

    /** Register the packet handlers and the codex block's opener. */
    public static void install(final Supplier<@Nullable String> modContact) {
        contact = modContact;
        CodexBlock.setClientOpener(() -> openHub(Minecraft.func_71410_x(), HubTab.CODEX));
        ClientNet.handle(Payloads.OpenEditor.TYPE,
            (p, context) -> openEditor(p.terminal(), p.path(), p.files(), p.profile(),
                p.model(), p.miner(), p.miner() != -1));
        ClientNet.handle(Payloads.Diagnostics.TYPE, (p, context) -> diagnostics(p.markers()));
        ClientNet.handle(Payloads.MissionReport.TYPE, (p, context) -> missionReport(p.data()));
        ClientNet.handle(Payloads.BlackBox.TYPE, (p, context) -> blackBox(p.data()));
        ClientNet.handle(Payloads.ProgressSync.TYPE, (p, context) -> progressSync(p.data()));
        ClientNet.handle(Payloads.QuestSync.TYPE, (p, context) -> questSync(p.done(), p.codex()));
        ClientNet.handle(Payloads.LibrarySync.TYPE, (p, context) -> librarySync(p.learned()));
        ClientNet.handle(Payloads.ConsoleText.TYPE, (p, context) -> consoleText(p.text(), p.stderr()));
        ClientNet.handle(Payloads.OpenSkillTree.TYPE, (p, context) -> openSkillTree());
        ClientNet.handle(Payloads.OpenBoard.TYPE, (p, context) -> openBoard(p.data()));
        ClientNet.handle(Payloads.FileChanged.TYPE,
            (p, context) -> fileChanged(p.terminal(), p.path(), p.text()));
        ClientNet.handle(Payloads.FileRemoved.TYPE,
            (p, context) -> fileRemoved(p.terminal(), p.path()));
    }

    /** Every binding this class owns. */
    public static Collection<KeyBinding> keys() {
        final List<KeyBinding> keys = new ArrayList<>();
        // OPEN comes first, then the tab keys in HubTab order; a new list is built on each call.
        keys.add(OPEN);
        keys.addAll(TAB_KEYS.values());
        return keys;
    }

    /**
     * Whether the server we are connected to has Telretra at all — whether the
     * {@link Payloads.HubOpened} channel can be sent on. {@code false} on a vanilla server,
     * so the hub keys show a hint rather than open a menu whose every button would do nothing.
     */
    static boolean telretraServer() {
        // Asks only whether the client can send on the HubOpened channel; no packet is sent.
        return ClientNet.canSend(Payloads.HubOpened.TYPE);
    }

    /** Ask the server to open the mission board. */
    private static void openBoardRequest() {
        ClientNet.send(new Payloads.OpenBoardRequest());
    }

    /** Ask the server to start one mission — the board's click. */
    private static void startMission(final String missionId) {
        ClientNet.send(new Payloads.StartMission(missionId));
    }

    /**
     * Tell the server a codex entry was read. Guarded by {@link ClientNet#canSend}, so it is
     * a no-op where the server can't receive it.
     */
    private static void codexRead(final String entry) {
        // Without this check, reading the codex on a server that can't receive the packet would
        // still try to send.
        if (ClientNet.canSend(Payloads.CodexRead.TYPE)) {
            ClientNet.send(new Payloads.CodexRead(entry));
        }
    }

    /** Warm the library screen off the main thread after joining. */
    public static void joined() {
        // Runs on the shared background executor, so joining doesn't wait on building the library;
        // with no pack nothing is warmed.
        Util.func_215072_e().execute(() ->
            BuiltinContent.pack().ifPresent(LibraryScreen::warm));
    }

    /** Drop learning state on disconnect so a relog doesn't carry the last session's cache in. */
    public static void disconnected() {
        HubScreen.forget();
        ClientProgress.clear();
        ClientQuests.clear();
        library = RuntimeCompat.setOf();
        // Resetting this makes the next session's first LibrarySync seed silently again.
        librarySynced = false;
        // Pending box and report are dropped so they cannot attach to an editor opened in the next
        // session.
        pendingBox = null;
        pendingReport = null;
        ConsolePanel.shared().clear();
    }

    private static void openEditor(final BlockPos terminal, final String path,
            final Map<String, String> files, final String profileId, final String model,
            final int miner, final boolean linked) {
        final Minecraft client = Minecraft.func_71410_x();
        final LanguageProfile profile = profileOf(client, profileId, model, miner);

        final EditorScreen editor = new EditorScreen(path, files, profile,
            ProgramCompiler.localeOf(Mc.language(client)),
            new WorkspaceCompletions(path, files, profile),
            new PacketActions(terminal),
            new MinerLink(linked, !model.isEmpty(),
                () -> visualOf(client, miner), () -> gaugeOf(client, miner),
                () -> awaitingOf(client, miner), () -> hardwareOf(client, miner)),
            client.field_71412_D.toPath().resolve("config").resolve("telretra-editor.properties"),
            ClientProgress.current().startingLevel(), ClientProgress.current().blocksEnabled());
        editor.setLibrary(libraryRows(client));
        Mc.setScreen(client, editor);

        final @Nullable ReportData held = pendingReport;
        @Nullable BlackBoxData box = pendingBox;
        // Both pending slots are emptied before any check, so a held report or box is consumed by
        // the first editor that opens, whichever terminal it is for.
        pendingReport = null;
        pendingBox = null;
        // A held report for another terminal makes this editor show neither the report nor the
        // box; both are discarded, not re-queued.
        if (held != null && !terminal.equals(BlockPos.func_218283_e(held.terminal()))) {
            box = null;
            
            return;
        }
        // The box is shown before the report is held, so the report waits behind the black box
        // rather than replacing the editor.
        if (box != null) {
            editor.showBlackBox(box);
        }
        if (held != null) {
            final ReportData report = held;

            editor.holdReport(() -> openReport(client, report));
        }

    }

    private static void diagnostics(final List<Marker> markers) {
        final Screen screen = Mc.screen(Minecraft.func_71410_x());
        if (screen instanceof EditorScreen) {
            final EditorScreen editor = (EditorScreen) screen;

            editor.setDiagnostics(markers);
        }

    }

    private static void missionReport(final ReportData data) {
        final Minecraft client = Minecraft.func_71410_x();
        final Runnable open = () -> openReport(client, data);
        final Screen screen = Mc.screen(client);

        if (screen instanceof EditorScreen) {
            final EditorScreen editor = (EditorScreen) screen;
            // While the black box is open the report waits in the editor; otherwise it replaces
            // the editor right away.
            if (editor.blackBoxOpen()) {
                editor.holdReport(open);
            } else {
                open.run();
            }

        } else if (pendingBox == null || clientTick(client) - pendingBoxTick > 1L) {
            pendingBox = null;
            open.run();
        } else {
            pendingReport = data;
            
        }

    }

    private static void blackBox(final BlackBoxData data) {
        final Minecraft client = Minecraft.func_71410_x();
        final Screen screen = Mc.screen(client);

        if (screen instanceof EditorScreen) {
            final EditorScreen editor = (EditorScreen) screen;

            editor.showBlackBox(data);
            
        } else {
            // A newer black box supersedes any report still held, and its tick restarts the
            // one-tick window that missionReport checks.
            pendingBox = data;
            pendingBoxTick = clientTick(client);
            pendingReport = null;
        }
    }

    private static void progressSync(final ProgressSyncData data) {
        final Minecraft client = Minecraft.func_71410_x();

        // Progress is stored first so the rebuilt skill tree reads the new data; the branch and
        // focused node are carried over so the view doesn't jump.
        ClientProgress.set(data);
        if (Mc.screen(client) instanceof SkillTreeScreen) {
            final SkillTreeScreen s = (SkillTreeScreen) Mc.screen(client);
            Mc.setScreen(client, skillTree(client, s.branch(), s.focusedNodeId().orElse(null)));
        }

    }

    private static void questSync(final List<String> done, final List<String> codex) {
        final Minecraft client = Minecraft.func_71410_x();
        final Set<String> fresh = ClientQuests.set(done, codex);

        // Only quests that just finished are toasted; the tree is built after the set is updated,
        // so titles come from the current state.
        if (!fresh.isEmpty()) {
            for (final QuestListModel.Node node : QuestListModel.tree(quests(), ClientQuests.done(), render(client))) {
                if (fresh.contains(node.id().toString())) {
                    toast(client, "ui.telretra.quest.toast", node.title(), QuestsScreen.icon(node));
                }
            }
        }

        // An open quest list is rebuilt to show the new completions; any other screen is left
        // alone.
        if (Mc.screen(client) instanceof QuestsScreen) {
            Mc.setScreen(client, quests(client));
        }
    }

    /**
     * Newly learned snippets arrive as toasts, the snippet's own title and a scroll as the
     * icon. Only ids learned since the last sync are toasted; the first sync only seeds the set.
     */
    private static void librarySync(final List<String> learnedIds) {
        final Minecraft client = Minecraft.func_71410_x();
        final Set<String> learned = RuntimeCompat.setCopyOf(learnedIds);
        // The third argument makes the first sync after connecting or disconnecting only seed the
        // set, so a relog doesn't toast every snippet already learned.
        final Set<String> fresh = ClientQuests.newlyDone(library, learned, librarySynced);

        // The set is replaced before toasting, so later syncs diff against this one even if a
        // toast throws.
        library = learned;
        librarySynced = true;

        final Function<MessageKey, String> render = render(client);
        final ItemStack scroll = CodeScrolls.ITEM.func_190903_i();

        RuntimeCompat.optionalStream(BuiltinContent.pack())
                .flatMap(pack -> pack.snippets().values().stream())
                .filter(snippet -> fresh.contains(snippet.id().toString()))
                .forEach(snippet -> toast(client, "ui.telretra.snippet.toast",
                    render.apply(snippet.title()), scroll));
    }

    /** Program output from a terminal, appended to the shared console. */
    private static void consoleText(final String text, final boolean stderr) {
        ConsolePanel.shared().append(text, stderr);
    }

    /** Open the skill tree on the server's request. */
    private static void openSkillTree() {
        final Minecraft client = Minecraft.func_71410_x();

        Mc.setScreen(client, skillTree(client));
    }

    private static void openBoard(final BoardData data) {
        final Minecraft client = Minecraft.func_71410_x();

        Mc.setScreen(client, new MissionBoardScreen(MissionBoardModel.of(data),
            TelretraClient::startMission, hub(client)));
    }

    /**
     * The server changed a file; an open editor on that terminal picks it up. Any other
     * screen simply misses it.
     */
    private static void fileChanged(final BlockPos terminal, final String path,
            final String text) {
        final Screen screen = Mc.screen(Minecraft.func_71410_x());

        if (screen instanceof EditorScreen) {
            final EditorScreen editor = (EditorScreen) screen;

            // Changes for another terminal are ignored, even with an editor open.
            if (editor.showsTerminal(terminal)) {
                editor.fileChanged(path, text);
            }
        }
    }

    /** A file removed on the server; see {@link #fileChanged}. */
    private static void fileRemoved(final BlockPos terminal, final String path) {
        final Screen screen = Mc.screen(Minecraft.func_71410_x());

        if (screen instanceof EditorScreen) {
            final EditorScreen editor = (EditorScreen) screen;

            // Removals for another terminal are ignored, even with an editor open.
            if (editor.showsTerminal(terminal)) {
                editor.fileRemoved(path);
            }
        }
    }

    /** The per-tab keys in {@link HubTab} order, unbound by default. */
    private static Map<HubTab, KeyBinding> tabKeys() {
        final Map<HubTab, KeyBinding> keys = new EnumMap<>(HubTab.class);
        for (final HubTab tab : HubTab.values()) {
            keys.put(tab,
                TelretraKeys.mapping(tab.keyName(), InputMappings.field_197958_a.func_197937_c()));
        }

        // Read-only, so the set of tab bindings stays fixed after class load.
        return Collections.unmodifiableMap(keys);
    }

    public static void tick(final Minecraft client) {
        LanguageReporter.tick(client);

        if (PROBE != null) {
            PROBE.accept(client);
        }

        // Drain every queued press so none leaks into the next tick.
        boolean pressed = false;
        // Presses are drained every tick, even when a screen is up or no player exists, so queued
        // presses never fire later when the screen closes.
        while (OPEN.func_151468_f()) {
            pressed = true;
        }

        // A tab key's press picks that tab; the last one drained wins.
        @Nullable HubTab requested = null;
        // TAB_KEYS is an EnumMap, so tabs are visited in HubTab order; with several tab keys
        // pressed in one tick, the last tab in that order wins.
        for (final Map.Entry<HubTab, KeyBinding> key : TAB_KEYS.entrySet()) {
            while (key.getValue().func_151468_f()) {
                requested = key.getKey();
            }
        }

        // Open only with no screen up and a player in the world.
        if ((pressed || requested != null) && Mc.screen(client) == null
                && Mc.player(client) != null) {
            // The hub opens on a tab key even when the open key wasn't pressed; a null tab lets
            // HubTab.pick fall back to the remembered one.
            openHub(client, requested);
        }
    }

    /**
     * Open the hub on the requested or remembered tab, or show a hint on a server
     * without Telretra.
     */
    public static void openHub(final Minecraft client, final @Nullable HubTab requested) {
        if (!telretraServer()) {
            final ClientPlayerEntity player = Mc.player(client);

            if (player != null) {
                // The hint goes to the action bar only when a player exists; either way nothing is
                // sent to the server.
                ClientHooks.actionBar(player, Texts.translatable(NO_SERVER_KEY));
            }

            return;
        }

        // The server is told the hub opened before any tab is chosen, including when the chosen
        // tab builds no screen.
        ClientNet.send(new Payloads.HubOpened());

        final List<HubTab> shown = HubTab.shown(ClientProgress.current().storyEnabled());
        final boolean tutorialDone = QuestListModel.tutorialFinished(quests(), ClientQuests.done());
        // The switch has no default, so a new HubTab constant must get a case here or this will
        // not compile.
        final Screen screen = switch (HubTab.pick(requested, HubScreen.last(), shown, tutorialDone)) {
            // The story tab has no local screen; the board opens only when the server answers with
            // OpenBoard, so nothing is set here.
            case STORY -> {
                openBoardRequest();
                yield null;
            }
            case SKILLS -> skillTree(client);
            case CODEX -> codexIndex(client);
            case STATS -> stats(client);
            case QUESTS -> quests(client);
        };

        if (screen != null) {

            Mc.setScreen(client, screen);
        }
    }

    /** The shared hub wiring: the shown tabs, tab switching, the open key and the tab keys. */
    private static Hub hub(final Minecraft client) {
        return new Hub(HubTab.shown(ClientProgress.current().storyEnabled()),
            tab -> openHub(client, tab),
            input -> TelretraKeys.matches(OPEN, input),
            input -> TAB_KEYS.entrySet().stream()
                    .filter(key -> TelretraKeys.matches(key.getValue(), input))
                    .map(Map.Entry::getKey)
                    .findFirst());
    }

    /** The level's game time, or {@code -1} without a level. */
    private static long clientTick(final Minecraft client) {
        final ClientWorld level = Mc.level(client);

        // -1 without a level, so two readings taken with no level differ by 0 and still count as
        // within one tick.
        return level == null ? -1L : level.func_82737_E();
    }

    /** Open the skill tree on its default branch. */
    static SkillTreeScreen skillTree(final Minecraft client) {
        return new SkillTreeScreen(skillTreeModel(client), hub(client));
    }

    /** Open a concrete branch, optionally restoring a node focus. */
    private static SkillTreeScreen skillTree(final Minecraft client, final SkillTreeNode.Tree branch,
            final @Nullable ContentId focus) {
        return new SkillTreeScreen(skillTreeModel(client), branch, focus, hub(client));
    }

    private static SkillTreeModel skillTreeModel(final Minecraft client) {
        final List<SkillTreeNode> nodes = BuiltinContent.pack()
            .map(p -> RuntimeCompat.listCopyOf(p.skillNodes().values()))
            .orElse(RuntimeCompat.listOf());

        final Messages messages = BuiltinContent.messages(ProgramCompiler.localeOf(Mc.language(client)));
        return SkillTreeModel.of(nodes, ClientProgress.current(),
            key -> messages.format(key).orElse(key.toString()));
    }

    private static void openReport(final Minecraft client, final ReportData data) {
        final Screen screen = Mc.screen(client);
        if (screen instanceof EditorScreen) {
            // Close the editor before the report replaces it.
            final EditorScreen editor = (EditorScreen) screen;

            editor.func_231175_as__();
        }

        Mc.setScreen(client, report(client, data));
    }

    /**
     * The report screen for a mission's outcome, with reset, hint, board and, where the
     * report names one, codex actions.
     */
    public static ReportScreen report(final Minecraft client, final ReportData data) {
        final EditorActions actions = new PacketActions(BlockPos.func_218283_e(data.terminal()));
        final ContentId codex = codexId(data.codex());

        return new ReportScreen(ReportModel.of(data), new ReportActions(actions::reset,
            actions::revealHint,
            TelretraClient::openBoardRequest,
            codex == null
                ? null
                : () -> Mc.setScreen(client,
                    codex(client, codex, () -> Mc.setScreen(client, report(client, data))))));
    }

    private static @Nullable ContentId codexId(final @Nullable String codex) {
        if (codex == null) {
            return null;
        }

        try {
            // A malformed id gives null, which leaves the report without a codex action instead of
            // failing.
            return ContentId.parse(codex);
        } catch (final IllegalArgumentException malformed) {
            return null;
        }
    }

    /** The language the player put on. */
    static TelretraLocale locale(final Minecraft client) {
        return ProgramCompiler.localeOf(Mc.language(client));
    }

    /** The bundle in force for the player's language. */
    static Function<MessageKey, String> render(final Minecraft client) {
        final Messages messages = BuiltinContent.messages(locale(client));

        return key -> messages.format(key).orElse(key.toString());
    }

    /**
     * A codex page in the player's language: the about page, rendered with the mod's
     * contact line, then a pack entry, then a message sheet, and an empty page last.
     */
    private static CodexModel codexPage(final Minecraft client, final ContentId id) {
        final TelretraLocale locale = locale(client);

        if (id.equals(CodexIndexModel.ABOUT_ID)) {
            // The about page is matched before the pack is consulted, so it exists even with no
            // pack loaded.
            return CodexModel.about(render(client), locale, contact.get());
        }

        final Optional<ContentPack> loaded = BuiltinContent.pack();
        if (loaded.isPresent()) {
            final ContentPack pack = loaded.get();
            final @Nullable CodexEntry entry = pack.codexEntries().get(id);

            if (entry != null) {
                // The read is reported through the client's executor, so the send runs on the
                // client thread whichever thread builds the page.
                client.execute(() -> codexRead(id.toString()));

                return CodexModel.of(entry, pack, locale, render(client));
            }
            // With no codex entry, a message sheet keyed "codex." plus the id's path is tried; a
            // path that doesn't make a valid key skips the sheet and falls to the empty page.
            final String key = "codex." + id.path();

            if (MessageKey.isValid(key)) {
                final Optional<CodexModel> sheet = CodexModel.sheet(new MessageKey(key),
                    pack.texts(id.namespace()), locale);
                if (sheet.isPresent()) {

                    return sheet.get();
                }
            }
        }

        return CodexModel.empty(Texts.translatable("ui.telretra.codex.title").getString(), locale);
    }

    /** How codex links resolve to pages. */
    static Function<ContentId, Optional<CodexModel>> follow(final Minecraft client) {
        return id -> Optional.of(codexPage(client, id));
    }

    /** The codex reader on one entry, with a way back. */
    public static Screen codex(final Minecraft client, final ContentId id, final Runnable back) {
        return new CodexScreen(codexPage(client, id), back, follow(client),
            Util.func_215072_e());
    }

    /** The codex's own front door — an index of its entries. */
    static CodexIndexScreen codexIndex(final Minecraft client) {
        final List<CodexIndexModel.Row> rows = BuiltinContent.pack()
            .map(pack -> CodexIndexModel.of(pack.codexEntries().values(), pack.missions().values(),
                    TelretraClient::codexView, render(client)))
            .orElse(RuntimeCompat.listOf());

        return new CodexIndexScreen(rows, follow(client), Util.func_215072_e(), hub(client),
            // Opens the snippet library.
            () -> Mc.setScreen(client, library(client)));
    }

    private static LibraryScreen library(final Minecraft client) {
        // The field is read once, so all entries come from a single sync's set even if another
        // sync replaces it meanwhile.
        final Set<String> learned = library;

        return new LibraryScreen(
            BuiltinContent.pack()
                .map(pack -> LibraryScreen.entries(pack, learned, render(client)))
                .orElse(RuntimeCompat.listOf()),
            () -> Mc.setScreen(client, codexIndex(client)), hub(client));
    }

    /** The known library entries that carry code, as palette rows for the editor. */
    private static List<PaletteRow> libraryRows(final Minecraft client) {
        final Set<String> learned = library;

        return RuntimeCompat.streamToList(BuiltinContent.pack()
            .map(pack -> LibraryScreen.entries(pack, learned, render(client)))
            .orElse(RuntimeCompat.listOf())
            .stream()
            .filter(entry -> entry.known() && !entry.code().isEmpty())
            .map(entry -> new PaletteRow(entry.title(), entry.text(), entry.code())));
    }

    private static StatsScreen stats(final Minecraft client) {
        final Optional<ContentPack> pack = BuiltinContent.pack();

        // Missing pack yields empty lists and zero quest counts, so the screen still opens.
        return new StatsScreen(StatsModel.of(ClientProgress.current(),
            pack.map(content -> content.missions().values()).orElse(RuntimeCompat.listOf()),
            pack.map(content -> content.codexEntries().values()).orElse(RuntimeCompat.listOf()),
            pack.map(content -> content.skillNodes().values()).orElse(RuntimeCompat.listOf()),
            TelretraClient::codexView,
            QuestListModel.doneCount(quests(), ClientQuests.done()),
            quests().size()),
            hub(client));
    }

    private static QuestsScreen quests(final Minecraft client) {
        return new QuestsScreen(
            QuestListModel.tree(quests(), ClientQuests.done(), render(client)),
            hub(client),
            () -> {
                final ClientPlayNetHandler connection = client.func_147114_u();
                // Without a connection the advancements button does nothing.
                if (connection == null) {
                    
                    return;
                }
                final ClientAdvancementManager advancements = connection.func_191982_f();

                AdvancementTab.open(client, advancements, TelretraMod.id("root"));
            });
    }

    /** The pack's quests, empty without a pack. */
    static Collection<Quest> quests() {
        return BuiltinContent.pack().map(pack -> pack.quests().values())
            .orElse(RuntimeCompat.listOf());
    }

    /** A completion toast, the item as its illustration. */
    private static void toast(final Minecraft client, final String key, final String text,
            final ItemStack icon) {
        ToastWindow.show(client, new TelretraToast(Texts.translatable(key), Texts.literal(text), icon));
    }

    /** The codex gate, answered from the last sync. */
    private static boolean codexView(final String reference) {
        return ClientProgress.current().codex(reference, ClientQuests.codex());
    }

    /**
     * The editor profile: narrowed to the linked miner's kits when no model is given and
     * the miner is loaded on the client, otherwise to the given model.
     */
    private static LanguageProfile profileOf(final Minecraft client, final String profileId,
            final String model, final int miner) {
        final LanguageProfile base = EditorProfiles.byId(profileId);
        final ClientWorld level = Mc.level(client);

        // A given model always wins; kits are read from the miner only with no model and a level
        // loaded.
        if (!model.isEmpty() || level == null) {
            return EditorProfiles.forModel(base, model);
        }
        final Entity entity = level.func_73045_a(miner);

        // A miner id that doesn't resolve to a loaded MinerEntity falls back to the empty model.
        return entity instanceof MinerEntity bot ? EditorProfiles.forKits(base, bot.kits())
                : EditorProfiles.forModel(base, model);
    }

    /** The machine's synced visual state for the editor. */
    private static VisualState visualOf(final Minecraft client, final int id) {
        final ClientWorld level = Mc.level(client);
        // Any id that isn't a loaded MinerEntity on the client falls through to the idle fallback.
        if (level != null) {
            final Entity entity = level.func_73045_a(id);
            if (entity instanceof MinerEntity) {
                final MinerEntity miner = (MinerEntity) entity;

                return miner.visual();
            }
        }

        // Not loaded on the client: nothing to show, so idle.
        return VisualState.IDLE;
    }

    /** The fuel gauge for the editor's readout. */
    private static int gaugeOf(final Minecraft client, final int id) {
        final ClientWorld level = Mc.level(client);
        if (level != null) {
            final Entity entity = level.func_73045_a(id);
            if (entity instanceof MinerEntity) {
                final MinerEntity miner = (MinerEntity) entity;

                return miner.gauge();
            }
        }

        // 0 when the miner isn't loaded on the client.
        return 0;
    }

    /** The miner's hardware tiers, read from the client entity. */
    private static int hardwareOf(final Minecraft client, final int id) {
        final ClientWorld level = Mc.level(client);
        if (level != null) {
            final Entity entity = level.func_73045_a(id);
            if (entity instanceof MinerEntity) {
                final MinerEntity miner = (MinerEntity) entity;

                return miner.hardwareTiers();
            }
        }

        // 0 when the miner isn't loaded on the client.
        return 0;
    }

    /** Whether the miner is waiting on input the editor can feed. */
    private static boolean awaitingOf(final Minecraft client, final int id) {
        final ClientWorld level = Mc.level(client);
        if (level != null) {
            final Entity entity = level.func_73045_a(id);
            if (entity instanceof MinerEntity) {
                final MinerEntity miner = (MinerEntity) entity;

                return miner.awaitingInput();
            }
        }

        // false when the miner isn't loaded on the client, so the editor offers no input.
        return false;
    }
}
