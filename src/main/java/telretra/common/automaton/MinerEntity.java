package telretra.common.automaton;

import com.mojang.serialization.Codec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.DoubleSidedInventory;
import net.minecraft.inventory.Inventory;
import net.minecraft.inventory.container.ChestContainer;
import net.minecraft.inventory.container.ContainerType;
import net.minecraft.inventory.container.SimpleNamedContainerProvider;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.registry.Registry;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

import org.jspecify.annotations.Nullable;

import telretra.common.Numbers;
import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.debug.BlackBoxData;
import telretra.common.debug.BlackBoxes;
import telretra.common.debug.DebugOp;
import telretra.common.persistence.AreaData;
import telretra.common.persistence.Kept;
import telretra.common.persistence.ProjectData;
import telretra.common.persistence.RunData;
import telretra.common.persistence.VmSnapshotData;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.quest.Quests;
import telretra.common.terminal.ProgramDisk;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.compat.base.TelretraEntity;
import telretra.compat.base.SyncedData;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;
import telretra.compat.stack.StackData;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.model.Quest;
import telretra.content.quest.QuestCheck;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.world.Direction;
import telretra.content.world.Region;
import telretra.content.world.WorldCommand;
import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.vm.VmStatus;
import telretra.lang.vm.debug.DebugSession;

/** A placed miner entity: its inventory, synced visuals and the execution unit it runs. */
public final class MinerEntity extends TelretraEntity {
    /** Chest menu types by row count, one to six rows. */
    private static final List<ContainerType<ChestContainer>> CHEST_MENUS = RuntimeCompat.listOf(
            ContainerType.field_221507_a, ContainerType.field_221508_b,
            ContainerType.field_221509_c, ContainerType.field_221510_d,
            ContainerType.field_221511_e, ContainerType.field_221512_f);

    public static final int INVENTORY_SLOTS = 16;
    /** How long a {@code say} line floats above the miner's head. */
    public static final int BUBBLE_TICKS = 60;
    /** Longest bubble text kept. */
    public static final int BUBBLE_MAX_CHARS = 256;

    /** How long the compiling visual holds after a start. */
    public static final int COMPILING_TICKS = 10;
    /** Base ticks of one move, scaled by the motor upgrade. */
    public static final int MOVE_TICKS = 4;

    public static final String BOX_COMMAND = "/telretra box";

    public static final String RUN_REPORT_KEY = "ui.telretra.bot.run_report";
    public static final String RUN_REPORT_BARE_KEY = "ui.telretra.bot.run_report_bare";
    /** Most gained materials named in a run report. */
    public static final int REPORT_STACKS = 4;

    /** Item tag key holding the id of a picked-up miner's stored state. */
    public static final String STORED_KEY = "telretra_stored";

    /** Changed blocks remembered per run; the report counts past the cap. */
    public static final int MAX_CHANGES = 4096;

    /** The module kits, one install bit each. */
    public static final List<ContentId> KITS = RuntimeCompat.listOf(
            new ContentId("telretra", "miner"),
            new ContentId("telretra", "builder"),
            new ContentId("telretra", "farmer"));

    /** Item and save key of the installed-kit byte. */
    public static final String KITS_KEY = "telretra_kits";

    /** Where a free (area-less) run started, what it carried then and which blocks it changed. */
    @RecordInfo({"start", "facing", "items", "changed", "startTick"})
    public static final class FreeRun {
        private final telretra.content.world.BlockPos start;
        private final Direction facing;
        private final Map<ContentId, Integer> items;
        private final Set<telretra.content.world.BlockPos> changed;
        private final long startTick;

        public FreeRun(telretra.content.world.BlockPos start, Direction facing, Map<ContentId, Integer> items,
                Set<telretra.content.world.BlockPos> changed, long startTick) {
            this.start = start;
            this.facing = facing;
            this.items = items;
            // The set is filled in place by recordChange while the run lasts; endRun keeps a copy.
            this.changed = changed;
            this.startTick = startTick;
        }

        @Override
        public final String toString() {
            return "FreeRun[start=" + start + ", facing=" + facing + ", items=" + items + ", changed=" + changed
                    + ", startTick=" + startTick + "]";
        }

        @Override
        public final int hashCode() {
            return Objects.hash(start, facing, items, changed, startTick);
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof FreeRun)) {
                return false;
            }
            FreeRun run = (FreeRun) other;
            return Objects.equals(start, run.start) && Objects.equals(facing, run.facing)
                    && Objects.equals(items, run.items) && Objects.equals(changed, run.changed)
                    && startTick == run.startTick;
        }

        public telretra.content.world.BlockPos start() {
            return start;
        }

        public Direction facing() {
            return facing;
        }

        public Map<ContentId, Integer> items() {
            return items;
        }

        public Set<telretra.content.world.BlockPos> changed() {
            return changed;
        }

        public long startTick() {
            return startTick;
        }
    }

    /** Save key of the automaton data. */
    private static final String DATA_KEY = "telretra";

    /** Save key of the inventory. */
    private static final String INVENTORY_KEY = "telretra_inventory";

    /** Refusal shown while the saved data cannot be read. */
    private static final String DATA_UNREADABLE_KEY = "ui.telretra.bot.data_unreadable";
    private static final String REFUSED_ARENA_KEY = "ui.telretra.bot.refused.arena";
    private static final String REFUSED_RUNNING_KEY = "ui.telretra.bot.refused.running";

    private static final String NOT_OWNER_KEY = "ui.telretra.terminal.not_owner";

    /** Chat lines naming a module or an upgrade part installed. */
    private static final String MODULE_INSTALLED_KEY = "ui.telretra.bot.module.installed";
    private static final String MODULE_ALREADY_KEY = "ui.telretra.bot.module.already";
    private static final String MODULE_REFUSED_KEY = "ui.telretra.bot.module.refused";
    private static final String UPGRADE_INSTALLED_KEY = "ui.telretra.bot.upgrade.installed";
    private static final String UPGRADE_ALREADY_KEY = "ui.telretra.bot.upgrade.already";
    private static final String UPGRADE_REFUSED_KEY = "ui.telretra.bot.upgrade.refused";

    /** Saved inventory size, capped at {@link #MAX_SAVED_SLOTS} on load. */
    private static final String SLOTS_KEY = "telretra_slots";
    private static final int MAX_SAVED_SLOTS = 256;

    private static final double MENU_REACH = 4.0;
    private static final String SNAPSHOT_TOO_LARGE_KEY = "ui.telretra.bot.snapshot_too_large";

    /** Decode failures are not logged here; {@link #loadData} reports them. */
    private static final Codec<Kept<AutomatonData>> KEPT =
            Kept.codec(AutomatonData.CODEC, reason -> { });

    /** Synced visual state. */
    private static final DataParameter<Byte> DATA_VISUAL =
            EntityDataManager.func_187226_a(MinerEntity.class, DataSerializers.field_187191_a);

    /** The last {@code say} line; empty when none. */
    private static final DataParameter<String> DATA_BUBBLE =
            EntityDataManager.func_187226_a(MinerEntity.class, DataSerializers.field_187194_d);

    /** Slice cycles of the last throttled tick; 0 otherwise. */
    private static final DataParameter<Integer> DATA_GAUGE =
            EntityDataManager.func_187226_a(MinerEntity.class, DataSerializers.field_187192_b);

    /** Whether the unit waits for input. */
    private static final DataParameter<Boolean> DATA_AWAITING_INPUT =
            EntityDataManager.func_187226_a(MinerEntity.class, DataSerializers.field_187198_h);

    /** Installed kits, one bit per entry of {@link #KITS}. */
    private static final DataParameter<Byte> DATA_KITS =
            EntityDataManager.func_187226_a(MinerEntity.class, DataSerializers.field_187191_a);

    /** Set when a run ends halted outside an area, until the next run. */
    private static final DataParameter<Boolean> DATA_CHEERED =
            EntityDataManager.func_187226_a(MinerEntity.class, DataSerializers.field_187198_h);

    /** Packed upgrade tiers, including the inventory size. */
    private static final DataParameter<Integer> DATA_HARDWARE =
            EntityDataManager.func_187226_a(MinerEntity.class, DataSerializers.field_187192_b);

    Inventory inventory;
    private AutomatonData data = AutomatonData.empty();
    private @Nullable PersistentExecutionUnit unit;
    private @Nullable LevelPlayerSession session;
    private VisualState derived = VisualState.IDLE;
    private @Nullable BlockPos crackAt;
    private int crackStage = -1;
    private int visualHoldTicks;
    private int bubbleTicks;
    /** Execution is frozen; survives reloads unless the machine is terminal. */
    private boolean paused;
    /** The saved unit could not be restored: the machine stays stopped until started or stopped again. */
    private boolean restoreRefused;
    /** Saved data this build cannot read: the bytes are kept untouched and nothing runs. */
    private Kept.@Nullable Raw<AutomatonData> undecodable;
    /** A single step requested while paused; consumed by {@link #takeStepRequest()}. */
    private boolean stepRequested;
    /** The oversized snapshot was told to the owner; cleared by the next start or stop. */
    private boolean snapshotWarned;

    /** Breakpoint lines by source path, re-resolved on every new unit. */
    private final Map<String, Set<Integer>> breakpoints = new HashMap<>();
    /** The unit of the last ended run, kept for the debugger. */
    private @Nullable PersistentExecutionUnit postMortem;
    /** The last black box sent to the owner. */
    private @Nullable BlackBoxData lastBox;
    /** The tick count of the last stop a box was sent for. */
    private long boxedTick;

    /** The current free run, kept until the run ends. */
    private @Nullable FreeRun freeRun;

    /** Changes past {@link #MAX_CHANGES}, counted for the report. */
    private int changesPastCap;
    private @Nullable Region arenaBounds;

    public MinerEntity(EntityType<? extends MinerEntity> type, World level) {
        super(type, level, 4);
        data = fresh();
        inventory = new Inventory(modelSlots());
        func_189654_d(true);
    }

    private int modelSlots() {
        return LevelAutomata.slotsOf(LevelAutomata.modelIdOf(func_200600_R()));
    }

    /** Clears the inventory and resizes it to {@code max(model slots, slots)}. */
    private void emptyInventory(int slots) {
        // The inventory is never smaller than the model's slots, and it is replaced only when the
        // size differs.
        int size = Math.max(modelSlots(), slots);
        inventory.func_174888_l();
        if (inventory.func_70302_i_() != size) {
            inventory = new Inventory(size);
        }
    }

    private AutomatonData fresh() {
        return AutomatonData.empty().withModel(LevelAutomata.modelOf(LevelAutomata.modelIdOf(func_200600_R())));
    }

    /** Opens the editor for a player; replaced through {@link #setOpener}. */
    private static BiConsumer<ServerPlayerEntity, MinerEntity> opener =
            (p, m) -> TelretraMod.LOGGER.warn("No editor opener installed; the miner {} does nothing", m);

    /** Sends a black box to a player; replaced through {@link #setBlackBoxSender}. */
    private static BiConsumer<ServerPlayerEntity, BlackBoxData> blackBoxSender = (p, b) -> { };

    public static void setOpener(BiConsumer<ServerPlayerEntity, MinerEntity> newOpener) {
        opener = newOpener;
    }

    public static void setBlackBoxSender(BiConsumer<ServerPlayerEntity, BlackBoxData> sender) {
        blackBoxSender = sender;
    }

    /**
     * Main-hand use: installs an upgrade part or a module, hands a program disk over, opens the
     * storage when sneaking, and otherwise opens the editor.
     */
    @Override
    public ActionResultType interacted(PlayerEntity player, Hand hand) {
        if (hand != Hand.MAIN_HAND) {
            return ActionResultType.PASS;
        }
        if (player instanceof ServerPlayerEntity) {
            ServerPlayerEntity serverPlayer = (ServerPlayerEntity) player;
            ItemStack held = player.func_184586_b(hand);
            Item holdItem = held.func_77973_b();
            if (holdItem instanceof UpgradeItem) {
                UpgradeItem part = (UpgradeItem) holdItem;
                upgrade(serverPlayer, held, part);
                return ActionResultType.CONSUME;
            }
            Optional<ContentId> kit = TelretraContent.moduleKit(held.func_77973_b());
            if (kit.isPresent()) {
                install(serverPlayer, held, kit.get());
                return ActionResultType.CONSUME;
            }
            if (held.func_77973_b() == TelretraContent.PROGRAM_DISK) {
                return ProgramDisk.onMiner(serverPlayer, this, held);
            }
            // Sneaking opens the miner's storage, as with chests.
            if (player.func_226563_dT_()) {
                Optional<String> refused = refusal(player.func_110124_au());
                if (refused.isPresent()) {
                    Compat.tell(serverPlayer, Texts.translatable(refused.get()));
                } else {
                    serverPlayer.func_213829_a(new SimpleNamedContainerProvider(
                            (id, playerInventory, p) -> menu(id, playerInventory), func_145748_c_()));
                }
                return ActionResultType.CONSUME;
            }
            opener.accept(serverPlayer, this);
            return ActionResultType.CONSUME;
        }
        // A player that is not a server player gets SUCCESS with nothing done.
        return ActionResultType.SUCCESS;
    }

    /** Creative players keep the item. */
    private static void useUp(ItemStack stack, PlayerEntity player) {
        if (!player.field_71075_bZ.field_75098_d) {
            stack.func_190918_g(1);
        }
    }

    /** The translation key of why the player may not use this miner, if any. */
    public Optional<String> refusal(UUID player) {
        // The checks run in a fixed order, and only the first matching reason is returned:
        // unreadable data, then an area, then owner, then running.
        if (undecodable != null) {
            return Optional.of(DATA_UNREADABLE_KEY);
        }
        if (data.area().isPresent()) {
            return Optional.of(REFUSED_ARENA_KEY);
        }
        if (!canControl(player)) {
            return Optional.of(NOT_OWNER_KEY);
        }
        if (!data.state().isTerminal()) {
            return Optional.of(REFUSED_RUNNING_KEY);
        }
        return Optional.empty();
    }

    /**
     * Installs a module kit.
     * @param stack the held module; spent on success unless in creative.
     * @param kit the kit this module belongs to.
     */
    private void install(ServerPlayerEntity player, ItemStack stack, ContentId kit) {
        // Unlike upgrades, modules may be installed while a program runs. Only an area claim or
        // another owner refuses them.
        if (data.area().isPresent() || !canControl(player.func_110124_au())) {
            Compat.tell(player, Texts.translatable(MODULE_REFUSED_KEY));
            return;
        }
        ContentId itemId = LevelWorldAccess.idOf(Registry.field_212630_s.func_177774_c(stack.func_77973_b()));
        Set<ContentId> kits = kits();
        if (kits.contains(kit)) {
            Compat.tell(player, Texts.translatable(MODULE_ALREADY_KEY));
        } else {
            // The install is one bit in the synced kit byte.
            ITextComponent name = stack.func_200301_q();
            // For example, builder sits at index 1, so its bit is 0b010. A mask of 0b001 becomes
            // 0b011.
            field_70180_af.func_187227_b(DATA_KITS, (byte) (field_70180_af.func_187225_a(DATA_KITS) | (1 << KITS.indexOf(kit))));
            useUp(stack, player);
            // Lists the API functions the kit adds.
            String added = ApiFunctions.ALL.stream()
                    .filter(info -> info.models().contains(kit.path()))
                    .map(ApiFunctionInfo::name)
                    .sorted()
                    .collect(Collectors.joining(", "));
            Compat.tell(player, Texts.translatable(MODULE_INSTALLED_KEY, name, added));
            ServerWorld level = Levels.of(player);
            level.func_184133_a(null, blockPos(), SoundEvents.field_232842_og_, SoundCategory.NEUTRAL, 1.0f, 1.0f);
            level.func_195598_a(ParticleTypes.field_197632_y, func_226277_ct_(), func_226278_cu_() + func_213302_cg(),
                    func_226281_cx_(), 12, 0.4, 0.3, 0.4, 0.0);
            PlaytestLog.global().sandbox(level.func_82737_E(), player.func_110124_au(), "hardware_installed");
        }
        // This fires both for a new install and for an already-installed kit, but not for a
        // refused one.
        Quests.event(player, Quest.Event.INSTALL, itemId);
        TelretraAdvancements.fire(player, "module_installed:" + kit.path(), 1);
        // The byte is masked because it sign-extends to int, and a negative value would add 24 set
        // bits to the count.
        TelretraAdvancements.fire(player, "modules", Integer.bitCount(field_70180_af.func_187225_a(DATA_KITS) & 0xFF));
    }

    /** The miner's core kit plus every module kit installed. */
    public Set<ContentId> kits() {
        Set<ContentId> kits = new TreeSet<>();
        kits.add(LevelAutomata.modelIdOf(func_200600_R()));
        int mask = field_70180_af.func_187225_a(DATA_KITS);
        for (int bit = 0; bit < KITS.size(); bit++) {
            if ((mask & (1 << bit)) != 0) {
                kits.add(KITS.get(bit));
            }
        }
        return Collections.unmodifiableSet(kits);
    }

    /**
     * Installs a miner upgrade part. Only a strictly better tier is accepted; the part is spent and
     * the part of the old tier, if there is one, is handed back.
     */
    private void upgrade(ServerPlayerEntity player, ItemStack stack, UpgradeItem part) {
        if (refusal(player.func_110124_au()).isPresent()) {
            Compat.tell(player, Texts.translatable(UPGRADE_REFUSED_KEY));
            return;
        }
        ContentId itemId = LevelWorldAccess.idOf(Registry.field_212630_s.func_177774_c(stack.func_77973_b()));
        Upgrade kind = part.kind();
        // The cargo tier is read from the inventory size, the other tiers from the hardware.
        int live = kind.tierOf(data.hardware(), inventory.func_70302_i_());
        // An equal or lower tier is refused, but it still counts as an INSTALL quest event.
        if (part.tier() <= live) {
            Compat.tell(player, Texts.translatable(UPGRADE_ALREADY_KEY, kind.line(live)));
            Quests.event(player, Quest.Event.INSTALL, itemId);
            return;
        }
        // Cargo grows the inventory, keeping the stacks it holds; other upgrades change the hardware.
        if (kind == Upgrade.CARGO) {
            // The cargo never shrinks: growInventory keeps the larger of the old and the new size.
            growInventory(kind.value(part.tier()));
        } else {
            data = data.withModel(new AutomatonModel(data.type(), kind.install(data.hardware(), part.tier())));
        }
        ITextComponent name = stack.func_200301_q();
        useUp(stack, player);
        // The part of the replaced tier is handed back only when that tier has an item.
        TelretraContent.upgradeItem(kind, live).ifPresent(old ->
                player.field_71071_by.func_191975_a(player.field_70170_p, new ItemStack(old)));
        Compat.tell(player, Texts.translatable(UPGRADE_INSTALLED_KEY, name, kind.line(part.tier())));
        ServerWorld level = Levels.of(player);
        level.func_184133_a(null, blockPos(), SoundEvents.field_232842_og_, SoundCategory.NEUTRAL, 1.0f, 1.0f);
        level.func_195598_a(ParticleTypes.field_197632_y, func_226277_ct_(), func_226278_cu_() + func_213302_cg(),
                func_226281_cx_(), 12, 0.4, 0.3, 0.4, 0.0);
        PlaytestLog.global().sandbox(level.func_82737_E(), player.func_110124_au(), "hardware_installed");
        Quests.event(player, Quest.Event.INSTALL, itemId);
        TelretraAdvancements.fire(player, "upgrade_installed", 1);
        TelretraAdvancements.fire(player, "upgrade_installed:" + itemId.path(), 1);
    }

    /** Grows the cargo to at least {@code slots}, keeping every stack in place. */
    private void growInventory(int slots) {
        Inventory grown = new Inventory(Math.max(inventory.func_70302_i_(), slots));
        for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
            // Stacks are moved slot for slot, so every slot index keeps its contents.
            grown.func_70299_a(slot, inventory.func_70304_b(slot));
        }
        inventory = grown;
    }

    /** The packed upgrade tiers synced to clients. */
    public int hardwareTiers() {
        return field_70180_af.func_187225_a(DATA_HARDWARE);
    }

    /** Sets the installed-kit bits. */
    void setInstalledKits(byte kits) {
        field_70180_af.func_187227_b(DATA_KITS, kits);
    }

    private ChestContainer menu(int id, PlayerInventory playerInventory) {
        Inventory shared = inventory;
        // Only the miner's own inventory shows, padded with empty slots to whole rows.
        int size = shared.func_70302_i_();
        // Rows are rounded up with two spare slots, capped at six: 16 slots give (16 + 10) / 9 = 2
        // rows and 2 padding slots, and 7 slots give 1 row and 2 padding slots. Up to 52 slots, at
        // least two padding slots always follow the miner's own.
        int rows = Math.min(CHEST_MENUS.size(), (size + 2 + 8) / 9);
        // Above six rows' worth of slots the product falls below the size, so the padding count is
        // floored at zero.
        Inventory padding = new Inventory(Math.max(0, rows * 9 - size));
        return new ChestContainer(CHEST_MENUS.get(rows - 1), id, playerInventory,
                new DoubleSidedInventory(shared, padding), rows) {
            @Override
            public boolean func_75145_c(PlayerEntity player) {
                // The menu stays usable only while the miner still holds this same inventory
                // object. A cargo upgrade or a reload replaces it and so ends the menu. Refusal is
                // also checked on every call, so a start, a claim or a change of owner ends it as
                // well.
                return MinerEntity.this.func_70089_S() && MinerEntity.this.inventory.equals(shared)
                        && refusal(player.func_110124_au()).isEmpty()
                        && reaches(player, MENU_REACH);
            }

            @Override
            public void func_75134_a(PlayerEntity player) {
                super.func_75134_a(player);
                // The padding inventory belongs to this menu alone and is not saved, so its
                // contents go to func_193327_a with the closing player.
                func_193327_a(player, player.field_70170_p, padding);
            }
        };
    }

    /**
     * Stores the miner's data and items on the server and gives the player an item that refers
     * to them.
     */
    private void pickUp(ServerPlayerEntity player, ServerWorld level) {
        Optional<String> refused = refusal(player.func_110124_au());
        if (refused.isPresent()) {
            Compat.tell(player, Texts.translatable(refused.get()));
            return;
        }
        int size = inventory.func_70302_i_();
        List<ItemStack> items = new ArrayList<>(size);
        for (int slot = 0; slot < size; slot++) {
            items.add(inventory.func_70304_b(slot));
        }
        // The stored entry and the item tag share this miner's uuid as the key.
        StoredAutomata.of(Objects.requireNonNull(level.func_73046_m())).put(uuid(),
                new StoredAutomata.Stored(persisted().withSequence(0L), items));
        ItemStack item = new ItemStack(TelretraContent.automatonItem(func_200600_R()));
        byte kits = field_70180_af.func_187225_a(DATA_KITS);
        StackData.edit(item, tag -> {
            tag.putString(STORED_KEY, uuid().toString());
            // The kit byte is written only when some kit is installed.
            if (kits != 0) {
                tag.putByte(KITS_KEY, kits);
            }
        });
        player.field_71071_by.func_191975_a(player.field_70170_p, item);
        // The entity is discarded only after the data is stored and the item handed out.
        discard();
        PlaytestLog.global().sandbox(level.func_82737_E(), player.func_110124_au(), "automaton_stored");
    }

    /** Restores a stored machine over this just-placed, empty entity. */
    void restore(StoredAutomata.Stored stored) {
        data = stored.data();
        emptyInventory(stored.items().size());
        for (int slot = 0; slot < stored.items().size(); slot++) {
            inventory.func_70299_a(slot, stored.items().get(slot).func_77946_l());
        }
        field_70177_z = toYaw(data.facing());
        // A restored machine is never paused, whatever its stored data holds.
        paused = false;
        show(VisualState.of(data.state(), null));
    }

    // ---- visual channel ----

    public VisualState visual() {
        return VisualState.of(field_70180_af.func_187225_a(DATA_VISUAL));
    }

    /** Slice cycles of the last throttled tick; 0 when not throttled. */
    public int gauge() {
        return field_70180_af.func_187225_a(DATA_GAUGE);
    }

    /** True while the unit waits for input. */
    public boolean awaitingInput() {
        return field_70180_af.func_187225_a(DATA_AWAITING_INPUT);
    }

    /** True after a run ended halted outside an area, until the next start. */
    public boolean cheered() {
        return field_70180_af.func_187225_a(DATA_CHEERED);
    }

    public void cheer() {
        field_70180_af.func_187227_b(DATA_CHEERED, true);
    }

    /** The active speech bubble, empty when the miner keeps quiet. */
    public Optional<String> bubble() {
        String bubble = field_70180_af.func_187225_a(DATA_BUBBLE);
        return bubble.isEmpty() ? Optional.empty() : Optional.of(bubble);
    }

    /** Shows a speech bubble for {@link #BUBBLE_TICKS}.
        @param text the line from {@code say}, cut at {@link #BUBBLE_MAX_CHARS}. */
    public void say(String text) {
        // Never cut between the halves of a surrogate pair.
        int end = Math.min(text.length(), BUBBLE_MAX_CHARS);
        // The cut only happens when the text is longer than the limit. If char 255 is a high
        // surrogate, 255 chars are kept instead of 256.
        if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
            end--;
        }
        field_70180_af.func_187227_b(DATA_BUBBLE, text.substring(0, end));
        bubbleTicks = BUBBLE_TICKS;
    }

    private void setVisual(VisualState visual) {
        field_70180_af.func_187227_b(DATA_VISUAL, visual.id());
    }

    /** Sets the derived visual state and shows it at once, dropping any held hint. */
    private void show(VisualState visual) {
        derived = visual;
        visualHoldTicks = 0;
        refreshVisual();
    }

    private void refreshVisual() {
        if (visualHoldTicks == 0) {
            // PAUSED overrides the derived state, except after a refused restore, which keeps
            // FAULTED visible. Nothing is written while a hint is held.
            setVisual(paused && !restoreRefused ? VisualState.PAUSED : derived);
        }
    }

    /** Whether execution is paused. */
    public boolean paused() {
        return paused;
    }

    /** Pauses a running machine. */
    public void pause() {
        if (unit == null) {
            return;
        }
        paused = true;
        // The hold is dropped so PAUSED replaces a COMPILING hint at once.
        visualHoldTicks = 0;
        refreshVisual();
    }

    /** Resumes a paused machine. */
    public void resume() {
        paused = false;
        // A pending step is dropped so it cannot fire at the next pause.
        stepRequested = false;
        refreshVisual();
    }

    /** Requests a single step; only honored while paused. */
    public void requestStep() {
        if (paused) {
            stepRequested = true;
        }
    }

    /** Consumes the step request. */
    boolean takeStepRequest() {
        boolean step = stepRequested;
        stepRequested = false;
        return step;
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // This branch only animates and returns. Bubble expiry, hint countdown and synced values
        // are handled below it.
        if (Levels.of(this).func_201670_d()) {
            // The glide length follows the motor upgrade.
            glider().setLength(
                    AutomatonModel.Hardware.scaleTicks(MOVE_TICKS, Upgrade.MOTOR.value(Upgrade.MOTOR.tier(hardwareTiers()))));
            glider().interpolate();
            VisualState visual = visual();
            if (visual == VisualState.OVERHEATED) {
                Levels.of(this).func_195594_a(ParticleTypes.field_197601_L, func_226282_d_(0.5),
                        func_226278_cu_() + 1.2, func_226287_g_(0.5), 0.0, 0.05, 0.0);
            } else if (visual == VisualState.FAULTED) {
                // The smoke shows on about one tick in four.
                if (field_70146_Z.nextInt(4) == 0) {
                    Levels.of(this).func_195594_a(ParticleTypes.field_197614_g, func_226282_d_(0.8),
                            func_226279_cv_(), func_226287_g_(0.8), 0.0, 0.0, 0.0);
                }
            }
            return;
        }
        // The bubble clears only when the counter reaches zero from a positive value; a new say()
        // restarts the full 60 ticks.
        if (bubbleTicks > 0 && --bubbleTicks == 0) {
            field_70180_af.func_187227_b(DATA_BUBBLE, "");
        }
        // A held hint expires back to the derived state (e.g. COMPILING after a start).
        if (visualHoldTicks > 0 && --visualHoldTicks == 0) {
            refreshVisual();
        }
        // Synced values are only set when they change.
        boolean awaiting = unit != null && unit.awaitingInput();
        if (awaiting != field_70180_af.func_187225_a(DATA_AWAITING_INPUT)) {
            field_70180_af.func_187227_b(DATA_AWAITING_INPUT, awaiting);
        }
        // The packed value includes the inventory size, so cargo tiers reach the synced copy too.
        int packed = Upgrade.pack(data.hardware(), inventory.func_70302_i_());
        if (packed != field_70180_af.func_187225_a(DATA_HARDWARE)) {
            field_70180_af.func_187227_b(DATA_HARDWARE, packed);
        }
    }

    public Inventory inventory() {
        return inventory;
    }

    public AutomatonData data() {
        return data;
    }

    public Direction facing() {
        return data.facing();
    }

    public void setFacing(Direction facing) {
        data = data.withFacing(facing);
        field_70177_z = toYaw(facing);
    }

    public void setModel(AutomatonModel model) {
        data = data.withModel(model);
    }

    void setSequence(long sequence) {
        data = data.withSequence(sequence);
    }

    public Optional<UUID> owner() {
        return data.owner();
    }

    /** True when the saved data could not be read; the machine then stays inert. */
    public boolean undecodable() {
        return undecodable != null;
    }

    /** Ownerless machines stay controllable, owned ones only by their owner; none while unreadable. */
    public boolean canControl(UUID player) {
        // A missing owner maps to true, so anyone may control an ownerless machine.
        return undecodable == null && data.owner().map(player::equals).orElse(true);
    }

    /** The claimed operating area, if any. */
    public Optional<Region> area() {
        return data.area().map(AreaData::region);
    }

    /** Transient movement bounds; not saved. */
    public Optional<Region> arenaBounds() {
        return Optional.ofNullable(arenaBounds);
    }

    /** Sets {@code bounds} as the movement arena (see {@link #arenaBounds()}). */
    public void setArenaBounds(Region bounds) {
        arenaBounds = bounds;
    }

    /** Claims the machine and assigns its operating area in one step. */
    public void claim(UUID owner, Region area) {
        data = data.claimedBy(owner, new AreaData(area));
    }

    /** Sets the owner without an area. */
    public void claim(UUID owner) {
        data = data.withOwner(owner);
    }

    Optional<PersistentExecutionUnit> unit() {
        return Optional.ofNullable(unit);
    }

    /** The VM unit of the running program, or of the last ended one. */
    public Optional<VmExecutionUnit> debugUnit() {
        PersistentExecutionUnit current = unit != null ? unit : postMortem;
        return current instanceof ExecutionUnitFactory.VmUnit ? Optional.of(((ExecutionUnitFactory.VmUnit) current).unit()) : Optional.empty();
    }

    /** The last black box sent to the owner. */
    public Optional<BlackBoxData> lastBox() {
        return Optional.ofNullable(lastBox);
    }

    /** Arms keyframes at the RAM tier's snapshot limit, or disarms them. */
    void armKeyframe(boolean pressure) {
        PersistentExecutionUnit unit = this.unit;
        if (unit instanceof ExecutionUnitFactory.VmUnit) {
            ((ExecutionUnitFactory.VmUnit) unit).unit().armKeyframe(
                    pressure ? VmSnapshotData.maxBytes(data.hardware().ramBytes()) : 0L);
        }
    }

    /**
     * Applies one debugger operation. Stepping and continuing need a running unit; rewind,
     * forward and snapshot send a fresh box.
     */
    public void debugControl(DebugOp op, String path, int line) {
        Optional<VmExecutionUnit> debug = debugUnit();
        switch (op) {
            case BREAKPOINT_TOGGLE -> {
                toggleBreakpoint(path, line);
            }
            case CONTINUE -> {
                // Continue only resumes when there is a live unit.
                if (unit != null) resume();
            }
            case STEP_INTO, STEP_OVER, STEP_OUT -> {
                if (unit == null) return;
                debug.ifPresent(vm -> vm.stepMode(op == DebugOp.STEP_OVER ? DebugSession.Mode.STEP_OVER
                        : op == DebugOp.STEP_OUT ? DebugSession.Mode.STEP_OUT : DebugSession.Mode.STEP_INTO));
                // pause() must come before requestStep(), because a step is only recorded while
                // paused. Both are skipped above when there is no live unit.
                pause();
                requestStep();
            }
            case SLOW_TOGGLE -> {
                // The machine pauses and steps only when toggleSlow() returns true.
                if (unit != null && !debug.isEmpty() && debug.get().toggleSlow()) {
                    pause();
                    requestStep();
                }
            }
            case REWIND, FORWARD, SNAPSHOT -> {
                if (debug.isEmpty()) return;
                VmExecutionUnit vm = debug.get();
                try {
                    if (op == DebugOp.REWIND) vm.rewind(line);
                    else if (op == DebugOp.FORWARD) vm.forward(line);
                    // SNAPSHOT only sends the box.
                } catch (IllegalStateException unavailable) {
                    TelretraMod.LOGGER.error("Miner {}: rewind refused: {}", uuid(), unavailable.getMessage());
                    return;
                }
                sendBox(causeOf(vm));
            }
        }
    }

    /**
     * Toggles a breakpoint by source path and line. With a unit present, the unit resolves the
     * line and the resolved line is remembered.
     */
    private void toggleBreakpoint(String path, int line) {
        Optional<VmExecutionUnit> debug = debugUnit();
        int resolved = line;
        // Without a unit the raw line is remembered, and applyBreakpoints resolves it on the next
        // unit.
        if (!debug.isEmpty()) {
            SourceManager sources = debug.get().sources();
            Optional<SourceFile> file = sources == null ? Optional.<SourceFile>empty() : sources.find(path);
            if (file.isEmpty()) return;
            resolved = debug.get().debugger().toggleBreakpoint(file.get().id(), line);
            // When resolution fails, nothing is remembered and no box is sent.
            if (resolved < 0) return;   // the unit found no line to stop at
        }
        Set<Integer> lines = breakpoints.computeIfAbsent(path, unused -> new HashSet<>());
        // The remembered set toggles in the same way as the unit does: a second toggle of the same
        // resolved line removes it.
        if (!lines.remove(resolved)) lines.add(resolved);
        debug.ifPresent(vm -> sendBox(causeOf(vm)));
    }

    /** Sets the remembered breakpoints on a new unit and keeps the lines it resolved them to. */
    private void applyBreakpoints(VmExecutionUnit vm) {
        SourceManager sources = vm.sources();
        if (sources == null) {
            return;
        }
        Map<String, Set<Integer>> resolved = new HashMap<>();
        for (Map.Entry<String, Set<Integer>> entry : breakpoints.entrySet()) {
            Optional<SourceFile> file = sources.find(entry.getKey());
            if (file.isEmpty()) {
                continue;
            }
            Set<Integer> lines = new HashSet<>();
            for (int line : entry.getValue()) {
                int at = vm.debugger().toggleBreakpoint(file.get().id(), line);
                // Two lines resolving to the same place toggled it back off; set it again.
                if (at >= 0 && !lines.add(at)) vm.debugger().toggleBreakpoint(file.get().id(), at);
            }
            resolved.put(entry.getKey(), lines);
        }
        // Paths with no file in the new sources are dropped, and the lines kept are the resolved
        // ones, not those the player clicked.
        breakpoints.clear();
        breakpoints.putAll(resolved);
    }

    private BlackBoxData.Cause causeOf(VmExecutionUnit vm) {
        // Precedence: a VM fault wins, then overheating, then the debugger's last stop reason. A
        // stop of NONE means a plain snapshot.
        if (vm.vm().status() == VmStatus.FAULTED) return BlackBoxData.Cause.FAULTED;
        if (data.state() == AutomatonState.OVERHEATED) return BlackBoxData.Cause.OVERHEATED;
        return switch (vm.debugger().lastStop()) {
            case BREAKPOINT -> BlackBoxData.Cause.BREAKPOINT;
            case STEP -> BlackBoxData.Cause.STEP;
            case NONE -> BlackBoxData.Cause.SNAPSHOT;
        };
    }

    /** Builds the box from the live or last unit and delivers it to the online owner. */
    private void sendBox(BlackBoxData.Cause cause) {
        ServerPlayerEntity player = onlineOwner();
        Optional<VmExecutionUnit> debug = debugUnit();
        if (player == null || debug.isEmpty()) return;
        lastBox = BlackBoxes.build(debug.get(), cause);
        blackBoxSender.accept(player, lastBox);
    }

    private @Nullable ServerPlayerEntity onlineOwner() {
        World level = Levels.of(this);
        if (!(level instanceof ServerWorld)) return null;
        // With no owner, or with no player found for the owner, this gives null.
        return data.owner().map(((ServerWorld) level).func_73046_m().func_184103_al()::func_177451_a).orElse(null);
    }

    public String console() {
        return session == null ? "" : session.console();
    }

    /** Flushes the session's pending messages. */
    void flushMessages() {
        if (session != null) {
            session.flush();
        }
    }

    /**
     * Compiles and starts a single-file program.
     * @param source the program text.
     * @param owner whoever hit run; kept as owner when the machine is ownerless.
     * @return whether the program compiled and is running.
     */
    public boolean start(String source, @Nullable UUID owner, ExecutionUnitFactory factory) {
        return start(RuntimeCompat.mapOfVarargs("main.c", source), owner, factory);
    }

    /** Compiles and starts a program of several files. */
    public boolean start(Map<String, String> files, @Nullable UUID owner, ExecutionUnitFactory factory) {
        if (undecodable != null) {
            tellOwner(owner, DATA_UNREADABLE_KEY);
            return false;
        }
        // A new start closes the previous run without a report.
        endRun(false);
        field_70180_af.func_187227_b(DATA_CHEERED, false);
        ProjectData project = ProjectData.of(files);
        // An existing owner always wins over the player who pressed run.
        UUID first = data.owner().orElse(owner);
        session = session(first);
        paused = false;
        stepRequested = false;
        restoreRefused = false;
        snapshotWarned = false;
        postMortem = null;
        lastBox = null;
        boxedTick = 0;
        // The seed comes from the world seed when on a server, and from 0 otherwise.
        long seed = factory.seedFor(Levels.of(this) instanceof ServerWorld ? ((ServerWorld) Levels.of(this)).func_72905_C() : 0L, uuid());
        // An empty result means the program did not compile; the state below becomes HALTED and
        // COMPILE_ERROR is shown.
        unit = factory.create(files, data.hardware(), seed, session, session.locale()).orElse(null);
        changesPastCap = 0;
        // A free run is tracked only for a compiled program with no area. Its item counts are the
        // baseline from which the report computes the gains.
        freeRun = unit == null || area().isPresent()
                ? null
                : new FreeRun(LevelWorldAccess.fromLevel(blockPos()), facing(),
                        LevelWorldAccess.inventoryOf(inventory).counts(), new HashSet<>(),
                        Levels.of(this) instanceof ServerWorld ? LevelAutomata.tickOf((ServerWorld) Levels.of(this)) : 0L);
        // Remembered breakpoints carry over to the new unit.
        debugUnit().ifPresent(this::applyBreakpoints);
        data = data.withProgram(Optional.ofNullable(first), project,
                unit == null ? AutomatonState.HALTED : AutomatonState.RUNNABLE);
        if (unit == null) {
            show(VisualState.COMPILE_ERROR);
        } else {
            // Shows compiling briefly before running.
            show(VisualState.RUNNING);
            // The order matters here. show() zeroes the hold and writes RUNNING as the derived
            // state. The hold and COMPILING are set after it, so COMPILING shows for ten ticks and
            // the tick then falls back to RUNNING. Calling show() last would wipe the hold.
            visualHoldTicks = COMPILING_TICKS;
            setVisual(VisualState.COMPILING);
        }
        return unit != null;
    }

    /** Tells the owner a translated line if online; returns whether anyone heard it. */
    private boolean tellOwner(@Nullable UUID owner, String key) {
        if (owner == null || !(Levels.of(this) instanceof ServerWorld)) {
            return false;
        }
        boolean notified = false;
        for (ServerPlayerEntity online : ((ServerWorld) Levels.of(this)).func_217490_a(p -> p.func_110124_au().equals(owner))) {
            Compat.tell(online, Texts.translatable(key));
            notified = true;
        }
        return notified;
    }

    private LevelPlayerSession session(@Nullable UUID owner) {
        if (Levels.of(this) instanceof ServerWorld) {
            return new LevelPlayerSession(owner, (ServerWorld) Levels.of(this), uuid());
        }
        throw new IllegalStateException("Miners run on the server only");
    }

    public void stop() {
        // The run is closed before the state is set to HALTED. "ran_ticks" therefore fires only
        // when the program had already halted by itself, not on a manual stop.
        endRun(true);
        if (undecodable != null) {
            // Unreadable data stays untouched.
            return;
        }
        unit = null;
        postMortem = null;
        lastBox = null;
        boxedTick = 0;
        paused = false;
        stepRequested = false;
        restoreRefused = false;
        snapshotWarned = false;
        data = data.withProgram(data.owner(), data.project(), AutomatonState.HALTED);
        // The gauge is reset so a stopped miner shows no throttle reading.
        field_70180_af.func_187227_b(DATA_GAUGE, 0);
        show(VisualState.IDLE);
    }

    /** Stops without closing the free run. */
    public void emergencyStop() {
        // Clearing the run first makes stop()'s endRun a no-op: no report, no run-time award and
        // no quest hand-off.
        freeRun = null;
        stop();
        // This comes after stop(), which shows IDLE. It applies even when unreadable data makes
        // stop() return early.
        show(VisualState.EMERGENCY_STOP);
    }

    /**
     * Closes the current free run: awards the run time to the online owner, optionally tells
     * them a report, and hands the run to the quests.
     * @param report tell the owner the run report.
     */
    public void endRun(boolean report) {
        FreeRun ended = freeRun;
        // The field is cleared before any check, so a second call never closes the same run twice.
        freeRun = null;
        if (ended == null || !(Levels.of(this) instanceof ServerWorld)) {
            return;
        }
        // The changed set is copied, so the report and the quests see a set that no longer grows.
        FreeRun run = new FreeRun(ended.start(), ended.facing(), ended.items(),
                RuntimeCompat.setCopyOf(ended.changed()), ended.startTick());
        ServerPlayerEntity owner = data.owner()
                .map(((ServerWorld) Levels.of(this)).func_73046_m().func_184103_al()::func_177451_a)
                .orElse(null);
        if (owner != null) {
            // The tick difference is a long and is clamped into int range; a clock that went
            // backwards gives 0. A start at 1000 and an end at 1600 give 600 ticks.
            int ticks = Numbers.clamp(LevelAutomata.tickOf((ServerWorld) Levels.of(this)) - run.startTick(), 0, Integer.MAX_VALUE);
            TelretraAdvancements.award(owner, TelretraAdvancements.AUTOMATON_RUN_TIME, ticks);
            if (report) {
                if (data.state() == AutomatonState.HALTED) {
                    TelretraAdvancements.fire(owner, "ran_ticks", ticks);
                }
                Compat.tell(owner, runReport(run, ticks));
            }
        }
        // The quests get the run even when the owner is offline, but never off the server, where
        // this method returns early.
        Quests.runEnded(this, run);
    }

    private ITextComponent runReport(FreeRun run, int ticks) {
        // 20 ticks make a second, so 600 ticks give "30.0". Locale.ROOT keeps the decimal point a
        // dot in every locale.
        String seconds = String.format(Locale.ROOT, "%.1f", ticks / 20.0);
        List<ITextComponent> stacks = new ArrayList<>();
        for (Map.Entry<ContentId, Integer> gain : QuestCheck.gained(run.items(), LevelWorldAccess.inventoryOf(inventory).counts()).entrySet()) {
            // At most REPORT_STACKS gains are named. Ids with no registered item are skipped
            // without taking a place.
            if (stacks.size() == REPORT_STACKS) {
                break;
            }
            ContentId id = gain.getKey();
            Registry.field_212630_s.func_241873_b(new ResourceLocation(id.namespace(), id.path()))
                .ifPresent(item -> stacks.add(Texts.translatable("ui.telretra.quest.stack", item.func_200295_i(new ItemStack(item)), gain.getValue())));
        }
        // The total is the remembered set plus the overflow counter, which start() resets to zero.
        int changed = run.changed().size() + changesPastCap;
        return stacks.isEmpty()
                ? Texts.translatable(RUN_REPORT_BARE_KEY, seconds, changed)
                : Texts.translatable(RUN_REPORT_KEY, seconds, changed,
                    telretra.compat.canvas.Texts.commaList(stacks));
    }

    /** Records a changed block for the current free run; a no-op outside one. */
    public void recordChange(telretra.content.world.BlockPos pos) {
        FreeRun current = freeRun;
        if (current == null) {
            return;
        }
        // Below the cap, positions go into the set, which ignores duplicates. At the cap only
        // positions not already in it are counted, and such a position is counted again each time
        // it is recorded. At the cap, 10 recorded positions outside the set report 4096 + 10 =
        // 4106 changes.
        if (current.changed().size() < MAX_CHANGES) {
            current.changed().add(pos);
        } else if (!current.changed().contains(pos)) {
            changesPastCap++;
        }
    }

    /** Restores the unit from the saved snapshot when a live, non-suspended program has none. */
    boolean ensureUnit(ExecutionUnitFactory factory) {
        if (unit != null) {
            return true;
        }
        // A refused restore stays refused until start() or stop(). Terminal machines and suspended
        // runs never restore here.
        if (restoreRefused || data.state().isTerminal() || data.run().isPresent()) {
            return false;
        }
        session = session(data.owner().orElse(null));
        Optional<PersistentExecutionUnit> restored = factory.restore(
                data.project().files(), data.snapshot(), data.hardware(), session, session.locale());
        if (restored.isEmpty()) {
            // Stay stopped and keep the save untouched.
            restoreRefused = true;
            show(VisualState.FAULTED);
            TelretraMod.LOGGER.warn("Miner {}: saved unit refused on restore ({} bytes, {}); kept as saved, not running",
                    uuid(), data.snapshot().unit().remaining(), data.hardware());
            return false;
        }
        unit = restored.get();
        // The restored unit's forwarded console becomes the start of the new session's console.
        session.seedConsole(restored.get().forwardedConsole());
        debugUnit().ifPresent(this::applyBreakpoints);
        return true;
    }

    void syncFrom(Automaton automaton) {
        data = data.withState(automaton.state(), automaton.pendingAction()
            .map(Automaton.PendingAction::remainingTicks).orElse(0));
        // This is read before the terminal branch clears unit; afterwards the stop could no longer
        // be seen.
        boolean stopped = unit != null && unit.debugStopped();
        if (stopped) {
            // A debugger stop pauses the machine; slow mode keeps stepping.
            paused = true;
            // In slow mode each debugger stop queues the next step, so execution keeps advancing
            // one step at a time.
            if (debugUnit().map(VmExecutionUnit::slow).orElse(false)) stepRequested = true;
        }
        boolean terminal = automaton.state().isTerminal();
        if (terminal) {
            // The ended unit stays available to the debugger.
            postMortem = unit;
            unit = null;
            paused = false;
            // Only a halt outside an area cheers; faults and overheating do not.
            if (automaton.state() == AutomatonState.HALTED && area().isEmpty()) {
                cheer();
            }
        }
        if (automaton.state() == AutomatonState.FAULTED) {
            sendBox(BlackBoxData.Cause.FAULTED);
        } else if (automaton.state() == AutomatonState.OVERHEATED) {
            sendBox(BlackBoxData.Cause.OVERHEATED);
        } else if (stopped && !terminal && automaton.ticksRun() != boxedTick) {
            // One box per stop.
            boxedTick = automaton.ticksRun();
            sendBox(debugUnit().map(this::causeOf).orElse(BlackBoxData.Cause.PAUSED));
        }
        derived = VisualState.of(automaton.state(),
                automaton.pendingAction().map(Automaton.PendingAction::command).orElse(null), automaton.throttled());
        showCrack(automaton.pendingAction().orElse(null));
        // The long cycle count is capped at Integer.MAX_VALUE, and it is 0 whenever the tick was
        // not throttled.
        int gauge = automaton.throttled() ? (int) Math.min(Integer.MAX_VALUE, automaton.lastSliceCycles()) : 0;
        if (gauge != field_70180_af.func_187225_a(DATA_GAUGE)) {
            field_70180_af.func_187227_b(DATA_GAUGE, gauge);
        }
        refreshVisual();
    }

    /** Shows the progress of a pending dig as block cracks; clears them otherwise. */
    private void showCrack(Automaton.@Nullable PendingAction pending) {
        if (pending != null && pending.command() instanceof WorldCommand.DigBlock) {
            BlockPos at = LevelWorldAccess.toLevel(((WorldCommand.DigBlock) pending.command()).pos());
            // Blocks of zero hardness show no crack.
            if (Levels.of(this).func_180495_p(at).func_185887_b(Levels.of(this), at) == 0f) {
                clearCrack();
                return;
            }
            int total = pending.durationTicks();
            // This is done in long math and capped at 9. With a duration of 20 and 5 remaining
            // ticks the stage is 10 * 15 / 20 = 7.
            int stage = (int) Math.min(9, 10L * (total - pending.remainingTicks()) / total);
            // A crack is sent only when the stage or the position changed since the last one.
            if (stage != crackStage || !Objects.equals(at, crackAt)) {
                ((ServerWorld) Levels.of(this)).func_175715_c(entityId(), at, stage);
                crackAt = at;
                crackStage = stage;
            }
        } else {
            clearCrack();
        }
    }

    void clearCrack() {
        if (crackAt != null && Levels.of(this) instanceof ServerWorld) {
            ((ServerWorld) Levels.of(this)).func_175715_c(entityId(), crackAt, -1);
        }
        crackAt = null;
        crackStage = -1;
    }

    /** The data to save, with a snapshot of the running unit when it fits the RAM tier. */
    AutomatonData persisted() {
        AutomatonData base = data.withPaused(paused);
        PersistentExecutionUnit unit = this.unit;
        if (unit == null) {
            return base;
        }
        VmSnapshotData snapshot = new VmSnapshotData(BytecodeProgram.FORMAT_VERSION,
                ByteBuffer.wrap(unit.saveState()), data.pendingTicks(), unit.seed());
        // An oversized snapshot is saved as a HALTED machine with no snapshot. The live unit is
        // left as it is and keeps running until unload.
        if (!snapshot.fits(data.hardware())) {
            TelretraMod.LOGGER.warn("Miner {}: unit snapshot of {} bytes exceeds the {} of its RAM tier; saved stopped",
                    uuid(), snapshot.unit().remaining(), VmSnapshotData.maxBytes(data.hardware().ramBytes()));
            // Tell the owner once, while they are online to hear it.
            if (!snapshotWarned) {
                // The flag is set only if an online owner heard it, so the warning is tried again
                // at each save while the owner is offline.
                snapshotWarned = tellOwner(data.owner().orElse(null), SNAPSHOT_TOO_LARGE_KEY);
            }
            // The pending ticks are zeroed along with the HALTED state.
            return base.withState(AutomatonState.HALTED, 0);
        }
        return base.withSnapshot(snapshot);
    }

    /** Records a suspended run; ignored once the program has ended. */
    public void suspendRun(long idleTicks, List<String> pending) {
        // Once the program has ended, a suspended run is never recorded.
        if (data.state().isTerminal()) {
            return;
        }
        data = data.withRun(Optional.of(new RunData(idleTicks, pending)));
    }

    /** The suspended run, if any. */
    public Optional<RunData> run() {
        return data.run();
    }

    /** Drops the suspended run. */
    public void clearRun() {
        data = data.withRun(Optional.empty());
    }

    public boolean restoreRefused() {
        return restoreRefused;
    }

    /** Places the miner centered on {@code pos}, turned to {@code facing}. */
    public void placeAt(BlockPos pos, Direction facing) {
        setFacing(facing);
        // Adding 0.5 centres the miner on the block in x and z.
        snapTo(pos.func_177958_n() + 0.5, pos.func_177956_o(), pos.func_177952_p() + 0.5, toYaw(facing), 0.0f);
    }

    private static float toYaw(Direction facing) {
        switch (facing) {
            case NORTH:
                return 180.0f;
            case EAST:
                return 270.0f;
            case SOUTH:
                return 0.0f;
            case WEST:
                return 90.0f;
        }
        // This is reached only if Direction gains a constant not handled above.
        throw new IncompatibleClassChangeError();
    }

    @Override
    public void defineData(SyncedData data) {
        data.define(DATA_VISUAL, VisualState.IDLE.id());
        data.define(DATA_BUBBLE, "");
        data.define(DATA_GAUGE, 0);
        data.define(DATA_AWAITING_INPUT, false);
        data.define(DATA_KITS, (byte) 0);
        data.define(DATA_CHEERED, false);
        // This default is replaced on the first tick by the packed value of the real hardware and
        // inventory.
        data.define(DATA_HARDWARE, Upgrade.pack(LevelAutomata.MODEL.hardware(), INVENTORY_SLOTS));
    }

    /** Unreadable saved data is kept raw and leaves the machine inert. */
    @Override
    public void loadData(DataIn in) {
        // A missing key reads as fresh data, the same as a new miner.
        Kept<AutomatonData> kept = in.get(DATA_KEY, KEPT).orElse(Kept.of(fresh()));
        undecodable = kept instanceof Kept.Raw ? (Kept.Raw<AutomatonData>) kept : null;
        if (undecodable != null) {
            TelretraMod.LOGGER.warn(
                    "Miner {} at {}: saved data kept raw, inert until a build that reads it: {}",
                    uuid(), blockPos(), undecodable.reason());
        }
        // Unreadable data leaves fresh data in memory, while the raw bytes in undecodable are what
        // gets saved.
        data = kept.value().orElse(fresh());
        // The size is the largest of the saved item slots, the saved slot count (capped at 256)
        // and the model's slots. With a 16-slot model, a saved count of 32 and items in 20 slots,
        // the inventory gets 32 slots.
        emptyInventory(Math.max(in.itemSlots(INVENTORY_KEY), Math.min(in.getInt(SLOTS_KEY, 0), MAX_SAVED_SLOTS)));
        NonNullList<ItemStack> saved = NonNullList.func_191197_a(inventory.func_70302_i_(), ItemStack.field_190927_a);
        in.getItems(INVENTORY_KEY, saved);
        for (int slot = 0; slot < saved.size(); slot++) {
            inventory.func_70299_a(slot, saved.get(slot));
        }
        field_70180_af.func_187227_b(DATA_KITS, in.getByte(KITS_KEY, (byte) 0));
        field_70177_z = toYaw(data.facing());
        // The other debugger state is reset here too; a reloaded machine starts with no
        // post-mortem unit and no box.
        unit = null;   // restored lazily by ensureUnit
        postMortem = null;
        lastBox = null;
        boxedTick = 0;
        restoreRefused = false;
        // A pause survives reloads, except on a finished machine.
        paused = data.paused() && !data.state().isTerminal();
        show(undecodable != null ? VisualState.FAULTED : VisualState.of(data.state(), null));
    }

    @Override
    public void saveData(DataOut out) {
        // Unreadable data goes back untouched.
        out.put(DATA_KEY, KEPT, undecodable != null ? undecodable : Kept.of(persisted()));
        NonNullList<ItemStack> held = NonNullList.func_191197_a(inventory.func_70302_i_(), ItemStack.field_190927_a);
        for (int slot = 0; slot < held.size(); slot++) {
            held.set(slot, inventory.func_70301_a(slot));
        }
        out.putItems(INVENTORY_KEY, held);
        out.putByte(KITS_KEY, field_70180_af.func_187225_a(DATA_KITS));
        // The slot count is saved so that grown cargo keeps its size even when its last slots are
        // empty.
        out.putInt(SLOTS_KEY, inventory.func_70302_i_());
    }

    /** Miners take no damage. */
    @Override
    public boolean damaged(DamageSource source, float amount) {
        return false;
    }

    /** A player's hit picks the miner up. */
    public boolean func_85031_j(Entity attacker) {
        if (attacker instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) attacker;
            if (Levels.of(this) instanceof ServerWorld) {
                ServerWorld level = (ServerWorld) Levels.of(this);
                pickUp(player, level);
            }
        }
        return true;
    }

    @Override
    public boolean func_70067_L() {
        return true;
    }

    @Override
    public boolean func_70104_M() {
        return false;
    }

}
