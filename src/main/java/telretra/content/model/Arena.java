/*
 * Holds a mission arena's checked description. The compact constructor rejects sizes below 1 and
 * freezes the region and spawn maps in insertion order, and lookups return Optional rather than
 * null. region treats the reserved AREA name as the whole bounds, recomputed from size on each
 * call, before it checks the named regions, so a region stored as area is never returned. Layout
 * checks its palette and layers by building the pattern once at construction, and pattern builds a
 * fresh one on every call.
 */
package telretra.content.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.world.BlockPattern;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.Region;

/**
 * The place a mission is played in: its structure template, its size, its named regions and
 * spawn points, and optionally an embedded block layout.
 *
 * <p>Coordinates are arena-local, from the origin to {@code size - 1} on each axis. The region
 * name {@value #AREA} is reserved for the arena's own bounds.
 *
 * @param template the structure template the arena is built from
 * @param layout the embedded layout, or {@code null} when the arena has none
 */
public record Arena(
        int schemaVersion,
        ContentId id,
        ContentId template,
        BlockPos size,
        Map<String, Region> regions,
        Map<String, SpawnPoint> spawns,
        @Nullable Layout layout
) {
    /** The reserved region name that stands for the whole arena. */
    public static final String AREA = "area";

    public Arena {
        // A size of 1 on an axis is the smallest allowed; the bounds then cover only coordinate 0
        // on that axis.
        if (size.x() < 1 || size.y() < 1 || size.z() < 1) {
            throw new IllegalArgumentException("Arena size must be positive on every axis, got " + size);
        }
        // Copies keep the JSON order of regions and spawns.
        regions = Collections.unmodifiableMap(new LinkedHashMap<>(regions));
        spawns = Collections.unmodifiableMap(new LinkedHashMap<>(spawns));
    }

    /** The arena's own extent, from the origin to {@code size - 1}. */
    public Region bounds() {
        // With size 4, 2, 4 the bounds run from 0, 0, 0 to 3, 1, 3.
        return Region.ofSize(size.x(), size.y(), size.z());
    }

    /** A named region; {@value #AREA} names the bounds. */
    public Optional<Region> region(String name) {
        return AREA.equals(name) ? Optional.of(bounds()) : Optional.ofNullable(regions.get(name));
    }

    public Optional<SpawnPoint> spawn(String name) {
        return Optional.ofNullable(spawns.get(name));
    }

    /** The embedded layout, empty when the arena is built from its template alone. */
    public Optional<Layout> embeddedLayout() {
        return Optional.ofNullable(layout);
    }

    /** Where a bot appears and which way it faces. */
    public record SpawnPoint(BlockPos position, Direction facing) {
    }

    /**
     * Blocks in authoring form: a palette of one-character symbols and, per layer from the bottom
     * up, one string per z row with one symbol per x column. An unknown symbol stands for air.
     */
    public record Layout(Map<Character, BlockState> palette, List<List<String>> layers) {

        public Layout {
            palette = Collections.unmodifiableMap(new LinkedHashMap<>(palette));
            // Each row list is copied, and toList makes the outer list unmodifiable, so later
            // changes to the caller's lists cannot reach the layout.
            layers = layers.stream().map(List::copyOf).toList();
            // Builds the pattern once so a ragged or empty layout is rejected here.
            BlockPattern.fromLayers(palette, layers);
        }

        /** The blocks this layout places, anchored at the origin. */
        public BlockPattern pattern() {
            // Built anew on each call. With layer 0 given as rows "ab" and "a.", row z 0 places a
            // at x 0 and b at x 1; row z 1 places a at x 0, and the unknown '.' stands for air at
            // x 1.
            return BlockPattern.fromLayers(palette, layers);
        }
    }
}
