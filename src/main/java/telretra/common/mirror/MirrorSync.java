package telretra.common.mirror;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.server.ServerWorld;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.mission.MissionSession;
import telretra.common.mission.MissionSessions;
import telretra.common.terminal.ProgramCompiler;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.RecordInfo;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.content.compile.ProgramCompilation;
import telretra.lang.mirror.MirrorLayout;
import telretra.lang.mirror.MirrorPaths;

/**
 * Keeps a Terminal and its on-disk mirror folder the same.
 *
 * Terminal edits are pushed to the folder at once. A watcher thread files
 * the folder's events, which {@link #tick(long) tick} collects through a
 * {@link MirrorCoalescer} and reads back into the Terminal once settled.
 * {@link #loaded(TerminalBlockEntity) loaded} queues a Terminal whose chunk
 * loaded, and {@link #tick(long) tick} reconciles a few of them per tick.
 *
 * A folder reached through a link is not mirrored, and is remembered in
 * {@link #skipped} for the rest of the session.
 * See {@link MirrorPaths#linkedComponent}.
 */
public final class MirrorSync {

    private static final Map<MinecraftServer, MirrorSync> INSTANCES = new HashMap<>();

    /** A Terminal's mirror folder and where the Terminal last was. */
    private static final class Folder {
        final MirrorFolder mirror;
        ServerWorld level;
        BlockPos pos;

        Folder(final MirrorFolder mirror, final ServerWorld level, final BlockPos pos) {
            this.mirror = mirror;
            this.level = level;
            this.pos = pos;
        }
    }

    /** A Terminal loaded while the world loads, waiting for its mirror folder. */
    @RecordInfo({"level", "pos"}) private record Loaded(ServerWorld level, BlockPos pos) {}

    /** The name of the watcher thread. */
    public static final String THREAD_NAME = "Telretra-Mirror-Watcher";

    /** The largest number of freshly loaded Terminals reconciled per tick. */
    public static final int RECONCILE_PER_TICK = 4;

    public interface Listener {
        /** One file of a Terminal was changed from its mirror folder and now holds {@code text}. */
        void fileChanged(TerminalBlockEntity terminal, String name, String text);

        /** A message the Terminal's user must read. */
        void notify(TerminalBlockEntity terminal, ITextComponent message);
    }

    private final Path root;
    private final Listener listener;
    private final WatchService service;
    private final Thread thread;
    /** Watch events, filed from the {@linkplain #THREAD_NAME} thread, gathered
     * into {@link #coalescer} by the server thread before reading them. */
    private final ConcurrentLinkedQueue<MirrorCoalescer.Key> events = new ConcurrentLinkedQueue<>();
    /** Terminals of a loaded chunk, filed by {@link #loaded}, reconciled a few per tick so a large world load does not stall one tick. */
    private final ConcurrentLinkedQueue<Loaded> reconciles = new ConcurrentLinkedQueue<>();
    private final MirrorCoalescer coalescer = new MirrorCoalescer();
    /** Mirror folders by directory. */
    private final Map<Path, Folder> folders = new HashMap<>();
    /** Folders whose last push failed and that a later tick writes again. */
    private final Set<Path> retry = new LinkedHashSet<>();
    /** Folders that are links, skipped for the rest of the session - see {@link #linked}. */
    private final Set<Path> skipped = new HashSet<>();
    /** Terminals told this session that their project is kept raw, so they are told once. */
    private final Set<Loaded> keptRawTold = new HashSet<>();
    /**
     * Files whose last read failed: retried once, so a file caught
     * half-written is re-read and only a file that still will not read is dropped.
     */
    private final Set<MirrorCoalescer.Key> unreadable = new HashSet<>();
    private boolean stopped;
    /** True while writing through the Terminal, whose listener would answer with a push. */
    private boolean applying;

    private MirrorSync(final Path root, final Listener listener, final WatchService service) {
        this.root = root;
        this.listener = listener;
        this.service = service;
        this.thread = new Thread(this::watch, THREAD_NAME);
        // A daemon thread, so a watcher still blocked in take never keeps the JVM from exiting.
        this.thread.setDaemon(true);
    }

    /** A sync mirroring {@code root}, already watching. */
    public static MirrorSync open(final Path root, final Listener listener) throws IOException {
        // Normalized and absolute, so directories built by resolveInside compare equal as folder
        // and retry keys.
        final Path absolute = root.toAbsolutePath().normalize();
        final MirrorSync sync = new MirrorSync(absolute, listener, absolute.getFileSystem().newWatchService());
        sync.thread.start();
        return sync;
    }

    /** {@link #open Opens one} and remembers it for the server. */
    public static MirrorSync start(final MinecraftServer server, final Path root, final Listener listener)
            throws IOException {
        final MirrorSync sync = open(root, listener);
        INSTANCES.put(server, sync);
        return sync;
    }

    /** The server's running sync, or nothing when the mirror is off. */
    public static Optional<MirrorSync> of(final MinecraftServer server) {
        return Optional.ofNullable(INSTANCES.get(server));
    }

    /** The normalized absolute folder the mirror writes under. */
    public Path root() {
        return this.root;
    }

    /** Stops the watcher and forgets the server. */
    public void stop() {
        this.stopped = true;
        // Removes the server's entry that maps to this sync, leaving other servers' syncs in
        // place.
        INSTANCES.values().remove(this);
        try {
            this.service.close();
        } catch (final IOException e) {
            TelretraMod.LOGGER.warn("mirror: cannot close the watch service: {}", e.getMessage());
        }
        try {
            // Waits at most 1 second for the watcher to end after the service is closed.
            this.thread.join(1_000);
        } catch (final InterruptedException unused) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * A Terminal's file changed: push its files to the mirror folder. No-op
     * once stopped, and while the sync itself writes into the Terminal.
     */
    public void changed(final TerminalBlockEntity terminal, final String path) {
        // applying is checked here, so writes made by the sync itself never echo back to the disk.
        if (stopped || applying) return;
        if (!(terminal.func_145831_w() instanceof final ServerWorld level)) return;
        /* A project kept raw is not mirrored; the folder stays as it is. */
        if (terminal.projectKeptRaw()) {
            TelretraMod.LOGGER.debug("mirror: {} not pushed, the Terminal's project is kept raw", path);
            return;
        }
        final Folder folder = folderOf(level, terminal);
        if (folder == null) return;
        final Path directory = folder.mirror.directory();
        try {
            final Map<String, String> files = terminal.files();
            /* "*" stands for the whole file set, so no single file was removed. */
            if (!path.equals("*") && !files.containsKey(path))
                folder.mirror.tombstone(path).ifPresent(grave -> logTombstone(path, grave));
            final MirrorFolder.Pushed pushed = folder.mirror.push(files);
            // A successful push clears any pending retry for this folder.
            retry.remove(directory);
            TelretraMod.LOGGER.debug("mirror: {} pushed to {}", path, directory);
            pushed.tombstoned().forEach(MirrorSync::logTombstone);
            notifyConflicts(terminal, pushed.backedUp());
        } catch (final IOException e) {
            /* Remembered for #retryPushes; logged only when first added. */
            if (retry.add(directory)) TelretraMod.LOGGER.warn("mirror: cannot write {}: {}", directory, e.getMessage());
        }
    }

    private static void logTombstone(final String file, final String grave) {
        TelretraMod.LOGGER.info("mirror: {} kept as {}", file, grave);
    }

    /** Backed-up files are told to the owner and logged. */
    private void notifyConflicts(final TerminalBlockEntity terminal, final Map<String, String> backedUp) {
        backedUp.forEach((original, backup) -> {
            TelretraMod.LOGGER.info("mirror: disk copy of {} kept as {}", original, backup);
            listener.notify(terminal,
                    Texts.translatable("ui.telretra.mirror.conflict", original, backup));
        });
    }

    /**
     * Backs up the disk copy of one file of the Terminal's mirror folder and
     * tells the owner where it was kept.
     */
    public void backup(final TerminalBlockEntity terminal, final String original) {
        if (stopped) return;
        /* A project kept raw is not mirrored (see changed). */
        if (terminal.projectKeptRaw() || !ProgramCompiler.isValidPath(original)) return;
        if (!(terminal.func_145831_w() instanceof final ServerWorld level)) return;
        final Folder folder = folderOf(level, terminal);
        if (folder == null) return;
        try {
            folder.mirror.backup(original).ifPresent(backup -> notifyConflicts(terminal, Map.of(original, backup)));
        } catch (final IOException e) {
            TelretraMod.LOGGER.warn("mirror: cannot back up {} in {}: {}", original, folder.mirror.directory(), e.getMessage());
        }
    }

    /** A Terminal's chunk loaded: queue it for a reconcile on a later tick. */
    public void loaded(final TerminalBlockEntity terminal) {
        if (stopped) return;
        if (!(terminal.func_145831_w() instanceof final ServerWorld level)) return;
        // Only level and position are kept. The block entity is looked up again when the reconcile
        // runs.
        this.reconciles.add(new Loaded(level, terminal.func_174877_v()));
    }

    /** Applies settled edits and loaded reconciles on the server thread. */
    public void tick(final long now) {
        if (stopped) return;
        // The queue is drained before settled is asked, so events filed since the last tick count
        // towards this tick's settling.
        for (MirrorCoalescer.Key key = events.poll(); key != null; key = events.poll())
            coalescer.offer(key, now);
        /* Writing through the Terminal fires its listener, which would push
           the same files back over the disk. */
        this.applying = true;
        try {
            for (final MirrorCoalescer.Key key : coalescer.settled(now)) {
                apply(key, now);
            }
            // At most RECONCILE_PER_TICK entries are taken. The rest stay queued for later ticks.
            for (int i = 0; i < RECONCILE_PER_TICK; ++i) {
                final Loaded loaded = reconciles.poll();
                if (loaded == null) break;
                // A position that is unloaded, or no longer holds a Terminal, is dropped without
                // being queued again.
                if (loaded.level.func_195588_v(loaded.pos)
                        && loaded.level.func_175625_s(loaded.pos) instanceof final TerminalBlockEntity terminal)
                    reconcile(terminal);
            }
        } finally {
            this.applying = false;
        }
        /* Failed pushes are written again every 40 ticks. */
        if (now % 40L == 0) {
            retryPushes();
        }
    }

    /**
     * Reconciles the Terminal with its mirror folder: files only the disk
     * holds are imported, conflicting disk copies backed up.
     */
    public void reconcile(final TerminalBlockEntity terminal) {
        if (stopped) return;
        if (!(terminal.func_145831_w() instanceof final ServerWorld level)) return;
        if (terminal.projectKeptRaw()) {
            // Loaded compares by level and position, so each Terminal position is told once per
            // session.
            if (keptRawTold.add(new Loaded(level, terminal.func_174877_v()))) {
                TelretraMod.LOGGER.info("mirror: Terminal at {} holds a project this build could not decode, not mirrored",
                        terminal.func_174877_v());
                listener.notify(terminal, Texts.translatable("ui.telretra.mirror.skipped"));
            }
            return;
        }
        final Folder folder = folderOf(level, terminal);
        if (folder == null) return;
        final Map<String, String> files = terminal.files();
        /* Whether the Terminal holds nothing but the starting program. */
        final boolean templateOnly = files.equals(Map.of("main.c",
                "#include <telretra/bot.h>\n\nint main(void) {\n  bot_say(\"Hello, Telretra!\");\n  bot_move_forward();\n  return 0;\n}\n"));
        // reconcile also runs inside tick, which has already set applying. Restoring the earlier
        // value instead of clearing it keeps the flag up for the rest of that tick's loop.
        final boolean wasApplying = applying;
        this.applying = true;
        try {
            final MirrorFolder.Reconciled reconciled = folder.mirror.reconcile(files, templateOnly);
            retry.remove(folder.mirror.directory());
            // A file that write refuses is neither logged nor announced.
            reconciled.imported().forEach((name, text) -> {
                if (terminal.write(name, text)) {
                    TelretraMod.LOGGER.info("mirror: {} imported from {} into the Terminal at {}", name,
                            folder.mirror.directory(), terminal.func_174877_v());
                    listener.fileChanged(terminal, name, text);
                    listener.notify(terminal, Texts.translatable("ui.telretra.mirror.imported", name));
                }
            });
            notifyConflicts(terminal, reconciled.backedUp());
            // Extra names are only told to the owner, not imported.
            for (final String name : reconciled.extra()) {
                listener.notify(terminal, Texts.translatable("ui.telretra.mirror.extra", name));
            }
        } catch (final IOException e) {
            if (retry.add(folder.mirror.directory()))
                TelretraMod.LOGGER.warn("mirror: cannot reconcile {}: {}", folder.mirror.directory(), e.getMessage());
        } finally {
            this.applying = wasApplying;
        }
    }

    /** Pushes the whole file set again to each loaded folder whose last push failed. */
    private void retryPushes() {
        // Copied first, because changed removes from and adds to retry while the loop runs.
        for (final Path directory : new ArrayList<>(retry)) {
            final Folder folder = folders.get(directory);
            final TerminalBlockEntity terminal = loadedTerminal(directory);
            if (folder == null || terminal == null) continue;
            /* The Terminal's folder key changed: the old folder is not retried. */
            if (!MirrorPaths.resolveInside(root, keyOf(folder.level, terminal))
                    .equals(directory)) {
                retry.remove(directory);
                continue;
            }
            // "*" skips the single-file tombstone step and pushes the whole file set.
            changed(terminal, "*");
        }
    }

    /**
     * The Terminal's folder, registered and watched on first use, or null
     * when the folder is a link.
     */
    @Nullable
    private Folder folderOf(final ServerWorld level, final TerminalBlockEntity terminal) {
        final Path directory = MirrorPaths.resolveInside(root, keyOf(level, terminal));
        // Checked before registering, so a linked folder is never created, watched or adopted.
        if (linked(directory, terminal.func_174877_v())) return null;
        Folder folder = folders.get(directory);
        if (folder == null) {
            folder = new Folder(new MirrorFolder(directory), level, terminal.func_174877_v());
            folders.put(directory, folder);
            watch(directory);
        } else {
            // Keeps level and pos current, so loadedTerminal and apply look up the Terminal at its
            // latest place.
            folder.level = level;
            folder.pos = terminal.func_174877_v();
        }
        // Adopted on every use, so the mirror folder tracks the Terminal it was last reached from.
        folder.mirror.adopt(terminal);
        return folder;
    }

    /**
     * Whether the folder is reached through a link. Such a folder is logged
     * once and added to {@link #skipped}.
     */
    private boolean linked(final Path directory, final BlockPos pos) {
        if (skipped.contains(directory)) return true;
        final Path link = MirrorPaths.linkedComponent(root, directory);
        if (link == null) return false;
        TelretraMod.LOGGER.warn("mirror: {} is a link, the Terminal at {} is not mirrored", link, pos);
        skipped.add(directory);
        return true;
    }

    /**
     * The folder key of a Terminal: a Terminal owned by a mission session
     * gets the mission's folder, any other one its own folder named by
     * dimension and position.
     */
    private static String[] keyOf(final ServerWorld level, final TerminalBlockEntity terminal) {
        final Optional<MissionSession> owner =
                MissionSessions.of(level.func_73046_m()).ownerOf(terminal);
        if (owner.isPresent()) {
            final ContentId id = owner.get().mission().id();
            return new String[] {"missions",
                    MirrorPaths.missionSlug(id.namespace(), id.path())};
        }
        final ResourceLocation dimension = level.func_234923_W_().func_240901_a_();
        final BlockPos pos = terminal.func_174877_v();
        return new String[] {"terminals", MirrorPaths.terminalSlug(
                dimension.func_110624_b(), dimension.func_110623_a(),
                pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p())};
    }

    /** Registers a folder with the watcher, creating it on the disk first. */
    private void watch(final Path directory) {
        try {
            // The folder must exist before it can be registered with the watch service.
            Files.createDirectories(directory);
            directory.register(service, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.OVERFLOW);
        } catch (final IOException | ClosedWatchServiceException e) {
            /* Watching is best-effort: a folder that cannot be created or
               watched is only logged. */
            TelretraMod.LOGGER.warn("mirror: cannot watch {}: {}", directory, e.getMessage());
        }
    }

    /** The loaded Terminal of {@code directory}, or null. */
    @Nullable
    private TerminalBlockEntity loadedTerminal(final Path directory) {
        final Folder folder = this.folders.get(directory);
        if (folder == null) return null;
        // An unloaded position gives null without reading the block entity.
        if (!folder.level.func_195588_v(folder.pos)) return null;
        return folder.level.func_175625_s(folder.pos) instanceof final TerminalBlockEntity terminal
                ? terminal : null;
    }

    /** Reads one settled event's file, or rescans its folder for "*", into its Terminal. */
    private void apply(final MirrorCoalescer.Key key, final long now) {
        final Folder folder = this.folders.get(key.directory());
        // An event for a folder never registered this session is dropped.
        if (folder == null) return;
        final TerminalBlockEntity terminal = loadedTerminal(key.directory());
        if (terminal == null) {
            // The Terminal's chunk is not loaded, so the event is offered again for a later tick
            // instead of being lost.
            coalescer.offer(key, now);
            return;
        }
        /* A link that appeared after the folder was registered (see {@link #linked}). */
        if (linked(key.directory(), folder.pos)) return;
        final String name = key.name();
        if (name.equals("*")) {
            rescan(key.directory(), terminal, now);
            return;
        }
        /* Only project files; the folder's own layout files are not. */
        if (MirrorLayout.isLayoutPath(name) || !ProgramCompiler.isValidPath(name)) {
            TelretraMod.LOGGER.debug("mirror: {} in {} is not a project file", name, key.directory());
            return;
        }
        folder.mirror.adopt(terminal);
        final MirrorFolder.Pulled pulled = folder.mirror.pull(name);
        // Any result that is not Unreadable clears the mark, so a later failure of the same file
        // starts over with a fresh retry.
        if (!(pulled instanceof MirrorFolder.Unreadable)) unreadable.remove(key);
        switch (pulled) {
            case MirrorFolder.Absent absent -> {
            }
            case MirrorFolder.Echo echo -> {
            }
            case MirrorFolder.Text pulledText -> {
                final String text = pulledText.text();
                /* The same text: only marked as synced. */
                if (terminal.files().containsKey(name)
                        && text.equals(terminal.text(name))) {
                    folder.mirror.markSynced(name, text);
                    return;
                }
                // When write refuses, the file is not marked as synced, so its disk copy stays
                // unsynced.
                if (terminal.write(name, text)) {
                    folder.mirror.markSynced(name, text);
                    listener.fileChanged(terminal, name, text);
                } else
                    listener.notify(terminal,
                            Texts.translatable("ui.telretra.mirror.refused.too_many", name));
            }
            case MirrorFolder.Refused refused -> {
                final String reason = refused.key();
                TelretraMod.LOGGER.warn("mirror: {} in {} refused: {}", name, key.directory(), reason);
                listener.notify(terminal, Texts.translatable(reason, name));
            }
            case MirrorFolder.Unreadable failed -> {
                /* A file caught half-written: retried once, a second failed
                   event for it is a file that will not read, and is dropped. */
                if (unreadable.add(key)) coalescer.offer(key, now);
                else {
                    unreadable.remove(key);
                    TelretraMod.LOGGER.warn("mirror: cannot read {} in {}, dropped: {}",
                            name, key.directory(), failed.reason());
                }
            }
        }
    }

    /**
     * The watcher lost track of the folder: every file it holds that
     * {@link #rescanNames} picks is queued through the coalescer.
     */
    private void rescan(final Path directory, final TerminalBlockEntity terminal, final long now) {
        final SortedSet<String> disk;
        try (Stream<Path> children = Files.list(directory)) {
            // The names are collected into a TreeSet, so rescanNames hands out spare slots in
            // sorted name order.
            disk = children.map(child -> String.valueOf(child.getFileName()))
                    .filter(ProgramCompilation::isValidPath)
                    .collect(Collectors.toCollection(TreeSet::new));
        } catch (final IOException e) {
            TelretraMod.LOGGER.warn("mirror: cannot list {}: {}", directory, e.getMessage());
            return;
        }
        // Each chosen name goes through the coalescer like a watch event, so it is read once it
        // settles.
        for (final var name : rescanNames(disk, terminal.files().keySet())) {
            coalescer.offer(new MirrorCoalescer.Key(directory, name), now);
        }
    }

    /**
     * The files of a rescan: every disk file the project already holds, plus
     * new ones while the project stays within 8 files.
     */
    static List<String> rescanNames(final SortedSet<String> disk, final Set<String> project) {
        final List<String> names = new ArrayList<>();
        // Can go negative when the project already holds more than 8 files, so no new names are
        // added. For example, with 6 project files and a disk of a, b, c and main.c (main.c in the
        // project), the names are a, b and main.c. c is left out because only 2 spare slots
        // remain.
        int spare = 8 - project.size();
        for (final var name : disk) {
            if (project.contains(name)) names.add(name);
            else if (spare > 0) {
                --spare;
                names.add(name);
            }
        }
        return names;
    }

    private void watch() {
        while (true) {
            final WatchKey key;
            try {
                // Blocks until a key is ready. Closing the service in stop makes this throw and
                // ends the thread.
                key = service.take();
            } catch (final InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            } catch (final ClosedWatchServiceException ignored) {
                return;
            }
            // Only directories are registered in watch, so the watchable is the directory Path.
            final Path directory = (Path) key.watchable();
            for (WatchEvent<?> event : key.pollEvents()) {
                final Object context = event.context();
                /* Null context or an overflow means an event was dropped,
                   which we cannot localize: resync the whole folder. */
                final String name = StandardWatchEventKinds.OVERFLOW.equals(event.kind()) || context == null
                        ? "*" : context.toString();
                events.add(new MirrorCoalescer.Key(directory, name));
            }
            /* A key that fails to reset is a folder that is no longer there;
               its event stream ends. */
            key.reset();
        }
    }
}
