package telretra.common.progression;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.stats.Stats;
import net.minecraft.util.ResourceLocation;

import telretra.common.TelretraMod;
import telretra.common.automaton.ItemAliases;
import telretra.common.content.BuiltinContent;
import telretra.common.quest.QuestStore;
import telretra.common.quest.Quests;
import telretra.compat.RuntimeCompat;
import telretra.compat.registry.Registrar;
import telretra.compat.registry.StatFormat;
import telretra.compat.trigger.TelretraTrigger;
import telretra.content.ContentId;
import telretra.content.model.Mission;
import telretra.content.model.Quest;
import telretra.content.model.Snippet;
import telretra.content.progression.PlayerProgress;
import telretra.content.runtime.Automaton;
import telretra.content.world.WorldCommand;

/**
 * Advancements plumbing.
 *
 * <p>Fires events through {@link TelretraTrigger} and keeps the custom
 * statistics that many of those events are counted from.
 */
public final class TelretraAdvancements {

    /** The events the criterion recognizes. */
    public static final List<String> EVENTS = RuntimeCompat.listOf(
            "compiled", "compile_error", "program_started", "one_liner", "program_finished",
            "ran_ticks", "fault", "overheated", "bot_said_hello",
            "bot_emote", "bot_dug", "bot_placed", "bot_planted",
            "bot_harvested", "bot_stored", "modules", "upgrade_installed",
            "code_transferred", "quest_done", "quests_all", "missions_won",
            "mission_first_try", "mission_all_stars", "scroll_learned",
            "library_full");

    /**
     * The suffixed events: each is fired as the prefix followed by a value,
     * such as an item, a code or an id.
     */
    public static final List<String> PREFIXES = RuntimeCompat.listOf(
            "bot_dug:", "bot_placed:", "fault:", "halted_with:",
            "module_installed:", "upgrade_installed:", "quest_done:", "mission_won:");

    /** Programs started on a bot. */
    public static final ResourceLocation PROGRAMS_STARTED = Registrar.stat("programs_started", StatFormat.PLAIN);
    /** Time the player's automatons spent running. */
    public static final ResourceLocation AUTOMATON_RUN_TIME = Registrar.stat("automaton_run_time", StatFormat.TIME);
    /** Blocks dug by the player's automatons. */
    public static final ResourceLocation AUTOMATON_BLOCKS_DUG = Registrar.stat("automaton_blocks_dug", StatFormat.PLAIN);
    /** Blocks placed by the player's automatons. */
    public static final ResourceLocation AUTOMATON_BLOCKS_PLACED = Registrar.stat("automaton_blocks_placed", StatFormat.PLAIN);
    /** Crops harvested with a UseItem carrying an empty item. */
    public static final ResourceLocation AUTOMATON_CROPS_HARVESTED = Registrar.stat("automaton_crops_harvested", StatFormat.PLAIN);

    /** The registered stats. */
    public static final List<ResourceLocation> STATS = RuntimeCompat.listOf(PROGRAMS_STARTED, AUTOMATON_RUN_TIME, AUTOMATON_BLOCKS_DUG, AUTOMATON_BLOCKS_PLACED, AUTOMATON_CROPS_HARVESTED);

    private TelretraAdvancements() {
    }

    /** Registers the event trigger. */
    public static void register() {
        TelretraTrigger.register("event");
    }

    /**
     * Fires a game event with the given value. Does nothing while the
     * player has no connection yet.
     */
    public static void fire(ServerPlayerEntity player, String event, int value) {
        if (player.field_71135_a == null) {
            return; // not connected yet
        }
        try {
            TelretraTrigger.fire(player, event, value);
        } catch (RuntimeException e) {
            // A failing trigger is logged, not passed on to the caller.
            TelretraMod.LOGGER.warn("Advancement event {} of {} failed", event, player.func_110124_au(), e);
        }
    }

    /**
     * Bumps a statistic by one and fires the event with the new total, so
     * the stat and its event move together.
     */
    public static void count(ServerPlayerEntity player, ResourceLocation stat, String event) {
        // award yields 0 when the player has no connection or the update fails, so the event fires
        // only with a real total. A stat at 4 becomes 5 and fires with 5.
        int total = award(player, stat, 1);
        if (total > 0) fire(player, event, total);
    }

    /**
     * Adds to a custom statistic. Returns the new total, or 0 when the
     * player is not connected yet or the update fails.
     */
    public static int award(ServerPlayerEntity player, ResourceLocation stat, int amount) {
        if (player.field_71135_a == null) return 0;
        try {
            player.func_195067_a(stat, amount);
            // Reads the total back after the add, so the caller sees the stored value including
            // this amount, not just the amount added.
            return player.func_147099_x().func_77444_a(Stats.field_199092_j.func_199076_b(stat));
        } catch (RuntimeException e) {
            // A failing counter is logged, not passed on to the caller.
            TelretraMod.LOGGER.warn("Statistic {} of {} failed", stat, player.func_110124_au(), e);
            return 0;
        }
    }

    /**
     * A program has been started on a bot: counts it, and a program with a
     * single non-blank line also fires {@code one_liner}.
     */
    public static void started(ServerPlayerEntity owner, String main) {
        // Counted before the line check, so every start bumps the stat whether or not it is a
        // one-liner.
        count(owner, PROGRAMS_STARTED, "program_started");
        // Blank lines are dropped before counting. A source of one statement plus two empty lines
        // counts 1 and fires one_liner; an all-blank source counts 0 and fires nothing extra.
        long lines = RuntimeCompat.stringLines(main).filter(line -> !RuntimeCompat.stringIsBlank(line)).count();
        if (lines == 1) fire(owner, "one_liner", 1);
    }

    /**
     * Notes one applied automaton command: bumps the matching statistic
     * and fires the matching events.
     */
    public static void applied(ServerPlayerEntity owner, WorldCommand command) {
        if (command instanceof WorldCommand.DigBlock dig) {
            count(owner, AUTOMATON_BLOCKS_DUG, "bot_dug");
            // A dig with no drop still counts toward the stat but fires no suffixed event.
            if (!dig.drop().isEmpty()) {
                // Suffixed with the level of the dropped item.
                fire(owner, dugEvent(String.valueOf(ItemAliases.level(dig.drop().item()))), 1);
            }
        } else if (command instanceof WorldCommand.PlaceBlock place) {
            count(owner, AUTOMATON_BLOCKS_PLACED, "bot_placed");
            fire(owner, placedEvent(String.valueOf(place.item().item())), 1);
        } else if (command instanceof WorldCommand.UseItem use) {
            // An empty item is a harvest, anything else a planting.
            if (use.item().isEmpty()) {
                count(owner, AUTOMATON_CROPS_HARVESTED, "bot_harvested");
            } else {
                fire(owner, "bot_planted", 1);
            }
        } else if (command instanceof WorldCommand.StoreItem) {
            fire(owner, "bot_stored", 1);
        } else if (command instanceof WorldCommand.Emote) {
            fire(owner, "bot_emote", 1);
        } else if (command instanceof WorldCommand.Say say) {
            // Lowercased with the root locale so the match does not depend on the server's default
            // locale. It is a substring match, so any text containing "hello" qualifies.
            String words = say.text().toLowerCase(java.util.Locale.ROOT);
            if (words.contains("hello") || words.contains("bonjour")) {
                fire(owner, "bot_said_hello", 1);
            }
        }
    }

    /** Notes how a run ended: clean stop, fault, or overheat. */
    public static void ended(ServerPlayerEntity owner, Automaton automaton) {
        switch (automaton.state()) {
            case HALTED -> {
                fire(owner, "program_finished", 1);
                // The suffix is the exit code as a decimal, so exit code 0 fires "halted_with:0".
                fire(owner, haltedEvent(automaton.exitCode()), 1);
            }
            case FAULTED -> {
                fire(owner, "fault", 1);
                // The `fault:` suffixed event, when the run has a fault code.
                automaton.faultCode().ifPresent(code -> fire(owner, faultEvent(code), 1));
            }
            case OVERHEATED -> fire(owner, "overheated", 1);
            default -> { /* other states fire nothing */ }
        }
    }

    // ---- on join ----------------------------------------------------------

    /**
     * Mission events from the progress record: one per completed mission,
     * first tries by the attempt count, all stars against the mission's
     * current star list, and the number of missions won.
     */
    public static void missions(ServerPlayerEntity player, PlayerProgress progress, java.util.function.Function<ContentId, Optional<Mission>> byId) {
        int won = 0;
        for (Map.Entry<ContentId, PlayerProgress.MissionRecord> entry : progress.missions().entrySet()) {
            // Records for missions not yet completed are skipped and do not count toward missions
            // won.
            if (!progress.completed(entry.getKey())) continue;
            won++;
            PlayerProgress.MissionRecord record = entry.getValue();
            fire(player, missionEvent(String.valueOf(entry.getKey())), 1);
            // Zero recorded attempts is taken as a first-try win.
            if (record.attempts() == 0) fire(player, "mission_first_try", 1);
            // A mission id that no longer resolves gets an empty star list. A mission with no
            // stars never fires mission_all_stars.
            List<Mission.Star> stars = byId.apply(entry.getKey()).map(Mission::stars).orElse(RuntimeCompat.listOf());
            if (!stars.isEmpty() && stars.stream().allMatch(star -> record.stars().contains(star.id()))) {
                fire(player, "mission_all_stars", 1);
            }
        }
        // Fired once after the loop with the count, so three completed missions fire missions_won
        // with 3.
        if (won > 0) fire(player, "missions_won", won);
    }

    /** Quest events from the set of completed quest ids. */
    public static void quests(ServerPlayerEntity player, Set<String> done, List<Quest> all) {
        // With nothing done, no quest event fires, not even quests_all.
        if (done.isEmpty()) return;
        fire(player, "quest_done", done.size()); // value = number completed
        done.forEach(id -> fire(player, questEvent(id), 1));
        // An empty quest list never counts as complete. Quest ids are compared by their string
        // form against the stored ids.
        boolean complete = !all.isEmpty()
                && all.stream().allMatch(quest -> done.contains(quest.id().toString()));
        if (complete) fire(player, "quests_all", 1);
    }

    /** Library events and the collection state from the scroll list. */
    public static void library(ServerPlayerEntity player, List<String> learned) {
        if (learned.isEmpty()) return;
        // The value is the list size, so a repeated entry counts twice.
        fire(player, "scroll_learned", learned.size());
        Set<String> known = RuntimeCompat.setCopyOf(learned);
        // Starter snippets are left out of the check. Without a built-in pack the library is never
        // full. A pack whose snippets are all starters counts as full.
        boolean full = BuiltinContent.pack()
                .map(pack -> pack.snippets().values().stream()
                        .filter(snippet -> snippet.rarity() != Snippet.Rarity.STARTER)
                        .allMatch(snippet -> known.contains(snippet.id().toString())))
                .orElse(false);
        if (full) fire(player, "library_full", 1);
    }

    /**
     * Replays a joining player's advancement events from the stored quests,
     * missions and library, and from the statistic totals.
     */
    public static void joined(ServerPlayerEntity player, List<String> learned, java.util.function.Function<ContentId, Optional<Mission>> byId) {
        // Runs on every join, so each event here fires again from stored data. The stat events
        // carry totals, not 1.
        quests(player, QuestStore.global().get(player).done(), Quests.all());
        missions(player, telretra.common.progression.ProgressStore.global().get(player), byId);
        library(player, learned);
        rejoined(player, PROGRAMS_STARTED, "program_started");
        rejoined(player, AUTOMATON_BLOCKS_DUG, "bot_dug");
        rejoined(player, AUTOMATON_BLOCKS_PLACED, "bot_placed");
        rejoined(player, AUTOMATON_CROPS_HARVESTED, "bot_harvested");
    }

    /** Fires an event with a statistic's stored total, when there is one. */
    private static void rejoined(ServerPlayerEntity player, ResourceLocation stat, String event) {
        // Only reads the stored total and adds nothing. A stat still at 0 fires nothing.
        int total = player.func_147099_x().func_77444_a(Stats.field_199092_j.func_199076_b(stat));
        if (total > 0) fire(player, event, total);
    }

    // ---- suffixed event names ---------------------------------------------

    private static String dugEvent(String level) {
        return "bot_dug:" + level;
    }

    private static String placedEvent(String item) {
        return "bot_placed:" + item;
    }

    private static String haltedEvent(int code) {
        return "halted_with:" + code;
    }

    private static String faultEvent(String code) {
        return "fault:" + code;
    }

    private static String missionEvent(String id) {
        return "mission_won:" + id;
    }

    private static String questEvent(String id) {
        return "quest_done:" + id;
    }
}
