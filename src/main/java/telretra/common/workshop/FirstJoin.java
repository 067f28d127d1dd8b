package telretra.common.workshop;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;

import telretra.common.automaton.LevelAutomata;
import telretra.common.playtest.FirstRun;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.ProgressStore;
import telretra.compat.RuntimeCompat;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.progression.PlayerProgress;

/**
 * First-join handling: a player without a progress profile gets an empty one, the event is logged, and the hub tip
 * is sent once.
 */
public final class FirstJoin {
    /** Translation key of the hub tip. */
    public static final String TIP_KEY = "ui.telretra.hub.tip";
    /**
     * Key name passed to Texts.keybind as the argument of the tip.
     */
    public static final String HUB_KEY = "ui.telretra.hub.key.open";

    private FirstJoin() {}

    /** Join entry: when first-run handling applies, log the join and welcome the player. */
    public static void onJoin(ServerPlayerEntity player, MinecraftServer server) {
        if (!FirstRun.applies(server, player)) {
            return;
        }
        // The tick is read once, so the join entry and the profile entry carry the same value.
        long tick = LevelAutomata.tickOf(Levels.of(player));
        PlaytestLog.global().firstRun(tick, player.func_110124_au(), null, "joined", RuntimeCompat.mapOfVarargs());
        // This runs on every qualifying join; welcome's own check makes repeated calls harmless.
        welcome(player, tick);
    }

    /**
     * Create an empty profile for a player who has none, log it at the novice level and send the hub tip. A player
     * who already has a profile is left untouched. Returns whether a profile was created.
     */
    public static boolean welcome(ServerPlayerEntity player, long tick) {
        ProgressStore store = ProgressStore.global();
        // This check means the profile is created, logged and the tip sent at most once per player
        // in the store.
        if (store.has(player)) {
            return false;
        }
        // The profile is stored before logging and telling, so a later has check returns true.
        store.set(player, PlayerProgress.empty());
        PlaytestLog.global().firstRun(tick, player.func_110124_au(), null, "profile", RuntimeCompat.mapOfVarargs("level",
            "novice"));
        Compat.tell(player, Texts.translatable(TIP_KEY, Texts.keybind(HUB_KEY)));
        return true;
    }
}
