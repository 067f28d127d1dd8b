package telretra.common.terminal;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.automaton.MinerEntity;
import telretra.common.automaton.StoredAutomata;
import telretra.common.config.TelretraConfig;
import telretra.common.mirror.MirrorSync;
import telretra.common.persistence.Kept;
import telretra.common.persistence.ProjectData;
import telretra.common.persistence.TelretraCodecs;
import telretra.compat.RuntimeCompat;
import telretra.compat.base.TelretraBlockEntity;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;
import telretra.compat.world.Compat;
import telretra.lang.profile.Profiles;

/**
 * A Terminal's stored state: its named code files (text keyed by relative
 * path), its chosen {@link Profiles language profile}, and the automaton it is
 * linked to.
 *
 * <p>A fresh Terminal carries one file named {@link #MAIN_FILE}, seeded from
 * {@link #TEMPLATE}. Writes, renames and deletions are checked by
 * {@link FileOperations} against {@link TelretraConfig#current()}.
 */
public final class TerminalBlockEntity extends TelretraBlockEntity {
    /** The file a fresh Terminal starts with; every project keeps one. */
    public static final String MAIN_FILE = "main.c";

    /** What {@link #MAIN_FILE} starts as: compilable, and visibly a program. */
    public static final String TEMPLATE =
        """
        #include <telretra/bot.h>

        int main(void) {
          bot_say("Hello, Telretra!");
          bot_move_forward();
          return 0;
        }
        """;

    /** Schema version of the project this build reads and writes. */
    public static final int SCHEMA_VERSION = 1;

    /** The key the bound automaton's UUID is saved under in the block
     entity's own tag. */
    public static final String LINK_KEY = "telretra_automaton";

    /** The key the stored schema version is read from and written under. */
    private static final String SCHEMA_KEY = "telretra_schema_version";

    /** File path to its text, sorted for a stable order. */
    private final TreeMap<String, String> files = new TreeMap<>();

    /** The {@link Profiles} language profile id chosen for this Terminal. */
    private String profile = Profiles.SANDBOX.id();

    /** The automaton this Terminal runs (its UUID), or {@code null} before one
     is linked. */
    private @Nullable UUID linked;

    /** The stored project kept as found when it could not be adopted (a newer
     schema, or a map that failed to decode or was rejected), so a save writes
     it back unchanged. {@code null} otherwise. While set, edits are refused. */
    private Kept.@Nullable Raw<ProjectData> rawFiles;

    /** The schema version {@link #rawFiles} was stored under. */
    private int rawVersion;

    /** The radius, in blocks, within which a Terminal looks for automata and
     for other Terminals. */
    public static final double MINER_RANGE = 16;

    /** The most files a loaded project may hold before {@link #MAIN_FILE} is
     added back to it. */
    public static final int MAX_FILES = 8;

    public TerminalBlockEntity(BlockPos pos, BlockState state) {
        super(TelretraContent.TERMINAL_BLOCK_ENTITY, pos, state);
        // Seeding here means a new block always has main.c; a later load may replace these files
        // or leave them.
        files.put(MAIN_FILE, TEMPLATE);
    }

    /** A snapshot of the files, path to text, sorted. */
    public SortedMap<String, String> files() {
        // This is a copy, so callers cannot change the files except through write, rename, delete
        // or replaceFiles.
        return new TreeMap<>(files);
    }

    /** The text of one file: empty when the Terminal has no file by that name. */
    public String text(String path) {
        // An absent file and an empty file read alike.
        return files.getOrDefault(path, "");
    }

    /** The selected language profile id. */
    public String profile() {
        return profile;
    }

    /** Selects the language profile by id. Unknown ids are stored as given. */
    public void setProfile(String id) {
        profile = id;
    }

    // -- Automaton lookup -------------------------------------------

    /**
     * The nearest automaton within {@link #MINER_RANGE} of this block, or empty
     * when no miner is near enough.
     */
    public Optional<MinerEntity> nearestMiner(ServerWorld level) {
        return nearestMiner(level, field_174879_c);
    }

    /** The nearest automaton within {@link #MINER_RANGE} of {@code pos}. */
    public static Optional<MinerEntity> nearestMiner(ServerWorld level, BlockPos pos) {
        return nearestMiner(level, pos, m -> true);
    }

    /** The nearest automaton within {@link #MINER_RANGE} of {@code pos} that
     passes {@code filter}. Ties break by entity id, so the pick is stable. */
    public static Optional<MinerEntity> nearestMiner(
        ServerWorld level, BlockPos pos, Predicate<MinerEntity> filter) {
        var centre = Vector3d.func_237489_a_(pos);
        var search = new AxisAlignedBB(pos).func_186662_g(MINER_RANGE);
        return Compat.entities(level, MinerEntity.class, search, filter).stream()
            .min(Comparator
                .comparingDouble((MinerEntity m) -> m.func_195048_a(centre))
                .thenComparingInt(Entity::func_145782_y));
    }

    // -- Automaton linking ----------------------------------

    /** The automaton this Terminal runs: empty before one is linked. */
    public Optional<UUID> linkedAutomaton() {
        return Optional.ofNullable(linked);
    }

    /** Links the automaton this Terminal runs and marks the block changed. */
    public void link(UUID automaton) {
        linked = automaton;
        // Marking the block changed makes the new link part of the next save.
        func_70296_d();
    }

    /**
     * The linked automaton when it is loaded and alive. Otherwise, unless the
     * linked automaton is still stored, the nearest miner, which is then
     * linked.
     */
    public Optional<MinerEntity> boundMiner(ServerWorld level) {
        // A linked automaton that is dead or not loaded falls through to the stored check.
        if (linked != null
            && level.func_217461_a(linked) instanceof MinerEntity miner
            && miner.func_70089_S()) {
            return Optional.of(miner);
        }
        // The linked automaton may still be stored while its chunk is not
        // loaded; linking another miner then would give this Terminal a
        // second body.
        if (linked != null
            && StoredAutomata.of(Objects.requireNonNull(level.func_73046_m())).get(linked).isPresent()) {
            return Optional.empty();
        }
        // The pick is linked, so later calls keep returning it even when another miner comes
        // nearer.
        var nearest = nearestMiner(level);
        nearest.ifPresent(miner -> link(miner.uuid()));
        return nearest;
    }

    /** As {@link #boundMiner(ServerWorld)}, seen by {@code player}: the linked
     automaton only when the player can control it, and otherwise the nearest
     miner the player controls, which is then linked. */
    public Optional<MinerEntity> boundMiner(ServerWorld level, UUID player) {
        if (linked != null
            && level.func_217461_a(linked) instanceof MinerEntity miner
            && miner.func_70089_S() && miner.canControl(player)) {
            return Optional.of(miner);
        }
        // A stored automaton owned by player, or whose stored owner cannot be read, keeps the link
        // and yields empty. One owned by someone else falls through to a search among the player's
        // own miners.
        if (linked != null
            && StoredAutomata.of(Objects.requireNonNull(level.func_73046_m())).get(linked)
                .map(kept -> kept.value()
                    .flatMap(s -> s.data().owner()).map(player::equals).orElse(true))
                .orElse(false)) {
            return Optional.empty();
        }
        // Linking here replaces any previous link.
        var own = nearestMiner(level, field_174879_c, m -> m.canControl(player));
        if (own.isPresent()) {
            link(own.get().uuid());
            return own;
        }
        // This fallback has no control filter, so a loaded, alive linked automaton is returned
        // even when player cannot control it.
        return boundMiner(level);
    }

    /**
     * The Terminal running {@code miner}: the one linked to it when there is
     * one, and failing that the nearest unlinked Terminal whose nearest miner
     * controllable by {@code player} is this one; that Terminal is then
     * linked. Empty when no Terminal qualifies.
     */
    public static Optional<TerminalBlockEntity> forMiner(ServerWorld level, MinerEntity miner, UUID player) {
        var linked = linkedTo(level, miner);
        if (linked.isPresent()) return linked;
        var at = miner.blockPos();
        // Only unlinked Terminals qualify, and only when this miner is their own nearest
        // controllable one, so a miner never claims a Terminal that would pick another.
        return around(level, at, TerminalBlockEntity.class).stream()
            .filter(terminal -> terminal.linked == null)
            .filter(terminal -> nearestMiner(level, terminal.field_174879_c, m -> m.canControl(player))
                .filter(miner::equals).isPresent())
            .min(closestTo(at))
            .map(terminal -> {
                terminal.link(miner.uuid());
                return terminal;
            });
    }

    /** The nearest Terminal linked to {@code miner} among those found by
     {@link #around}. */
    public static Optional<TerminalBlockEntity> linkedTo(ServerWorld level, MinerEntity miner) {
        var at = miner.blockPos();
        var id = miner.uuid();
        return around(level, at, TerminalBlockEntity.class).stream()
            .filter(terminal -> id.equals(terminal.linked))
            .min(closestTo(at));
    }

    private static Comparator<TerminalBlockEntity> closestTo(BlockPos at) {
        return Comparator
            .comparingDouble((TerminalBlockEntity t) -> at.func_177951_i(t.field_174879_c))
            .thenComparing(t -> t.field_174879_c);
    }

    /** All block entities of {@code type} in the loaded chunks that reach
     within {@link #MINER_RANGE} blocks of {@code pos} on either horizontal
     axis. */
    public static <T extends TileEntity> List<T> around(ServerWorld level, BlockPos pos, Class<T> type) {
        int range = (int) MINER_RANGE;
        var entities = new ArrayList<T>();
        // Subtraction binds before the shift, so the bounds are (x - range) >> 4 and (x + range)
        // >> 4, and the arithmetic shift floors negatives. Example: x = 100 scans chunks 5 to 7,
        // and x = -5 scans -2 to 0.
        for (int cx = pos.func_177958_n() - range >> 4; cx <= (pos.func_177958_n() + range) >> 4; cx++) {
            for (int cz = pos.func_177952_p() - range >> 4; cz <= (pos.func_177952_p() + range) >> 4; cz++) {
                var chunk = level.func_72863_F().func_225313_a(cx, cz);
                // A chunk the provider does not return is skipped.
                if (chunk == null) continue;
                // Whole chunks are scanned at every height, so results can lie farther than
                // MINER_RANGE from pos.
                for (var entity : chunk.func_177434_r().values()) {
                    if (type.isInstance(entity)) entities.add(type.cast(entity));
                }
            }
        }
        return entities;
    }

    /**
     * Writes {@code text} to file {@code path} (creating it) unless
     * {@link FileOperations} refuses it, and persists. Returns {@code false}
     * when the write is refused, so the caller can report it.
     */
    public boolean write(String path, String text) {
        if (rawFiles != null) return false; // raw project is read-only
        // The refusal sees the current paths and the text length, not the text itself.
        var refusal = FileOperations.refuseWrite(files.keySet(), path,
            text.length(), TelretraConfig.current());
        if (refusal.isPresent()) return false;
        files.put(path, text);
        func_70296_d();
        // The mirror is told only after the change is marked.
        notifyMirror(path);
        return true;
    }

    /**
     * Renames file {@code from} to {@code to} unless {@link FileOperations}
     * refuses it. Returns {@code false} when the rename is refused, so the
     * caller can report it.
     */
    public boolean rename(String from, String to) {
        if (rawFiles != null) return false; // raw project is read-only
        if (FileOperations.refuseRename(files.keySet(), from, to).isPresent()) return false;
        // The value is moved as-is, so a rename never tests the text against the per-file byte cap.
        files.put(to, Objects.requireNonNull(files.remove(from)));
        func_70296_d();
        notifyMirror(from);
        return true;
    }

    /**
     * Deletes file {@code path} unless {@link FileOperations} refuses it.
     * Returns {@code false} when the deletion is refused.
     */
    public boolean delete(String path) {
        if (rawFiles != null) return false; // raw project is read-only
        if (FileOperations.refuseDelete(files.keySet(), path).isPresent()) return false;
        files.remove(path);
        func_70296_d();
        notifyMirror(path);
        return true;
    }

    /**
     * Reads a carried project onto this block. A carried project missing
     * {@link #MAIN_FILE} has it restored from {@link #TEMPLATE}.
     */
    @Override
    public void loadCarried(DataIn in) {
        readProject(in);
    }

    /** Replaces the file set with {@code project}. A project without
     {@link #MAIN_FILE}, or any project while one is kept raw, is refused
     without touching the Terminal. Returns {@code false} when the replacement
     is refused, so the caller can report it. */
    public boolean replaceFiles(ProjectData project) {
        if (rawFiles != null) return false; // raw project is read-only
        if (!project.files().containsKey(MAIN_FILE)) return false;

        // Every file removed or written is reported to the mirror.
        var touched = new TreeSet<>(files.keySet());
        // The union of old and new paths also reports the files that the replacement drops.
        touched.addAll(project.files().keySet());
        // Clearing first drops every file the project lacks.
        files.clear();
        files.putAll(project.files());
        func_70296_d();
        touched.forEach(this::notifyMirror);
        return true;
    }

    /** Reports one edited file to the project mirror, when the block sits in a server world. */
    private void notifyMirror(String path) {
        // Outside a server world, including on the client, no mirror is told.
        if (func_145831_w() instanceof ServerWorld level) {
            MirrorSync.of(level.func_73046_m()).ifPresent(sync -> sync.changed(this, path));
        }
    }

    /** Whether the stored project is kept raw rather than adopted into the live files. */
    public boolean projectKeptRaw() {
        return rawFiles != null;
    }

    /** Reports this Terminal to the project mirror when it becomes valid in a server world. */
    @Override
    public void func_145829_t() {
        super.func_145829_t();
        if (func_145831_w() instanceof ServerWorld level) {
            MirrorSync.of(level.func_73046_m()).ifPresent(sync -> sync.loaded(this));
        }
    }

    @Override
    public boolean carries() {
        return carriesProject();
    }

    @Override
    public void saveCarried(DataOut out) {
        writeProject(out);
    }

    /** Whether this Terminal carries a project worth keeping: a kept raw
     project, or files other than the untouched {@link #TEMPLATE} in
     {@link #MAIN_FILE}. */
    public boolean carriesProject() {
        // Any edit counts: an extra file, even an empty one, or a changed main.c makes the
        // Terminal carry its project.
        return rawFiles != null
            || !files.equals(RuntimeCompat.mapOfVarargs(MAIN_FILE, TEMPLATE));
    }

    /** Persists the program ({@link ProjectData}) and the {@linkplain #LINK_KEY
     bound automaton} into the block entity's own tag. */
    @Override
    public void saveData(DataOut out) {
        writeProject(out);
        out.putNullable(LINK_KEY, TelretraCodecs.UUID_INTS, linked);
    }

    /** Writes the project in its stored shape: the raw data under its stored
     schema version when kept raw, the mapped projection otherwise. */
    private void writeProject(DataOut output) {
        if (rawFiles != null) {
            // The project is written back under its stored version, not SCHEMA_VERSION, so a build
            // that reads that version finds it unchanged.
            output.putInt(SCHEMA_KEY, rawVersion);
            output.put("telretra_files", Codec.PASSTHROUGH, rawFiles.data());
        } else {
            output.putRoot(ProjectData.MAP_CODEC, ProjectData.of(files));
        }
    }

    @Override
    public void loadData(DataIn in) {
        readProject(in);
        // An absent key clears any earlier link; loadCarried never touches the link.
        linked = in.get(LINK_KEY, TelretraCodecs.UUID_INTS).orElse(null);
    }

    /** Reads the program into the live files, or keeps it raw when it cannot
     be adopted and a schema version is stored. When nothing is adopted, the
     live files stay as they were. */
    private void readProject(DataIn input) {
        var decoded = input.getRoot(ProjectData.MAP_CODEC);
        // The version only decides whether an unadopted project is kept raw. A decoded project is
        // adopted whatever version it carries.
        var version = input.getInt(SCHEMA_KEY);
        // This is cleared on every read, so a later adoptable read makes the project editable
        // again.
        rawFiles = null;
        // A decoded project is adopted when it has main.c or still has room
        // for it to be added.
        var taken = decoded.filter(loaded ->
            loaded.files().containsKey(MAIN_FILE)
                || loaded.files().size() < MAX_FILES);
        // Not adopted but versioned: keep the stored files as found.
        if (RuntimeCompat.optionalIsEmpty(taken) && version.isPresent()) {
            // This is reached only when nothing was adopted and a version is stored. With no
            // version, an unadopted project leaves the live files as they were.
            rawVersion = version.get();
            // A decoded project is rejected only for lacking main.c with no room for it. Example:
            // 7 files without main.c are adopted with main.c as the eighth, while 8 are kept raw.
            // A failed decode counts as a newer build only when its version exceeds
            // SCHEMA_VERSION.
            var reason = decoded.isPresent()
                ? "8 files and no main.c"
                : rawVersion > SCHEMA_VERSION ? "newer build" : "undecodable project";
            // The stored files stay undecoded, so a save writes them back as found.
            rawFiles = input.get("telretra_files", Codec.PASSTHROUGH)
                .map(data -> new Kept.Raw<ProjectData>(data, reason))
                .orElse(null);
            // With no stored files there is nothing to keep, and the template stays.
            if (rawFiles == null) {
                TelretraMod.LOGGER.warn("Terminal at {}: schema {} without telretra_files, nothing to "
                    + "keep; template applied", field_174879_c, rawVersion);
            } else {
                TelretraMod.LOGGER.warn(
                    "Terminal at {}: project kept raw (stored schema {}, this build "
                        + "reads {}; {}), read-only until a build that reads it or the "
                        + "block is replaced",
                    field_174879_c, rawVersion, SCHEMA_VERSION, reason);
            }
        }
        taken.ifPresent(loaded -> {
            // Adoption replaces the whole file set, so files not in the loaded project are
            // dropped.
            files.clear();
            files.putAll(loaded.files());
            // This restores main.c for a project that lacked it, which the size check left room
            // for.
            files.putIfAbsent(MAIN_FILE, TEMPLATE);
        });
    }
}
