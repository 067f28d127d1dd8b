/*
 * Builds what a mission shows in the world: hologram block states for blocks still missing from
 * region-matching objectives, and outlined markers for exit, chest, forbidden and protected
 * regions. The of method walks the mission's objectives first and then its constraint region
 * lists, gathering into a sorted map and a list. The record constructor stores unmodifiable copies
 * of both.
 */
package telretra.content.objective;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;

import telretra.compat.RecordInfo;
import telretra.content.model.Arena;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.world.BlockPattern;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Region;
import telretra.content.world.WorldSnapshot;

@RecordInfo({"holograms", "markers"})
public record ObjectiveDisplay(NavigableMap<BlockPos, BlockState> holograms, List<Marker> markers) {
    public static final ObjectiveDisplay EMPTY = new ObjectiveDisplay(new TreeMap<>(), List.of());

    public ObjectiveDisplay {
        // Copying into a new TreeMap before wrapping means later changes to the caller's map
        // cannot show through this record.
        holograms = Collections.unmodifiableNavigableMap(new TreeMap<>(holograms));
        markers = List.copyOf(markers);
    }

    public boolean isEmpty() {
        return holograms.isEmpty() && markers.isEmpty();
    }

    public static ObjectiveDisplay of(
            Mission mission,
            Arena arena,
            TargetResolver targets,
            WorldSnapshot snapshot
    ) {
        NavigableMap<BlockPos, BlockState> holograms = new TreeMap<>();
        List<Marker> markers = new ArrayList<>();
        for (Objective objective : mission.objectives()) {
            switch (objective) {
                case Objective.RegionMatches regionMatches -> {
                    if (regionMatches.display().hologram()) {
                        // putIfAbsent means that when two objectives' regions overlap, the
                        // objective listed earlier in the mission keeps its state at that
                        // position.
                        missing(arena, targets, regionMatches, snapshot).forEach(holograms::putIfAbsent);
                    }
                }
                case Objective.EntityPresent entityPresent -> {
                    if (outlined(entityPresent.display())) {
                        marker(arena, Kind.EXIT, entityPresent.region()).ifPresent(markers::add);
                    }
                }
                case Objective.ChestContains chestContains -> {
                    if (outlined(chestContains.display())) {
                        marker(arena, Kind.CHEST, chestContains.region()).ifPresent(markers::add);
                    }
                }
                // Other objective kinds add nothing to the display.
                default -> {
                }
            }
        }
        // Markers end up ordered as objective markers, then danger, then protected. A region named
        // in several places yields one marker per kind.
        for (String region : mission.constraints().forbiddenRegions()) {
            marker(arena, Kind.DANGER, region).ifPresent(markers::add);
        }
        for (String region : mission.constraints().protectedRegions()) {
            marker(arena, Kind.PROTECTED, region).ifPresent(markers::add);
        }
        return new ObjectiveDisplay(holograms, markers);
    }

    private static boolean outlined(Objective.Display display) {
        return display.marker() == Objective.Display.Marker.OUTLINE;
    }

    // Empty when the arena has no region by that name, so an unknown name drops the marker instead
    // of failing.
    private static Optional<Marker> marker(Arena arena, Kind kind, String region) {
        return arena.region(region).map(bounds -> new Marker(kind, region, bounds));
    }

    private static NavigableMap<BlockPos, BlockState> missing(
            Arena arena,
            TargetResolver targets,
            Objective.RegionMatches objective,
            WorldSnapshot snapshot
    ) {
        Optional<Region> region = arena.region(objective.region());
        Optional<BlockPattern> pattern = targets.resolve(objective.target());
        // Only show holograms when the pattern, anchored at the region's minimum corner, covers exactly the region
        if (region.isEmpty()
                || pattern.isEmpty()
                || !pattern.get().regionAt(region.get().min()).equals(region.get())) {
            // An empty map makes the caller's forEach add nothing for this objective.
            return new TreeMap<>();
        }
        // Uses the same minimum-corner anchor as the check above, so the missing blocks fall
        // inside the region.
        return pattern.get().missing(snapshot, region.get().min());
    }

    public enum Kind {
        EXIT,
        DANGER,
        PROTECTED,
        CHEST
    }

    @RecordInfo({"kind", "region", "bounds"})
    public record Marker(Kind kind, String region, Region bounds) {
    }
}
