package telretra.editor.client;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import telretra.common.quest.QuestState;
import telretra.compat.RuntimeCompat;

/**
 * ClientQuests, the client's copy of the quest state.
 * The first sync only fills the state; later syncs also report the quests that were newly done.
 **/
public final class ClientQuests
{
  /**
   * Static, so one state is shared by the whole client.
   */
  private static QuestState current = QuestState.empty();

  // ** False until the first sync arrives
  private static boolean synced;

  private ClientQuests() {}

  // ** The quests done so far, empty until the first sync arrives
  public static Set<String> done() { return current.done(); }

  // ** The codex entries unlocked so far
  public static Set<String> codex() { return current.codex(); }

  /**
   * Replaces the state and returns the quests that were newly done.
   * The first sync reports none.
   **/
  static Set<String> set(Collection<String> done, Collection<String> codex)
  {
    // Captured before the replacement so the new done set can be compared with the old one.
    Set<String> before = current.done();
    // Copies into sorted sets, so later changes to the caller's collections do not reach the
    // state.
    current = new QuestState(new TreeSet<String>(done), new TreeSet<String>(codex));
    // synced is read before it is set, which makes the first sync report nothing.
    Set<String> fresh = newlyDone(before, current.done(), synced);
    synced = true;
    return fresh;
  }

  /** The quests in after but not in before, none before the first sync. */
  static Set<String> newlyDone(Set<String> before, Set<String> after, boolean synced)
  {
    if (!synced) return RuntimeCompat.setOf();
    // Quests removed by a sync are never reported, only additions.
    Set<String> fresh = new TreeSet<String>(after);
    fresh.removeAll(before);
    return Collections.unmodifiableSet(fresh);
  }

  /** Empties the state and waits for a new first sync. */
  static void clear() { current = QuestState.empty(); synced = false; }
}
