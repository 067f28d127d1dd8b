/*
 * Keeps the display entities that show a mission's objectives inside one arena: a ghost block for
 * each hologram cell, and block-marker entities shaping each marker region. refresh reconciles
 * tracked ghosts against the display cell by cell. Markers are rebuilt as a whole set, and only
 * when none are tracked. Every spawn goes through spawn, which maps an arena cell to a level
 * position via the view and tags the entity with TAG plus a per-kind tag, so clear can also sweep
 * tagged entities inside arenaBounds.
 */
package telretra.common.mission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.block.Blocks;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.server.ServerWorld;

import telretra.common.TelretraMod;
import telretra.common.arena.ArenaView;
import telretra.common.automaton.LevelWorldAccess;
import telretra.compat.RuntimeCompat;
import telretra.compat.marker.BlockMarker;
import telretra.compat.marker.Markers;
import telretra.compat.marker.Vec3f;
import telretra.compat.world.Levels;
import telretra.content.objective.ObjectiveDisplay;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Region;

public final class ObjectiveMarkers {
    public static final String TAG = "telretra_marker";
    public static final String GHOST_TAG = "telretra_ghost";

    /**
     * Caps on tracked ghosts and marker entities; anything past a cap is skipped with a warning.
     */
    static final int MAX_HOLOGRAMS = 64;
    static final int MAX_MARKER_ENTITIES = 128;

    /**
     * Thickness of each EXIT edge beam.
     */
    private static final float BEAM = 0.08F;
    /**
     * Width and depth of each DANGER corner post.
     */
    private static final float POST = 0.3F;
    /**
     * Height of the PROTECTED lid.
     */
    private static final float LID = 0.05F;

    private static final Vec3f ORIGIN = Vec3f.ZERO;
    private static final Vec3f HALF_OFFSET = new Vec3f(0.25F, 0.25F, 0.25F);
    private static final Vec3f HALF_SCALE = new Vec3f(0.5F, 0.5F, 0.5F);

    private final ServerWorld world;
    private final ArenaView view;
    private final AxisAlignedBB arenaBounds;

    /**
     * TreeMap keyed by BlockPos, so BlockPos must be comparable.
     */
    private final Map<BlockPos, Entity> ghosts = new TreeMap<>();
    private final List<Entity> markers = new ArrayList<>();
    private final Set<ObjectiveDisplay.Kind> kinds = EnumSet.noneOf(ObjectiveDisplay.Kind.class);
    /**
     * Hologram states already reported as unconvertible, so each is logged once until clear.
     */
    private final Set<BlockState> logged = new HashSet<>();

    /**
     * Shared by both caps and reset only by clear, so only the first overflow of either kind is
     * logged.
     */
    private boolean capped;

    public ObjectiveMarkers(ServerWorld world, ArenaView view, AxisAlignedBB arenaBounds) {
        this.world = world;
        this.view = view;
        this.arenaBounds = arenaBounds;
    }

    /**
     * A changed marker list in display has no effect while the current markers exist and none has
     * its field_70128_L flag set.
     */
    public void refresh(ObjectiveDisplay display) {
        // A ghost whose cell left the display, or whose field_70128_L flag is set, is discarded
        // and unmapped. In the flag case, the next loop respawns it because its key is gone.
        this.ghosts.entrySet().removeIf(entry -> {
            if (display.holograms().containsKey(entry.getKey())
                    && !entry.getValue().field_70128_L)
                return false;
            Levels.discard(entry.getValue());
            return true;
        });

        display.holograms().forEach((cell, state) -> {
            if (this.ghosts.containsKey(cell))
                return;
            // With 64 ghosts tracked, every further new cell is skipped; cells already mapped are
            // unaffected.
            if (this.ghosts.size() >= MAX_HOLOGRAMS) {
                warnCap("ghosts", MAX_HOLOGRAMS);
                return;
            }
            Optional<net.minecraft.block.BlockState> now = LevelWorldAccess.toLevel(state);
            // An unconvertible state is skipped and retried on every refresh, but logged only the
            // first time.
            if (RuntimeCompat.optionalIsEmpty(now)) {
                if (this.logged.add(state))
                    TelretraMod.LOGGER.warn(
                            "No block state {} for the ghost at {}: skipped",
                            state, cell);
                return;
            }
            // A failed spawn leaves the cell unmapped, so it is retried next refresh.
            spawn(cell, now.get(), HALF_OFFSET, HALF_SCALE, GHOST_TAG, true)
                    .ifPresent(ghost -> this.ghosts.put(cell, ghost));
        });

        // One flagged marker invalidates the whole set: all are discarded and the kinds reset, so
        // the empty check below respawns everything from the current display.
        if (this.markers.stream().anyMatch(entity -> entity.field_70128_L)) {
            this.markers.forEach(Levels::discard);
            this.markers.clear();
            this.kinds.clear();
        }
        if (this.markers.isEmpty())
            for (ObjectiveDisplay.Marker marker : display.markers())
                spawnMarker(marker);
    }

    public void clear() {
        this.ghosts.values().forEach(Levels::discard);
        this.ghosts.clear();
        this.markers.forEach(Levels::discard);
        this.markers.clear();
        this.kinds.clear();
        this.logged.clear();
        this.capped = false;

        // Ghosts also carry TAG, so this catches any tagged entity in the bounds, tracked or not.
        Markers.tagged(this.world, this.arenaBounds, TAG)
                .forEach(Levels::discard);
    }

    public int ghosts() {
        return this.ghosts.size();
    }

    public int markerEntities() {
        return this.markers.size();
    }

    /**
     * Read-only view that still reflects later changes.
     */
    public Set<ObjectiveDisplay.Kind> kinds() {
        return Collections.unmodifiableSet(this.kinds);
    }

    /**
     * The kind is recorded before any spawn, so it is listed even if the cap blocks every entity
     * or the kind has no case.
     */
    private void spawnMarker(ObjectiveDisplay.Marker marker) {
        Region bounds = marker.bounds();
        BlockPos min = bounds.min();
        BlockPos max = bounds.max();
        float sizeX = bounds.sizeX();
        float sizeY = bounds.sizeY();
        float sizeZ = bounds.sizeZ();
        String kindTag = kindTag(
                marker.kind().name().toLowerCase(Locale.ROOT));

        this.kinds.add(marker.kind());
        net.minecraft.block.BlockState glass = Blocks.field_150359_w.func_176223_P();

        switch (marker.kind()) {
            // All twelve beams are anchored at min. With sizes 3, 2 and 4, the X beams sit at
            // heights 0 and 1.92 and depths 0 and 3.92, each 3 long; the Y and Z beams follow the
            // same pattern.
            case EXIT -> {
                // the twelve edges of the box as thin glass beams
                for (float height : new float[] { 0.0F, sizeY - BEAM }) {
                    for (float depth : new float[] { 0.0F, sizeZ - BEAM }) {
                        marker(min, glass,
                                new Vec3f(0.0F, height, depth),
                                new Vec3f(sizeX, BEAM, BEAM), kindTag);
                    }
                }
                for (float width : new float[] { 0.0F, sizeX - BEAM }) {
                    for (float depth : new float[] { 0.0F, sizeZ - BEAM }) {
                        marker(min, glass,
                                new Vec3f(width, 0.0F, depth),
                                new Vec3f(BEAM, sizeY, BEAM), kindTag);
                    }
                }
                for (float width : new float[] { 0.0F, sizeX - BEAM }) {
                    for (float height : new float[] { 0.0F, sizeY - BEAM }) {
                        marker(min, glass,
                                new Vec3f(width, height, 0.0F),
                                new Vec3f(BEAM, BEAM, sizeZ), kindTag);
                    }
                }
            }
            // One post per bottom corner cell, pushed to the outer corner: in a max cell the
            // offset 1 - POST = 0.7 plus width 0.3 reaches 1.0.
            case DANGER -> {
                net.minecraft.block.BlockState bars = Blocks.field_150411_aY.func_176223_P();
                Vec3f post = new Vec3f(POST, sizeY, POST);
                marker(min, bars, ORIGIN, post, kindTag);
                marker(cell(max.x(), min.y(), min.z()), bars,
                        new Vec3f(1.0F - POST, 0.0F, 0.0F), post, kindTag);
                marker(cell(min.x(), min.y(), max.z()), bars,
                        new Vec3f(0.0F, 0.0F, 1.0F - POST), post, kindTag);
                marker(cell(max.x(), min.y(), max.z()), bars,
                        new Vec3f(1.0F - POST, 0.0F, 1.0F - POST),
                        post, kindTag);
            }
            // The lid sits in the top layer, raised to 0.95 so its 0.05 height ends at 1.0, and
            // spans the full X and Z size.
            case PROTECTED -> marker(cell(min.x(), max.y(), min.z()), glass,
                    new Vec3f(0.0F, 1.0F - LID, 0.0F),
                    new Vec3f(sizeX, LID, sizeZ), kindTag);
            // The centre uses integer division, so min 0 and max 3 give cell 1; the block is
            // lifted 1.25 above that cell.
            case CHEST -> marker(
                    cell((min.x() + max.x()) / 2,
                            min.y(),
                            (min.z() + max.z()) / 2),
                    Blocks.field_222422_lK.func_176223_P(),
                    new Vec3f(0.25F, 1.25F, 0.25F), HALF_SCALE, kindTag);
            default -> {
            }
        }
    }

    private static BlockPos cell(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    private void marker(BlockPos cell, net.minecraft.block.BlockState state, Vec3f translation,
            Vec3f scale, String kindTag) {
        // Checked per entity, so a shape can be left partly built at the cap.
        if (this.markers.size() >= MAX_MARKER_ENTITIES) {
            warnCap("marker entities", MAX_MARKER_ENTITIES);
            return;
        }
        spawn(cell, state, translation, scale, kindTag, false)
                .ifPresent(this.markers::add);
    }

    private void warnCap(String what, int cap) {
        if (this.capped)
            return;
        this.capped = true;
        TelretraMod.LOGGER.warn(
                "More than {} {} in the arena at {}: the rest is not shown",
                cap, what, this.view.origin());
    }

    /**
     * Adds 0.5 on each axis to centre the entity: level cell (10, 64, -3) gives (10.5, 64.5,
     * -2.5). An empty result means the caller keeps no reference.
     */
    private Optional<Entity> spawn(BlockPos cell, net.minecraft.block.BlockState state,
            Vec3f translation, Vec3f scale, String kindTag, boolean glowing) {
        BlockPos position = this.view.toLevel(cell);
        return Markers.spawn(this.world, new BlockMarker(
                state,
                position.x() + 0.5, position.y() + 0.5, position.z() + 0.5,
                translation, scale, glowing,
                RuntimeCompat.listOf(TAG, kindTag)));
    }

    /**
     * Kind DANGER becomes telretra_danger.
     */
    private static String kindTag(String kind) {
        return "telretra_" + kind;
    }
}
