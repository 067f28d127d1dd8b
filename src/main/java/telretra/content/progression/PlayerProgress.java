/*
 * Holds a player's progress as an immutable record: the starting level, the unlocked content
 * references, a per-mission record keyed by id, and an optional active session. The compact
 * constructors copy every collection into a fresh sorted, unmodifiable one, so later changes to a
 * caller's set or map never reach the record. Completion is not stored separately; it is read from
 * whether a mission's reference is in the unlocked set.
 */
package telretra.content.progression;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.content.world.BlockPos;

@RecordInfo({"startingLevel", "unlocked", "missions", "session"})
public final record PlayerProgress(
        String startingLevel,
        SortedSet<ContentReference> unlocked,
        SortedMap<ContentId, MissionRecord> missions,
        @Nullable Session session) {

    public static final String NOVICE = "novice";

    /**
     * Orders references by their spelling.
     */
    static final Comparator<ContentReference> BY_SPELLING = Comparator.comparing(ContentReference::toString);

    // The copy reorders references by spelling regardless of the caller's ordering, so two
    // references with the same toString collapse into one; the mission map relies on ContentId's
    // natural ordering, and a null set or map fails in addAll or putAll.
    public PlayerProgress {
        TreeSet<ContentReference> copiedInSpellingOrder = new TreeSet<>(BY_SPELLING);
        copiedInSpellingOrder.addAll(unlocked);
        unlocked = Collections.unmodifiableSortedSet(copiedInSpellingOrder);
        TreeMap<ContentId, MissionRecord> copiedById = new TreeMap<>();
        copiedById.putAll(missions);
        missions = Collections.unmodifiableSortedMap(copiedById);
    }

    public static PlayerProgress of(String startingLevel, Set<ContentReference> unlocked,
                                    Map<ContentId, MissionRecord> missions) {
        TreeSet<ContentReference> inSpellingOrder = new TreeSet<>(BY_SPELLING);
        inSpellingOrder.addAll(unlocked);
        return new PlayerProgress(startingLevel, inSpellingOrder, new TreeMap<>(missions), null);
    }

    public static PlayerProgress empty() {
        return PlayerProgress.of(NOVICE, RuntimeCompat.setOf(), RuntimeCompat.mapOfVarargs());
    }

    public PlayerProgress withSession(@Nullable Session active) {
        // A null argument clears the session; the collections are copied again by the constructor.
        return new PlayerProgress(startingLevel, unlocked, missions, active);
    }

    /// A mission counts as completed when its reference is in the unlocked set.
    public boolean completed(ContentId mission) {
        // TreeSet.contains compares with BY_SPELLING, so a match means an equal spelling, not
        // equals().
        return unlocked.contains(ContentReference.mission(mission));
    }

    public MissionRecord of(ContentId mission) {
        // An unknown mission yields the shared NONE record, with no stars and zero counts, instead
        // of null.
        return missions.getOrDefault(mission, MissionRecord.none());
    }

    @RecordInfo({"mission", "origin", "startTick"})
    public static final record Session(ContentId mission, BlockPos origin, long startTick) {
    }

    @RecordInfo({"stars", "attempts", "hintsUsed", "bestCycles", "bestTicks"})
    public static final record MissionRecord(
            SortedSet<String> stars,
            int attempts,
            int hintsUsed,
            long bestCycles,
            long bestTicks) {

        private static final MissionRecord NONE = new MissionRecord(Collections.emptySortedSet(), 0, 0, 0, 0);

        public MissionRecord {
            // Stars are kept in natural string order, and duplicate names collapse to one.
            TreeSet<String> ordered = new TreeSet<>();
            ordered.addAll(stars);
            stars = Collections.unmodifiableSortedSet(ordered);
        }

        public static MissionRecord of(Set<String> stars, int attempts, int hintsUsed,
                                       long bestCycles, long bestTicks) {
            return new MissionRecord(new TreeSet<>(stars), attempts, hintsUsed, bestCycles, bestTicks);
        }

        public static MissionRecord none() {
            return NONE;
        }
    }
}
