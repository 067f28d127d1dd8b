package telretra.common.automaton;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.server.ServerWorld;

import org.jspecify.annotations.Nullable;

import telretra.common.i18n.ComponentMessages;
import telretra.common.terminal.ConsoleScreenBlockEntity;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.compat.world.Compat;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.world.PlayerSession;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;

/**
 * The runtime's seam with a single player, and the channel through which a running automaton's
 * console output travels.
 *
 * <p>A delivered {@link MessageKey} goes to every audience it has: console screens linked to the
 * automaton, the console sink of an owner whose editor is open, or otherwise the owner's chat.
 * Console output is also captured as text.
 *
 * <p>Input a player typed is queued per player, not per automaton, and read through
 * {@link #readLine}.
 *
 * <p>A {@link #send} made off the server thread is queued and delivered later by {@link #flush} on
 * the server thread.
 */
public final class LevelPlayerSession implements PlayerSession {

    /** The most unread input lines kept per player by {@link #offer}; the oldest is dropped beyond it. */
    public static final int MAX_QUEUED_LINES = 32;

    /** Lines each player has typed and not yet read, oldest first. */
    private static final Map<UUID, Deque<String>> INPUTS = new HashMap<>();

    /** The players whose editor is open; their console output goes to {@link #sink} instead of the chat. */
    private static final Set<UUID> EDITORS = new HashSet<>();

    /** Where an editor player's console lines go. Replaceable through {@link #setConsoleSink}; defaults to the chat. */
    private static BiConsumer<ServerPlayerEntity, ConsoleLine> sink = LevelPlayerSession::chat;

    private final @Nullable UUID owner;
    private final ServerWorld level;
    private final MinecraftServer server;
    /**
     * Without an automaton, console output reaches no screens.
     */
    private final @Nullable UUID automaton;

    // Messages sent off the server thread, waiting for flush.
    private final ConcurrentLinkedQueue<Queued> outbox = new ConcurrentLinkedQueue<>();

    private final StringBuilder console = new StringBuilder();

    public LevelPlayerSession(@Nullable UUID owner, ServerWorld level) {
        this(owner, level, null);
    }

    public LevelPlayerSession(@Nullable UUID owner, ServerWorld level, @Nullable UUID automaton) {
        this.owner = owner;
        this.level = level;
        // Construction fails with a NullPointerException when the level yields no server.
        this.server = Objects.requireNonNull(level.func_73046_m());
        this.automaton = automaton;
    }

    /**
     * These sets are static, so every session sees the same editor state.
     */
    public static void setEditorOpen(UUID player, boolean open) {
        if (open) {
            EDITORS.add(player);
        } else {
            EDITORS.remove(player);
        }
    }

    public static boolean editorOpen(UUID player) {
        return EDITORS.contains(player);
    }

    public static void setConsoleSink(BiConsumer<ServerPlayerEntity, ConsoleLine> consoleSink) {
        // The new sink applies to all sessions, and only to players whose editor is open.
        sink = consoleSink;
    }

    public static void offer(UUID player, String line) {
        // Blank or whitespace-only input is never queued, and the stored line is the stripped
        // form.
        String trimmed = RuntimeCompat.stringStrip(line);
        if (trimmed.isEmpty()) {
            return;
        }
        var queue = INPUTS.computeIfAbsent(player, p -> new ArrayDeque<>());
        // At the cap the oldest line is dropped before appending, so offer alone never grows a
        // queue past 32. A queue that preload pushed beyond the cap loses only one line per call.
        if (queue.size() >= MAX_QUEUED_LINES) {
            queue.removeFirst();
        }
        queue.addLast(trimmed);
    }

    /**
     * Appends lines to a player's input queue as they are, without the trimming or the size cap of
     * {@link #offer}.
     */
    public static void preload(UUID player, List<String> lines) {
        // ArrayDeque rejects null elements, so a list containing null throws here.
        INPUTS.computeIfAbsent(player, p -> new ArrayDeque<>()).addAll(lines);
    }

    public static Optional<String> poll(UUID player) {
        var queue = INPUTS.get(player);
        if (queue == null) {
            return Optional.empty();
        }
        // Removing a queue once it empties means INPUTS holds no entry for a player with nothing
        // unread. This includes an empty deque left by preloading an empty list.
        Optional<String> line = Optional.ofNullable(queue.poll());
        if (queue.isEmpty()) {
            INPUTS.remove(player);
        }
        return line;
    }

    public static void clear(UUID player) {
        INPUTS.remove(player);
    }

    public static List<String> unread(UUID player) {
        var queue = INPUTS.get(player);
        if (queue == null) {
            return RuntimeCompat.listOf();
        }
        return RuntimeCompat.listCopyOf(queue);
    }

    public String console() {
        return console.toString();
    }

    /** Replaces the captured console text. */
    void seedConsole(String text) {
        // Clearing first makes this a replacement, not an append.
        console.setLength(0);
        console.append(text);
    }

    public Optional<UUID> owner() {
        return Optional.ofNullable(owner);
    }

    public TelretraLocale locale() {
        // This falls back to EN_US when there is no owner or the owner is not in this level.
        return player().map(ComponentMessages::locale).orElse(TelretraLocale.EN_US);
    }

    @Override
    public String playerId() {
        // A session without an owner reports an empty id.
        return owner == null ? "" : owner.toString();
    }

    @Override
    public void send(MessageKey key, Map<String, Object> arguments) {
        // Off the server thread the line waits for the server thread; on it, anything queued is
        // delivered first so the order holds.
        if (!server.func_213162_bc()) {
            outbox.add(new Queued(key, RuntimeCompat.mapCopyOf(arguments)));
        } else {
            flush();
            deliver(key, arguments);
        }
    }

    /** Delivers everything queued, in order, as the server. The server thread only. */
    public void flush() {
        // Polling until null also drains entries added by other threads while this loop runs.
        for (var queued = outbox.poll(); queued != null; queued = outbox.poll()) {
            deliver(queued.key(), queued.arguments());
        }
    }

    private void deliver(MessageKey key, Map<String, Object> arguments) {
        // Collect first, by what was sent rather than who it went to.
        capture(console, key, arguments);

        // Only console output is mirrored to linked console screens.
        boolean consoleText = key.equals(VmExecutionUnit.CONSOLE_KEY);
        // Screens are found by the owning automaton, not by the owning player.
        if (consoleText && automaton != null) {
            // A missing "text" argument is rendered as the string "null" rather than skipped.
            String text = String.valueOf(arguments.get("text"));
            for (var screen : ConsoleScreenBlockEntity.linkedTo(level, automaton)) {
                screen.append(text);
            }
        }

        // The owner is looked up only in this level, so a player in another level gets nothing
        // either.
        player().ifPresent(player -> {
            // An open editor receives console output; it may not also land in the chat log. A line
            // addressed to an offline player has nowhere to go and is discarded.
            if (consoleText && EDITORS.contains(player.func_110124_au())) {
                // Stderr travels as a flag on the line.
                sink.accept(player, new ConsoleLine(
                    String.valueOf(arguments.get("text")), "stderr".equals(arguments.get("stream"))));
                // Returning here keeps an editor's console line out of the chat.
                return;
            }
            // An empty rendering is skipped rather than sent as an empty line.
            ITextComponent line = ComponentMessages.forPlayer(player).literal(key, arguments);
            if (!line.getString().isEmpty()) {
                Compat.tell(player, line);
            }
        });
    }

    private static void chat(ServerPlayerEntity player, ConsoleLine line) {
        ITextComponent text = ComponentMessages.forPlayer(player).literal(VmExecutionUnit.CONSOLE_KEY,
            RuntimeCompat.mapOfVarargs("text", line.text(), "stream", line.stderr() ? "stderr" : "stdout"));
        // An empty rendering is skipped here too.
        if (!text.getString().isEmpty()) {
            Compat.tell(player, text);
        }
    }

    /** Appends the text of console output to {@code console}; other messages are not kept. */
    static void capture(StringBuilder console, MessageKey key, Map<String, Object> arguments) {
        if (key.equals(VmExecutionUnit.CONSOLE_KEY)) {
            console.append(String.valueOf(arguments.get("text")));
        }
    }

    @Override
    public Optional<String> readLine() {
        assert server.func_213162_bc() : "readLine off the server thread";
        // A session without an owner never receives input.
        return owner == null ? Optional.empty() : poll(owner);
    }

    @Override
    public boolean holdsInput() {
        // This is true only while the owner's editor is open.
        return owner != null && EDITORS.contains(owner);
    }

    /** The owner, if present in this level. */
    private Optional<ServerPlayerEntity> player() {
        if (owner == null) {
            return Optional.empty();
        }
        List<ServerPlayerEntity> players = level.func_217490_a(p -> p.func_110124_au().equals(owner));
        // Only the first matching player is used.
        return players.isEmpty() ? Optional.empty() : Optional.of(players.get(0));
    }

    /** A message waiting for the server thread. */
    @RecordInfo({ "key", "arguments" })
    private record Queued(MessageKey key, Map<String, Object> arguments) {}
}
