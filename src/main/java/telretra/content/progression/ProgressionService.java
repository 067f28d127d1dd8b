/*
 * Turns player events into new PlayerProgress values and never mutates the one passed in. Each
 * change copies the missions map, replaces one MissionRecord, and rebuilds the progress with the
 * other fields carried over. apply builds on attempted, and firstUnlocks compares the progress
 * before and after to find what a run opened.
 */
package telretra.content.progression;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.content.objective.MissionReport;

/**
 * Applies what a player does to their {@link PlayerProgress}: attempts, hints, and on a success
 * the completion, the stars, the best figures and the mission's unlocks.
 */
public final class ProgressionService {

    private ProgressionService() {
    }

    /** Whether every reference the mission requires is unlocked. */
    public static boolean available(PlayerProgress progress, Mission mission) {
        // A mission that requires nothing is always available.
        return progress.unlocked().containsAll(mission.requires());
    }

    /** The progress with one more attempt at the mission, as for a run that never got judged. */
    public static PlayerProgress attempted(PlayerProgress progress, ContentId mission) {
        // Every counter and best figure except attempts is copied over unchanged.
        return update(progress, mission, record -> new PlayerProgress.MissionRecord(record.stars(),
                record.attempts() + 1, record.hintsUsed(), record.bestCycles(), record.bestTicks()));
    }

    /** The progress with one more hint of the mission used. */
    public static PlayerProgress hintUsed(PlayerProgress progress, ContentId mission) {
        return update(progress, mission, record -> new PlayerProgress.MissionRecord(record.stars(),
                record.attempts(), record.hintsUsed() + 1, record.bestCycles(), record.bestTicks()));
    }

    /**
     * The progress after a judged run: one more attempt, and on a success the mission counts as
     * completed, its unlocks open, the earned stars add to those already held, and the best cycle
     * and tick counts keep the lowest (0 stands for none yet).
     */
    public static PlayerProgress apply(PlayerProgress progress, Mission mission, MissionReport report) {
        // The attempt is counted first, so a failed run also raises the attempt count.
        PlayerProgress tried = attempted(progress, mission.id());
        if (!report.succeeded()) {
            return tried;
        }
        // Read from the tried progress, so the attempts in the new record include this run.
        PlayerProgress.MissionRecord record = tried.of(mission.id());
        // A union, so stars earned on earlier runs are never lost on a weaker success.
        SortedSet<String> stars = new TreeSet<>(record.stars());
        stars.addAll(report.starsEarned());
        PlayerProgress.MissionRecord best = new PlayerProgress.MissionRecord(stars, record.attempts(),
                record.hintsUsed(), lowest(record.bestCycles(), report.statistics().cycles()),
                lowest(record.bestTicks(), report.statistics().ticks()));
        // The BY_SPELLING comparator decides order and sameness, so references that spell the same
        // collapse into one.
        SortedSet<ContentReference> unlocked = new TreeSet<>(PlayerProgress.BY_SPELLING);
        unlocked.addAll(tried.unlocked());
        // Completing a mission also unlocks the mission itself, besides its listed unlocks.
        unlocked.add(ContentReference.mission(mission.id()));
        unlocked.addAll(mission.unlocks());
        Map<ContentId, PlayerProgress.MissionRecord> missions = new TreeMap<>(tried.missions());
        missions.put(mission.id(), best);
        return new PlayerProgress(tried.startingLevel(), unlocked, new TreeMap<>(missions),
                tried.session());
    }

    /** The references unlocked in {@code after} that {@code before} did not hold, by spelling. */
    public static Set<ContentReference> firstUnlocks(PlayerProgress before, PlayerProgress after) {
        // Builds the set with the BY_SPELLING comparator, so the result comes out in spelling
        // order, which is the order CodexAutoOpen picks its first entry from.
        Set<ContentReference> fresh = new TreeSet<>(PlayerProgress.BY_SPELLING);
        fresh.addAll(after.unlocked());
        fresh.removeAll(before.unlocked());
        return fresh;
    }

    private static long lowest(long best, long measured) {
        // 0 means no best yet. For example, lowest(0, 500) is 500 and lowest(400, 500) is 400.
        return best == 0 ? measured : Math.min(best, measured);
    }

    private static PlayerProgress update(PlayerProgress progress, ContentId mission,
            UnaryOperator<PlayerProgress.MissionRecord> change) {
        // Copies before putting, so the original progress's map is left untouched.
        Map<ContentId, PlayerProgress.MissionRecord> missions = new TreeMap<>(progress.missions());
        missions.put(mission, change.apply(progress.of(mission)));
        return new PlayerProgress(progress.startingLevel(), progress.unlocked(), new TreeMap<>(missions),
                progress.session());
    }
}
