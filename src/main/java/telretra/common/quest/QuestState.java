/*
 * Holds a player's completed quest ids and codex refs as two sorted, read-only string sets. The
 * constructor copies both inputs, so later changes to the caller's sets never show here, and with
 * builds a fresh state instead of mutating this one. Equality and hashing cover both sets.
 */
package telretra.common.quest;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import telretra.compat.RecordInfo;

/// Player quest progress: the completed quest ids and the content refs the codex shows.
///
/// Immutable; progress changes return new state.
@RecordInfo({"done", "codex"})
public final class QuestState {
  private final SortedSet<String> done;
  private final SortedSet<String> codex;

  public QuestState(final SortedSet<String> done, final SortedSet<String> codex) {
    this.done = sorted(done);
    this.codex = sorted(codex);
  }

  // One shared instance suffices because the state cannot change.
  private static final QuestState EMPTY = new QuestState(new TreeSet<>(), new TreeSet<>());

  public static QuestState empty() {
    return EMPTY;
  }

  public boolean done(final String quest) {
    return done.contains(quest);
  }

  /// The state with `quest` completed and its `awards` added to the codex.
  public QuestState with(final String quest, final Collection<String> awards) {
    // Copies before adding; completing an already-done quest yields a state equal to this one.
    final TreeSet<String> doneNow = new TreeSet<>(done);
    doneNow.add(quest);
    final TreeSet<String> codexNow = new TreeSet<>(codex);
    codexNow.addAll(awards);
    return new QuestState(doneNow, codexNow);
  }

  private static SortedSet<String> sorted(final Collection<String> strings) {
    final TreeSet<String> copy = new TreeSet<>();
    // TreeSet orders ids by natural String order and merges duplicates, so {b, a, a} is stored as
    // [a, b].
    copy.addAll(strings);
    return Collections.unmodifiableSortedSet(copy);
  }

  @Override
  public final String toString() {
    return "QuestState[done=" + done + ", codex=" + codex + "]";
  }

  @Override
  public final int hashCode() {
    return 31 * done.hashCode() + codex.hashCode();
  }

  @Override
  public final boolean equals(final Object o) {
    // A null argument fails instanceof, so equals(null) is false.
    if (!(o instanceof QuestState)) {
      return false;
    }
    final QuestState other = (QuestState) o;
    return done.equals(other.done) && codex.equals(other.codex);
  }

  public SortedSet<String> done() {
    return done;
  }

  public SortedSet<String> codex() {
    return codex;
  }
}
