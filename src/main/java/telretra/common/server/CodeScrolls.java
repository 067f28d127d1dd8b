/*
 * Registers the Code Scroll item and runs what happens when a player uses one. On the server, use
 * in hand goes to learn. learn checks that the player's library can be written and that the
 * built-in pack exists, then asks Snippet.pick for an unlearned snippet. It stores the grown,
 * sorted library, syncs it to the client, updates advancements, consumes a scroll and fires the
 * quest event. addLoot is how the item gets into chest loot, using the chances from ScrollLoot.
 */
package telretra.common.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Rarity;
import net.minecraft.loot.ConstantRange;
import net.minecraft.loot.ItemLootEntry;
import net.minecraft.loot.LootPool;
import net.minecraft.loot.conditions.RandomChance;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.World;

import telretra.common.TelretraMod;
import telretra.common.content.BuiltinContent;
import telretra.common.i18n.ComponentMessages;
import telretra.common.net.ServerNet;
import telretra.common.persistence.PlayerSlots;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.quest.Quests;
import telretra.compat.RuntimeCompat;
import telretra.compat.base.TelretraItem;
import telretra.compat.registry.ItemSettings;
import telretra.compat.registry.Registrar;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.content.model.Quest;
import telretra.content.model.Snippet;
import telretra.content.pack.ContentPack;

/// The Code Scroll: using one teaches the player a snippet from the
/// built-in pack they have not yet learned, picked with the player's
/// own random source. Once every snippet is known the scroll is kept
/// and teaches nothing.
public final class CodeScrolls {

    /**
     * Translation keys for the tooltip and chat messages; LEARNED_KEY is filled with the snippet's
     * title as its single argument.
     */
    public static final String TOOLTIP_KEY = "ui.telretra.snippet.tooltip";
    public static final String LEARNED_KEY = "ui.telretra.snippet.learned";
    public static final String ALL_KNOWN_KEY = "ui.telretra.snippet.all_known";
    public static final String UNREADABLE_KEY = "ui.telretra.snippet.data_unreadable";

    /**
     * The item is registered under "code_scroll", and the properties handed to Scroll are first
     * given Rarity.UNCOMMON.
     */
    public static final Item ITEM = Registrar.item("code_scroll",
            p -> new Scroll(p.func_208103_a(Rarity.UNCOMMON)), ItemSettings.stacking(16));

    private CodeScrolls() {
    }

    /// Adds a Code Scroll pool to a built-in loot table, with the
    /// table's own chance. Tables without a chance get nothing.
    public static void addLoot(String table, boolean inBuiltin,
                               Consumer<LootPool.Builder> add) {
        // A null chance covers both an unlisted table and a table that is not built-in. Returning
        // here means add is never called, so that table gets no extra pool.
        var chance = ScrollLoot.chance(table, inBuiltin);
        if (chance == null) {
            return;
        }
        // One pool with a constant range of 1 and a RandomChance condition; with
        // village_plains_house's 0.4, about 2 in 5 such chests hold a scroll.
        add.accept(LootPool.func_216096_a()
                .func_216046_a(ConstantRange.func_215835_a(1))
                .func_212840_b_(RandomChance.func_216004_a(chance))
                .func_216045_a(ItemLootEntry.func_216168_a(ITEM)));
    }

    /// The ids a player's library already holds.
    public static List<String> learned(ServerPlayerEntity player) {
        // learn treats this list as read-only and builds a new one before storing, so the stored
        // value is replaced rather than edited.
        return PlayerSlots.CODE_LIBRARY.get(player);
    }

    /**
     * Sends the whole current library, not just the new id, so it must run after the slot has been
     * set.
     */
    static void sync(ServerPlayerEntity player) {
        ServerNet.sendLibrarySync(player, learned(player));
    }

    static ActionResultType learn(ServerPlayerEntity player, World level,
                                   ItemStack stack) {
        // This check comes first so nothing is read from or written to an unreadable library. The
        // stack is never touched on this path, so FAIL keeps the scroll.
        if (PlayerSlots.CODE_LIBRARY.readOnly(player)) {
            // A library that cannot be read must not be rewritten from
            // an empty view; the scroll is kept.
            Compat.tell(player, Texts.translatable(UNREADABLE_KEY));
            return ActionResultType.FAIL;
        }
        Optional<ContentPack> pack = BuiltinContent.pack();
        // With no pack there is nothing to pick from; the scroll is kept and only a server log
        // warning is written.
        if (RuntimeCompat.optionalIsEmpty(pack)) {
            TelretraMod.LOGGER.warn("No built-in pack: a Code Scroll teaches nothing");
            return ActionResultType.FAIL;
        }
        List<String> known = learned(player);
        // Known ids are passed as a set copy, and the player's random source supplies the int
        // draws used by the pick.
        Optional<Snippet> taught = Snippet.pick(pack.get().snippets().values(),
                RuntimeCompat.setCopyOf(known), player.func_70681_au()::nextInt);
        // An empty pick means every pack snippet is already in the library; the player is told,
        // and the scroll is kept because the stack is not shrunk.
        if (RuntimeCompat.optionalIsEmpty(taught)) {
            Compat.tell(player, Texts.translatable(ALL_KNOWN_KEY));
            // The quest event fires even when nothing new was learned.
            Quests.event(player, Quest.Event.LEARN_CODE);
            return ActionResultType.FAIL;
        }
        Snippet snippet = taught.get();
        // A mutable copy gets the new id and is sorted by natural string order (the null
        // comparator), so the stored library stays sorted: [a:x, a:z] plus a:y gives [a:x, a:y,
        // a:z].
        List<String> next = new ArrayList<>(known);
        next.add(snippet.id().toString());
        next.sort(null);
        // Set before sync and the advancement check, because sync reads the library back through
        // learned.
        PlayerSlots.CODE_LIBRARY.set(player, RuntimeCompat.listCopyOf(next));
        sync(player);
        TelretraAdvancements.library(player, next);
        // The stack loses one scroll only when the player's field_75098_d flag on field_71075_bZ
        // is false.
        if (!player.field_71075_bZ.field_75098_d) {
            stack.func_190918_g(1);
        }
        Compat.tell(player, Texts.translatable(LEARNED_KEY,
                ComponentMessages.forPlayer(player).literal(snippet.title(), RuntimeCompat.mapOfVarargs())));
        // The sound is played at the player's position with volume 0.5 and pitch 1.5.
        level.func_184133_a(null, player.func_233580_cy_(),
                SoundEvents.field_187802_ec, SoundCategory.PLAYERS, 0.5F, 1.5F);
        // Fired after the library has been saved and synced.
        Quests.event(player, Quest.Event.LEARN_CODE);
        return ActionResultType.SUCCESS;
    }

    private static final class Scroll extends TelretraItem {

        Scroll(Item.Properties properties) {
            super(properties);
        }

        @Override
        public ActionResultType useInHand(World level, PlayerEntity player,
                                          Hand hand) {
            // Only a server player learns; any other player gets SUCCESS straight away, with no
            // library change and no scroll used.
            return player instanceof ServerPlayerEntity serverPlayer
                    ? learn(serverPlayer, level, player.func_184586_b(hand))
                    : ActionResultType.SUCCESS;
        }

        @Override
        public void tooltip(ItemStack stack,
                            Consumer<ITextComponent> lines) {
            // The tooltip is a single translated line, restyled to TextFormatting.GRAY.
            lines.accept(Texts.translatable(TOOLTIP_KEY)
                    .func_240700_a_(style -> style
                            .func_240722_b_(false)
                            .func_240712_a_(TextFormatting.GRAY)));
        }
    }
}
