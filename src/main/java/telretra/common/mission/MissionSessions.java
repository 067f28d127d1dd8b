package telretra.common.mission;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.server.ServerWorld;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.arena.TelretraArena;
import telretra.common.automaton.LevelAutomata;
import telretra.common.config.TelretraConfig;
import telretra.common.content.LoadedContent;
import telretra.common.i18n.ComponentMessages;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.ProgressStore;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.Dialogue;
import telretra.content.model.Mission;
import telretra.content.progression.PlayerProgress;
import telretra.content.world.BlockPos;
import telretra.i18n.MessageKey;

/**
 * Tracks the live {@link MissionSession}s of a server, at most one per player.
 *
 * <p>Game texts are localized per player through {@link ComponentMessages#forPlayer}.
 */
public final class MissionSessions {
    public static final String UNKNOWN_KEY = "ui.telretra.mission.unknown";
    public static final String NO_ARENA_KEY = "ui.telretra.mission.no_arena";
    public static final String ALREADY_KEY = "ui.telretra.mission.already_running";
    public static final String NONE_KEY = "ui.telretra.mission.none";
    public static final String LIST_HEADER_KEY = "ui.telretra.mission.list.header";
    public static final String LIST_ENTRY_KEY = "ui.telretra.mission.list.entry";
    public static final String RESUMED_KEY = "ui.telretra.mission.resumed";
    public static final String INTERRUPTED_KEY = "ui.telretra.mission.interrupted";
    public static final String STORY_DISABLED_KEY = "ui.telretra.mission.story_disabled";
    public static final String SPEAKER_PREFIX = "dialogue.speaker.";

    @RecordInfo({"mission", "arena", "starter"})
    private record Resolved(Mission mission, Arena arena, @Nullable Path starter) {
    }

    /**
     * One instance per server, created on first use by of(server) and dropped by shutdown, so a
     * restarted server always starts with an empty map.
     */
    private static final Map<MinecraftServer, MissionSessions> INSTANCES = new HashMap<>();

    private final MinecraftServer server;
    /**
     * Keyed by player UUID, which enforces one session per player; the TreeMap makes iteration,
     * and so tick order and ownerOf, follow UUID order.
     */
    private final TreeMap<UUID, MissionSession> sessions = new TreeMap<>();
    /** Players whose session ended while they were offline: their record is cleared when they
     *  next join. */
    private final Set<UUID> pendingClears = new HashSet<>();

    private MissionSessions(MinecraftServer server) {
        this.server = server;
    }

    public static MissionSessions of(MinecraftServer server) {
        return INSTANCES.computeIfAbsent(server, MissionSessions::new);
    }

    /** Suspends every session of the server's instance, then forgets the instance. */
    public static void shutdown(MinecraftServer server) {
        // The instance is removed before suspending, so a later of(server) builds a fresh, empty
        // instance rather than reusing this one.
        MissionSessions current = INSTANCES.remove(server);
        if (current != null) {
            current.suspendAll();
        }
    }

    /** The player's open session, if any. */
    public Optional<MissionSession> of(ServerPlayerEntity player) {
        return Optional.ofNullable(sessions.get(player.func_110124_au()));
    }

    /** A copy of every open session. */
    public List<MissionSession> all() {
        return RuntimeCompat.listCopyOf(sessions.values());
    }

    /** The open session that owns {@code terminal}, if any. */
    public Optional<MissionSession> ownerOf(TerminalBlockEntity terminal) {
        // If several sessions claimed the same terminal, the one with the lowest owner UUID wins.
        return sessions.values().stream().filter(session -> session.owns(terminal)).findFirst();
    }

    /** Opens {@code id}'s session in the arena world; tells the player when there is no
     *  arena. */
    public Optional<MissionSession> start(ServerPlayerEntity player, ContentId id) {
        Optional<ServerWorld> arena = TelretraArena.level(server);
        if (RuntimeCompat.optionalIsEmpty(arena)) {
            Compat.tell(player, Texts.translatable(NO_ARENA_KEY));
            return Optional.empty();
        }
        return start(player, id, arena.get());
    }

    /**
     * Opens {@code id}'s session for {@code player} in {@code level}.
     *
     * @return The new session, empty if rejected
     */
    public Optional<MissionSession> start(ServerPlayerEntity player, ContentId id,
                                          ServerWorld level) {
        // Rejected silently when this check fails: no message is sent.
        if (!player.func_70089_S()) {
            return Optional.empty();
        }
        // Story missions disabled in the config: refuse with a message.
        if (!TelretraConfig.current().storyEnabled()) {
            Compat.tell(player, Texts.translatable(STORY_DISABLED_KEY));
            return Optional.empty();
        }
        LoadedContent content = LoadedContent.of(server);
        ComponentMessages messages = ComponentMessages.forPlayer(player);
        // A second start while one is open is refused and names the running mission; the open
        // session is left untouched.
        MissionSession current = sessions.get(player.func_110124_au());
        if (current != null) {
            Compat.tell(player, Texts.translatable(ALREADY_KEY, title(messages, current.mission())));
            return Optional.empty();
        }
        // Starting from inside the arena is refused.
        if (Levels.of(player).func_234923_W_().equals(TelretraArena.key())) {
            return Optional.empty();
        }
        // resolve has already told the player why, whether the mission is unknown or has no arena.
        Resolved resolved = resolve(id, player).orElse(null);
        if (resolved == null) {
            return Optional.empty();
        }
        MissionSession session;
        // Nothing is stored before construction succeeds, so a failed placement leaves the map and
        // the persisted record as they were.
        try {
            session = new MissionSession(player, level, resolved.mission(),
                    resolved.arena(), resolved.starter(), title(messages, resolved.mission()));
        } catch (IllegalStateException | IllegalArgumentException e) {
            // The session could not be placed.
            TelretraMod.LOGGER.warn("Cannot place {} for {}: {}", id, player.func_110124_au(), e.getMessage());
            Compat.tell(player, Texts.translatable(NO_ARENA_KEY));
            return Optional.empty();
        }
        sessions.put(player.func_110124_au(), session);
        PlaytestLog.global().firstRun(LevelAutomata.tickOf(level), player.func_110124_au(), id,
                "mission_opened", RuntimeCompat.mapOfVarargs());
        // Record the session right away so it can be resumed at the next join.
        ProgressStore store = ProgressStore.global();
        // Written only after the session is in the map, so a stored record always matches a
        // session that was actually placed.
        store.set(player, store.get(player).withSession(session.identity()));
        content.dialogue(Dialogue.introOf(id))
                .ifPresent(dialogue -> chatIntro(player, messages, dialogue));
        return Optional.of(session);
    }

    private Optional<Resolved> resolve(ContentId id, @Nullable ServerPlayerEntity tell) {
        LoadedContent content = LoadedContent.of(server);
        Optional<Mission> mission = content.mission(id);
        if (RuntimeCompat.optionalIsEmpty(mission)) {
            if (tell != null) {
                Compat.tell(tell, Texts.translatable(UNKNOWN_KEY, id.toString()));
            }
            return Optional.empty();
        }
        // The arena depends on the mission's live variant, not on a fixed arena id.
        Optional<Arena> arena = content.arena(mission.get().arenaOf(MissionRun.liveVariant(mission.get())));
        if (RuntimeCompat.optionalIsEmpty(arena)) {
            if (tell != null) {
                Compat.tell(tell, Texts.translatable(NO_ARENA_KEY));
            }
            return Optional.empty();
        }
        // The first bot's optional starter file, resolved against the content root of the pack
        // that declares the mission.
        String start = mission.get().bots().get(0).start();
        // Null when the bot has no start file or no loaded pack declares the mission; if several
        // packs declare it, the first one in packs() order is used.
        Path starter = start == null
                ? null
                : content.packs().stream()
                .filter(pack -> pack.missions().containsKey(id))
                .findFirst()
                .map(pack -> pack.contentRoot(id.namespace()).resolve(start))
                .orElse(null);
        return Optional.of(new Resolved(mission.get(), arena.get(), starter));
    }

    private static void chatIntro(ServerPlayerEntity player, ComponentMessages messages,
                                  Dialogue dialogue) {
        // For example, a speaker whose jsonName is "guide" gives the key "dialogue.speaker.guide".
        MessageKey speaker = new MessageKey(SPEAKER_PREFIX + dialogue.speaker().jsonName());
        // Each dialogue line becomes its own chat message, passed to the speaker key as the "text"
        // argument.
        for (MessageKey line : dialogue.lines()) {
            String text = messages.text(line, RuntimeCompat.mapOfVarargs());
            Compat.tell(player, messages.literal(speaker, RuntimeCompat.mapOfVarargs("text", text)));
        }
    }

    /** Ends the session; an online player's record is cleared now, an offline one's at their
     *  next join.
     *
     * @return Whether the player had one
     */
    public boolean end(UUID owner, boolean teleportHome) {
        // Removed first, so ending the same owner twice returns false the second time.
        MissionSession session = sessions.remove(owner);
        if (session == null) {
            return false;
        }
        session.end(teleportHome);
        ServerPlayerEntity player = server.func_184103_al().func_177451_a(owner);
        // The owner is offline, so the clear waits for their next rejoin.
        if (player == null) {
            pendingClears.add(owner);
        } else {
            clearRecord(player);
        }
        return true;
    }

    /** Ends a session that failed on its own while keeping the persisted record; the player is
     *  sent home only when online in the session's world. */
    void abandon(UUID owner) {
        // Unlike end, the persisted record is kept, so the next rejoin tries to restore this
        // mission.
        MissionSession session = sessions.remove(owner);
        if (session != null) {
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(owner);
            // Teleports home only when the owner is online and still in the session's world.
            session.end(player != null && Levels.of(player).equals(session.level()),
                    INTERRUPTED_KEY);
        }
    }

    /** Suspends every open session, keeping their persisted records, and forgets them. */
    public void suspendAll() {
        // Records are kept, so rejoin can restore these sessions after a restart.
        for (MissionSession session : all()) {
            session.suspend();
        }
        sessions.clear();
    }

    /** Rejoin using the server's arena world, if there is one. */
    public boolean rejoin(ServerPlayerEntity player) {
        return rejoin(player, TelretraArena.level(server).orElse(null));
    }

    /**
     * Handles a joining player: applies a pending clear, reattaches a live session, or restores
     * one from the persisted record in {@code arenaLevel}.
     *
     * @return Whether the player is in a session afterwards
     */
    public boolean rejoin(ServerPlayerEntity player, @Nullable ServerWorld arenaLevel) {
        // A pending clear wins over everything else: the session already ended, so nothing is
        // restored.
        if (pendingClears.remove(player.func_110124_au())) {
            clearRecord(player);
            return false;
        }
        MissionSession session = sessions.get(player.func_110124_au());
        if (session != null) {
            session.rejoin(player);
            return true;
        }
        PlayerProgress.Session interrupted = ProgressStore.global().get(player).session();
        // With story missions disabled, the record is dropped instead of restored.
        if (interrupted != null && !TelretraConfig.current().storyEnabled()) {
            clearRecord(player);
            Compat.tell(player, Texts.translatable(STORY_DISABLED_KEY));
            return false;
        }
        // With no arena world, no restore is tried; the interrupted message follows and the record
        // stays for a later join.
        MissionSession restored = interrupted == null || arenaLevel == null
                ? null
                : restore(player, interrupted, arenaLevel).orElse(null);
        if (restored != null) {
            sessions.put(player.func_110124_au(), restored);
            return true;
        }
        // Falls back to the raw mission id when the mission is no longer loaded.
        if (interrupted != null) {
            // The restore failed: tell the player their mission was interrupted.
            String title = LoadedContent.of(server).mission(interrupted.mission())
                    .map(mission -> title(ComponentMessages.forPlayer(player), mission))
                    .orElse(interrupted.mission().toString());
            Compat.tell(player, Texts.translatable(INTERRUPTED_KEY, title));
        }
        return false;
    }

    /**
     * Re-enters a session from a persisted record, in the arena slot its origin lies in. Empty
     * when the mission, its arena or the slot can't be resolved, or placement fails; the record
     * is kept either way.
     */
    private Optional<MissionSession> restore(ServerPlayerEntity player,
                                             PlayerProgress.Session record, ServerWorld level) {
        // A null recipient keeps resolve silent during restore.
        Resolved resolved = resolve(record.mission(), null).orElse(null);
        BlockPos at = record.origin();
        // The slot comes from where the session's origin lies, not from any stored slot index.
        OptionalInt slot = TelretraArena.slotIndex(
                new net.minecraft.util.math.BlockPos(at.x(), at.y(), at.z()));
        // The record is not cleared here, so a later join can try again.
        if (resolved == null || RuntimeCompat.optionalIntIsEmpty(slot)) {
            return Optional.empty();
        }
        try {
            return Optional.of(MissionSession.restoring(player, level, resolved.mission(),
                    resolved.arena(), resolved.starter(),
                    title(ComponentMessages.forPlayer(player), resolved.mission()),
                    slot.getAsInt()));
        } catch (IllegalStateException | IllegalArgumentException e) {
            TelretraMod.LOGGER.warn("Cannot restore {} for {} in slot {}: {}", record.mission(),
                    player.func_110124_au(), slot.getAsInt(), e.getMessage());
            return Optional.empty();
        }
    }

    private static void clearRecord(ServerPlayerEntity player) {
        ProgressStore store = ProgressStore.global();
        store.set(player, store.get(player).withSession(null));
    }

    /** Reconciles the crops of every open session in {@code level}. */
    public void reconcile(ServerWorld level) {
        // Iterates a copy, so a session that leaves the map during the loop does not disturb it.
        for (MissionSession session : all()) {
            if (session.level().equals(level)) {
                session.reconcileCrops();
            }
        }
    }

    /** Advances every open session in {@code level} one server tick. */
    public void tickLevel(ServerWorld level) {
        // Iterates a copy, so a session removed from the map during its own tick, for example by
        // abandon, does not break the loop.
        for (MissionSession session : all()) {
            if (session.level().equals(level)) {
                session.tick();
            }
        }
    }

    /** Reveals the hint of the player's session, or tells them they have no mission. */
    public void hint(ServerPlayerEntity player) {
        RuntimeCompat.optionalIfPresentOrElse(of(player), MissionSession::revealHint, () -> Compat.tell(player, Texts.translatable(NONE_KEY)));
    }

    /** Lists every loaded mission with its title. */
    public void list(ServerPlayerEntity player) {
        LoadedContent content = LoadedContent.of(server);
        ComponentMessages messages = ComponentMessages.forPlayer(player);
        Compat.tell(player, Texts.translatable(LIST_HEADER_KEY));
        for (ContentId id : content.missionIds()) {
            // An empty title is shown if an id no longer resolves to a mission.
            String title = content.mission(id).map(mission -> title(messages, mission)).orElse("");
            Compat.tell(player, Texts.translatable(LIST_ENTRY_KEY, id.toString(), title));
        }
    }

    private static String title(ComponentMessages messages, Mission mission) {
        return messages.text(mission.title(), RuntimeCompat.mapOfVarargs());
    }
}
