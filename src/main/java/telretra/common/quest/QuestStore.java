package telretra.common.quest;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.entity.player.ServerPlayerEntity;

import org.jspecify.annotations.Nullable;

import telretra.common.persistence.PlayerSlots;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;

/// The process-wide quest ledger — the single writer behind
/// [PlayerSlots#QUESTS], syncing every change to the player.
public final class QuestStore {
  /// Lang key for the message shown at join when the player's quest
  /// record is present but unreadable.
  public static final String DATA_UNREADABLE_KEY = "ui.telretra.quest.data_unreadable";

  private final BiConsumer<ServerPlayerEntity, QuestState> sync;

  public QuestStore(final BiConsumer<ServerPlayerEntity, QuestState> sync) {
    this.sync = sync;
  }

  public QuestState get(final ServerPlayerEntity player) {
    return PlayerSlots.QUESTS.get(player);
  }

  /// Replace and sync — the ledger is the quest state's only write
  /// path, so persistence and sync cannot disagree.
  ///
  /// False when the write did not land (unreadable record); nothing is
  /// synced then.
  public boolean set(final ServerPlayerEntity player, final QuestState state) {
    // Write first and sync only on success, so the client is never sent state the record did not
    // take.
    if (!PlayerSlots.QUESTS.set(player, state)) {
      return false;
    }
    this.sync.accept(player, state);
    return true;
  }

  /// Whether the record exists but cannot be read — nothing may write then.
  public boolean unreadable(final ServerPlayerEntity player) {
    return PlayerSlots.QUESTS.readOnly(player);
  }

  public void joined(final ServerPlayerEntity player) {
    // Syncs whatever get returns even when the record is unreadable, then tells the player why.
    this.sync.accept(player, get(player));
    if (unreadable(player)) {
      Compat.tell(player, Texts.translatable(DATA_UNREADABLE_KEY));
    }
  }

  /// The installed process-wide store.
  public static QuestStore global() {
    // Fails at once with a message naming the cause when install was never called.
    return Objects.requireNonNull(Holder.global, "no QuestStore installed");
  }

  /// Swap the process-wide store.
  @SuppressFBWarnings(
      value = "EI_EXPOSE_STATIC_REP2",
      justification = "the seam that swaps the process-wide store; the store is the mutable state")
  public static void install(final QuestStore store) {
    // Replaces any earlier store. Code that already fetched the old one through global keeps using
    // it.
    Holder.global = store;
  }

  private static final class Holder {
    static @Nullable QuestStore global;
  }
}
