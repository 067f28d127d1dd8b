package telretra.common.quest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.registry.Registry;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentUtils;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.automaton.LevelAutomata;
import telretra.common.automaton.LevelWorldAccess;
import telretra.common.automaton.MinerEntity;
import telretra.common.content.BuiltinContent;
import telretra.common.i18n.ComponentMessages;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.TelretraAdvancements;
import telretra.compat.RuntimeCompat;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.content.model.Quest;
import telretra.content.objective.TargetResolver;
import telretra.content.pack.ContentPack;
import telretra.content.quest.QuestCheck;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;

/// The judge: player events and finished free-play runs in, quest
/// completions and rewards out.
public final class Quests {
  private Quests() {}

  /// Lang keys of the completion, unlock, and progress messages.
  public static final String COMPLETED_KEY = "ui.telretra.quest.completed";
  public static final String STACK_KEY = "ui.telretra.quest.stack";
  public static final String NOT_YET_KEY = "ui.telretra.quest.not_yet";
  public static final String UNLOCKED_KEY = "ui.telretra.quest.unlocked";

  /// The codex-read grace window in server ticks: reports closer together
  /// than this from one player are ignored.
  public static final int CODEX_READ_TICKS = 10;

  /// Per-player last-accepted read tick — the throttle's memory.
  /// Cleared by [#forget].
  private static final Map<UUID, Long> CODEX_READS = new HashMap<>();

  /// The content's quests, ordered by the content's own `order` field.
  public static List<Quest> all() {
    // Ties on order fall back to id, so the list order is stable. Without a pack the result is
    // empty.
    return BuiltinContent.pack()
        .map(
            pack ->
                RuntimeCompat.streamToList(
                    pack.quests().values().stream()
                        .sorted(Comparator.comparingInt(Quest::order).thenComparing(Quest::id))))
        .orElse(RuntimeCompat.listOf());
  }

  /// Judge `event` for `player` against the still-open quests.
  public static void event(
      final ServerPlayerEntity player, final Quest.Event event) {
    event(player, event, null);
  }

  /// As [#event(ServerPlayerEntity, Quest.Event)], with the event's
  /// subject; the plain overload is for the subjectless events.
  public static void event(
      final ServerPlayerEntity player,
      final Quest.Event event,
      final @Nullable ContentId subject) {
    // No connection yet: ignore the event.
    if (player.field_71135_a == null) {
      return;
    }
    final QuestState save = QuestStore.global().get(player);
    // Open quests come from one snapshot, but complete re-reads state and skips anything already
    // done. One event can finish several quests.
    Quest.available(all(), save.done()).stream()
        .filter(
            quest -> quest.waitsFor(event, subject))
        .forEach(quest -> complete(player, quest));
  }

  /// Judge a finished free-play run against the owner's open quests that
  /// are about a model the miner runs.
  public static void runEnded(final MinerEntity miner, final MinerEntity.FreeRun run) {
    final World world = Levels.of(miner);
    if (!(world instanceof ServerWorld)) {
      return;
    }
    final ServerWorld level = (ServerWorld) world;
    final @Nullable ServerPlayerEntity player =
        miner.owner().map(level.func_73046_m().func_184103_al()::func_177451_a).orElse(null);
    // Owner gone: there is no one to resolve.
    if (player == null || !player.func_70089_S()) {
      return;
    }
    final QuestStore store = QuestStore.global();
    if (store.unreadable(player)) {
      // Progress is unreadable: neither hand items out nor judge.
      return;
    }
    final Optional<ContentPack> pack = BuiltinContent.pack();
    final List<Quest> candidates =
        RuntimeCompat.streamToList(
            Quest.available(all(), store.get(player).done()).stream()
                .filter(
                    quest -> {
                      final Quest.Run goal = quest.run();
                      return goal != null && runs(miner, goal.model());
                    }));
    if (candidates.isEmpty() || RuntimeCompat.optionalIsEmpty(pack)) {
      // Not a model these quests are about.
      return;
    }
    // The gate is judged off the current world against the state the run
    // recorded.
    final LevelWorldAccess worldAccess = new LevelWorldAccess(level);
    final Optional<EntityState> bot = worldAccess.entity(miner.entityId());
    final Optional<Inventory> end = worldAccess.inventoryOf(miner.entityId());
    if (RuntimeCompat.optionalIsEmpty(bot) || RuntimeCompat.optionalIsEmpty(end)) {
      return;
    }
    // Item gain is taken between the items the run recorded and the miner's current counts.
    final Map<ContentId, Integer> gained = QuestCheck.gained(run.items(), end.get().counts());
    final TargetResolver targets = TargetResolver.fromPack(pack.get().targets());
    boolean met = false;
    // Every candidate is checked, so one run can complete several quests.
    for (final Quest quest : candidates) {
      final Quest.Run goal = Objects.requireNonNull(quest.run());
      if (QuestCheck.check(
              quest,
              targets,
              QuestCheck.Frame.of(goal.arena(), run.start(), run.facing()),
              worldAccess::blockAt,
              run.changed(),
              bot.get(),
              end.get().size(),
              gained)
          .succeeded()) {
        complete(player, quest);
        met = true;
      }
    }
    // Some progress, nothing met: name what is still open. A run that
    // changed nothing stays silent.
    if (!met && (!run.changed().isEmpty() || !(gained.isEmpty()) || !(bot.get().position().equals(run.start())))) {
      Compat.tell(
          player, Texts.translatable(NOT_YET_KEY, titles(player, candidates)));
    }
  }

  /// Whether the miner runs the given model.
  private static boolean runs(final MinerEntity miner, final ContentId model) {
    return miner.kits().contains(model);
  }

  /// A codex open reported by the client; ids outside the pack are
  /// ignored.
  ///
  /// Throttled per player to [#CODEX_READ_TICKS].
  public static void codexRead(
      final ServerPlayerEntity player, final String entry) {
    // The server tick counter is the clock the throttle compares against.
    final long now = Objects.requireNonNull(Levels.of(player).func_73046_m()).func_71259_af();
    final Long last = CODEX_READS.get(player.func_110124_au());
    // With a window of 10, a read at tick 100 is accepted, one at 105 is ignored and one at 110 is
    // accepted.
    if (last != null && now - last < CODEX_READ_TICKS) {
      return;
    }
    // Recorded before the id is parsed or looked up, so malformed or unknown ids also use up the
    // window.
    CODEX_READS.put(player.func_110124_au(), now);
    final ContentId id;
    try {
      // Malformed ids from the client are ignored.
      id = ContentId.parse(entry);
    } catch (IllegalArgumentException e) {
      return;
    }
    if (BuiltinContent.pack().map(pack -> pack.codexEntries().containsKey(id)).orElse(false)) {
      event(
          player, Quest.Event.READ_CODEX);
    }
  }

  /// Drop a player's throttle window.
  public static void forget(final UUID player) {
    CODEX_READS.remove(player);
  }

  private static void complete(final ServerPlayerEntity player, final Quest quest) {
    final QuestStore store = QuestStore.global();
    final QuestState state = store.get(player);
    // The string form is the key kept in the done set.
    final String id = quest.id().toString();
    final List<Quest> quests = all();
    // Taken before the write so the open list afterwards can be compared to find newly unlocked
    // quests.
    final List<Quest> before = Quest.available(quests, state.done());
    // Already done means no second write, reward or message.
    if (state.done(id)) {
      return;
    }
    // A failed write (unreadable record) skips the reward too.
    if (!store.set(
        player,
        state.with(id, RuntimeCompat.streamToList(quest.codex().stream().map(ContentReference::toString))))) {
      return;
    }
    final List<ITextComponent> stacks = new ArrayList<>();
    quest.reward().forEach((itemId, count) -> {
      final Optional<Item> item =
          Registry.field_212630_s.func_241873_b(
              new ResourceLocation(itemId.namespace(), itemId.path()));
      // An unknown item is skipped with a warning, and the completion and the other rewards still
      // stand.
      if (RuntimeCompat.optionalIsEmpty(item)) {
        TelretraMod.LOGGER.warn("Quest {}: unknown reward item {}, skipped", quest.id(), itemId);
        return;
      }
      // Items are handed out in stacks capped by the bound the item's default stack reports. With
      // a bound of 64, a count of 100 gives 64 then 36. A count of zero or less gives nothing yet
      // is still listed.
      int left = count;
      while (left > 0) {
        final int given = Math.min(left, item.get().func_190903_i().func_77976_d());
        player.field_71071_by.func_191975_a(
            player.field_70170_p, new ItemStack(item.get(), given));
        left -= given;
      }
      // The message names the full requested count, not the per-stack split.
      stacks.add(
          Texts.translatable(STACK_KEY, item.get().func_200295_i(new ItemStack(item.get())), count));
    });
    Compat.tell(
        player,
        Texts.translatable(
            COMPLETED_KEY, title(player, quest), telretra.compat.canvas.Texts.commaList(stacks)));
    final List<Quest> unlocked =
        RuntimeCompat.streamToList(
            Quest.available(quests, store.get(player).done()).stream()
                .filter(next -> !before.contains(next)));
    if (!unlocked.isEmpty()) {
      Compat.tell(player, Texts.translatable(UNLOCKED_KEY, titles(player, unlocked)));
    }
    Levels.of(player)
        .func_184133_a(
            null,
            player.func_233580_cy_(),
            SoundEvents.field_187802_ec,
            SoundCategory.PLAYERS,
            0.75F,
            1.0F);
    PlaytestLog.global()
        .questCompleted(LevelAutomata.tickOf(Levels.of(player)), player.func_110124_au(), quest.id());
    // Advancements get the whole done set read after the write, not only this quest.
    TelretraAdvancements.quests(player, store.get(player).done(), quests);
  }

  private static ITextComponent title(
      final ServerPlayerEntity player, final Quest quest) {
    return ComponentMessages.forPlayer(player).literal(quest.title(), RuntimeCompat.mapOfVarargs());
  }

  private static ITextComponent titles(
      final ServerPlayerEntity player, final List<Quest> quests) {
    return TextComponentUtils.func_240649_b_(
        RuntimeCompat.streamToList(quests.stream().map(quest -> title(player, quest))), title -> title);
  }
}
