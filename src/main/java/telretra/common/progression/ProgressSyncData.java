/*
 * Builds and queries a read-only snapshot of one player's campaign progress, with every id and
 * reference held as a string. The factory of reads PlayerProgress and MissionOrder to produce the
 * unlocked references, one row per recorded mission and the ids of currently available missions.
 * The query methods then answer lookups against those stored values.
 */
package telretra.common.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import telretra.common.content.MissionOrder;
import telretra.compat.RuntimeCompat;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.content.progression.PlayerProgress;

/**
 * Compact snapshot of a player's campaign progress.
 */
public record ProgressSyncData(List<String> unlocked, Map<String, MissionRow> missions,
    List<String> available, boolean storyEnabled, String startingLevel, boolean blocksEnabled) {

  /** Per-mission status. */
  public record MissionRow(List<String> stars, int attempts, int hintsUsed, boolean completed) {

    /**
     * Returned by row(String) for any mission id without a record: no stars, zero attempts and
     * hints, not completed.
     */
    static final MissionRow NONE = new MissionRow(RuntimeCompat.listOf(), 0, 0, false);

    public MissionRow {
      stars = RuntimeCompat.listCopyOf(stars);
    }
  }

  public ProgressSyncData(List<String> unlocked, Map<String, MissionRow> missions,
      List<String> available, boolean storyEnabled, String startingLevel, boolean blocksEnabled) {
    // The parameters are reassigned to their copies first so that the fields below receive the
    // copies, not the caller's collections.
    unlocked = RuntimeCompat.listCopyOf(unlocked);
    // Copying into a TreeMap orders rows by mission id string, and the wrapper rejects writes.
    missions = Collections.unmodifiableMap(new TreeMap<>(missions));
    available = RuntimeCompat.listCopyOf(available);
    this.unlocked = unlocked;
    this.missions = missions;
    this.available = available;
    this.storyEnabled = storyEnabled;
    this.startingLevel = startingLevel;
    this.blocksEnabled = blocksEnabled;
  }

  public static ProgressSyncData of(MissionOrder order, PlayerProgress progress,
      boolean storyEnabled, boolean blocksEnabled) {
    List<String> unlocked = RuntimeCompat.streamToList(
        progress.unlocked().stream().map(ContentReference::toString));
    Map<String, MissionRow> missions = new TreeMap<>();
    progress.missions()
        .forEach((id, rec) -> missions.put(id.toString(), row(rec, progress.completed(id))));
    List<String> available = new ArrayList<>();
    // The result keeps the order of order.missions(), filtered by order.available.
    for (Mission m : order.missions()) {
      if (order.available(progress, m)) {
        available.add(m.id().toString());
      }
    }
    return new ProgressSyncData(unlocked, missions, available, storyEnabled,
        progress.startingLevel(), blocksEnabled);
  }

  public static ProgressSyncData empty() {
    return EMPTY;
  }

  public boolean unlocked(String ref) {
    return unlocked.contains(ref);
  }

  public boolean codex(String ref, Set<String> storyProvided) {
    // With story disabled every ref passes; otherwise it must be unlocked or story-provided, so a
    // locked ref absent from storyProvided gives false.
    return !storyEnabled || unlocked(ref) || storyProvided.contains(ref);
  }

  public boolean available(String missionId) {
    return available.contains(missionId);
  }

  public MissionRow row(String missionId) {
    return missions.getOrDefault(missionId, MissionRow.NONE);
  }

  private static MissionRow row(PlayerProgress.MissionRecord rec, boolean completed) {
    return new MissionRow(RuntimeCompat.listCopyOf(rec.stars()), rec.attempts(), rec.hintsUsed(),
        completed);
  }

  /**
   * Story is enabled here and nothing is unlocked, so codex is true only for refs in
   * storyProvided.
   */
  private static final ProgressSyncData EMPTY = new ProgressSyncData(RuntimeCompat.listOf(),
      RuntimeCompat.mapOfVarargs(), RuntimeCompat.listOf(), true, "novice", true);
}
