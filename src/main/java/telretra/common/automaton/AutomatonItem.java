/*
 * Server-side placement for an automaton item. It summons an entity of the item's type and, when
 * the stack carries a telretra_stored id, restores that stored automaton into it. The entity is
 * then placed next to the clicked face, checked for free space, claimed by the player and added to
 * the world. Only after the add succeeds does it remove the stored entry, use up one item, fire
 * the trigger, log the event and, for miners, raise the quest event. Any earlier failure returns
 * FAIL before any of those side effects.
 */
package telretra.common.automaton;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemUseContext;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.arena.TelretraArena;
import telretra.common.persistence.Kept;
import telretra.common.playtest.PlaytestLog;
import telretra.common.quest.Quests;
import telretra.compat.RuntimeCompat;
import telretra.compat.base.TelretraItem;
import telretra.compat.data.DataIn;
import telretra.compat.stack.StackData;
import telretra.compat.text.Texts;
import telretra.compat.trigger.TelretraTrigger;
import telretra.compat.world.Compat;
import telretra.content.model.Quest;
import telretra.content.world.Direction;

/**
 * Item that places an automaton entity of its {@link EntityType}, or redeploys the stored
 * automaton the stack carries.
 */
public final class AutomatonItem extends TelretraItem {
    private static final String STORED_MISSING_KEY = "ui.telretra.bot.stored.missing";
    private static final String STORED_UNREADABLE_KEY = "ui.telretra.bot.stored.unreadable";

    /**
     * The entity type summoned on use. It is also compared with TelretraContent.MINER to decide
     * whether the place-miner quest event fires.
     */
    private final EntityType<MinerEntity> type;

    public AutomatonItem(EntityType<MinerEntity> type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    public ActionResultType func_195939_a(ItemUseContext context) {
        // The client returns SUCCESS without acting; everything below runs on the server world
        // only.
        if (context.func_195991_k().func_201670_d()) return ActionResultType.SUCCESS;
        if (!(context.func_195991_k() instanceof ServerWorld level)) return ActionResultType.FAIL;
        if (!(context.func_195999_j() instanceof ServerPlayerEntity player)) return ActionResultType.FAIL;

        // Automata can't be placed in the arena.
        if (level.func_234923_W_().equals(TelretraArena.key())) return ActionResultType.FAIL;

        // A null summon fails before the stack is read, so nothing is consumed or removed.
        MinerEntity miner = Compat.summonFromItem(type, level);
        if (miner == null) return ActionResultType.FAIL;

        // A stored stack redeploys its carried automaton under the same UUID, with the kits it
        // carried. The stored entry is removed after a successful place.
        var stack = context.func_195996_i();
        var data = StackData.in(stack);
        var stored = data.getString("telretra_stored");
        // Both stay null for a plain stack. Later, store != null gates removal and storedId !=
        // null picks the redeployed log tag over the placed one.
        UUID storedId = null;
        StoredAutomata store = null;
        if (stored.isPresent()) {
            // A missing, unreadable or mismatched entry fails instead of placing a default automaton.
            storedId = parse(stored.get());
            store = StoredAutomata.of(Objects.requireNonNull(level.func_73046_m()));
            // A malformed id string parses to null, so the store lookup is skipped and the player
            // sees the same missing message as for an absent entry.
            Optional<Kept<StoredAutomata.Stored>> entry = (storedId == null) ? Optional.empty() : store.get(storedId);
            if (storedId == null || RuntimeCompat.optionalIsEmpty(entry)) {
                Compat.tell(player, Texts.translatable(STORED_MISSING_KEY));
                return ActionResultType.FAIL;
            }
            Optional<StoredAutomata.Stored> read = entry.get().value();
            if (RuntimeCompat.optionalIsEmpty(read)) {
                Compat.tell(player, Texts.translatable(STORED_UNREADABLE_KEY));
                return ActionResultType.FAIL;
            }
            // The stored automaton's model type must equal the freshly summoned one's. For
            // example, an entry of another automaton type under this item fails rather than being
            // restored into the wrong entity.
            if (!read.get().data().model().type().equals(miner.data().model().type())) {
                Compat.tell(player, Texts.translatable(STORED_MISSING_KEY));
                return ActionResultType.FAIL;
            }
            // The UUID is set before restore and before the entity joins the world, so the
            // redeployed automaton keeps its identity.
            miner.func_184221_a(storedId);
            miner.restore(read.get());
            // A stack without a telretra_kits byte installs 0.
            miner.setInstalledKits(data.getByte("telretra_kits", (byte) 0));
        }

        BlockPos at = context.func_195995_a().func_177972_a(context.func_196000_l());
        // Faces back toward the placer; the horizontal facing is mapped by name.
        miner.placeAt(at, Direction.valueOf(context.func_195992_f().func_176734_d().name()));
        // Fails when the first world check rejects the entity, or when any MinerEntity already
        // overlaps its bounding box.
        if (!level.func_226669_j_(miner)
                || !level.func_217357_a(MinerEntity.class, miner.func_174813_aQ()).isEmpty())
            return ActionResultType.FAIL;

        miner.claim(player.func_110124_au());
        if (!level.func_217376_c(miner)) return ActionResultType.FAIL;
        // Removal comes only after a successful add, so a failed add leaves the stored automaton
        // in the store for a later try.
        if (store != null) store.remove(storedId);

        TelretraTrigger.summoned(player, miner);
        // One item is used up unless the player's ability flag checked here is set.
        if (!player.field_71075_bZ.field_75098_d) context.func_195996_i().func_190918_g(1);
        PlaytestLog.global().sandbox(level.func_82737_E(), player.func_110124_au(),
                storedId != null ? "automaton_redeployed" : "automaton_placed");
        if (type.equals(TelretraContent.MINER)) Quests.event(player, Quest.Event.PLACE_MINER);
        return ActionResultType.SUCCESS;
    }

    /**
     * Returns null instead of throwing for any string UUID.fromString rejects, letting the caller
     * treat it as a missing entry.
     */
    private static @Nullable UUID parse(String s) {
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
