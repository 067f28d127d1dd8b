/*
 * Creates the mod's entities, blocks, block entities and items as static fields through Registrar,
 * and maps automaton ids, entity types, items, upgrades and module kits to one another. Field
 * initialisers run in declaration order when the class is first used, so calling register()
 * creates every field before Registrar.registerAll runs. The error messages for unknown automaton
 * ids and types are built by string-concatenation call sites linked on first use. Their results
 * are cached in atomic cells: 0 for the type message, 1 for the bootstrap handle and 2 for the
 * item message.
 */
package telretra.common;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.entity.EntityType;
import net.minecraft.item.BlockItem;
import net.minecraft.item.Item;
import net.minecraft.tileentity.TileEntityType;

import telretra.common.automaton.AutomatonItem;
import telretra.common.automaton.ConstructionBeaconBlock;
import telretra.common.automaton.ConstructionBeaconBlockEntity;
import telretra.common.automaton.MinerEntity;
import telretra.common.automaton.Upgrade;
import telretra.common.automaton.UpgradeItem;
import telretra.common.progression.CodexBlock;
import telretra.common.progression.MissionBoardBlock;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.progression.SkillTreeBlock;
import telretra.common.server.CodeScrolls;
import telretra.common.terminal.ConsoleScreenBlock;
import telretra.common.terminal.ConsoleScreenBlockEntity;
import telretra.common.terminal.ProgramDisk;
import telretra.common.terminal.TerminalBlock;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.common.workshop.WorkshopBeaconBlock;
import telretra.compat.RuntimeCompat;
import telretra.compat.marker.Markers;
import telretra.compat.registry.BlockSettings;
import telretra.compat.registry.EntitySettings;
import telretra.compat.registry.ItemSettings;
import telretra.compat.registry.Registrar;
import telretra.compat.registry.Tint;
import telretra.content.ContentId;

/**
 * The Telretra content registry.
 */
public final class TelretraContent {
    private TelretraContent() {}

    // ----- Entities ------------------------------------------------------

    public static final EntityType<MinerEntity>
            MINER = Registrar.entity("miner",
            MinerEntity::new, EntitySettings.sized(0.9f, 0.9f));
    /**
     * Miner, builder and farmer share the MinerEntity constructor and a 0.9 by 0.9 size, and
     * differ only in their registered id.
     */
    public static final EntityType<MinerEntity>
            BUILDER = Registrar.entity("builder", MinerEntity::new, EntitySettings.sized(0.9f, 0.9f));
    public static final EntityType<MinerEntity>
            FARMER = Registrar.entity("farmer", MinerEntity::new, EntitySettings.sized(0.9f, 0.9f));

    // ----- Blocks --------------------------------------------------------

    public static final TerminalBlock TERMINAL =
            Registrar.block("terminal",
                    TerminalBlock::new, BlockSettings.of(Tint.METAL));
    /**
     * Declared after TERMINAL because it receives that block; each block entity field must stay
     * below the block it is built for.
     */
    public static final TileEntityType<TerminalBlockEntity>
            TERMINAL_BLOCK_ENTITY = Registrar.blockEntity("terminal",
            TerminalBlockEntity::new, TERMINAL);
    public static final BlockItem TERMINAL_ITEM =
            Registrar.blockItem("terminal", TERMINAL);
    /**
     * Program disks stack to 16.
     */
    public static final ProgramDisk PROGRAM_DISK =
            Registrar.item("program_disk",
                    ProgramDisk::new, ItemSettings.stacking(16));
    public static final SkillTreeBlock SKILL_TREE =
            Registrar.block("skill_tree",
                    SkillTreeBlock::new, BlockSettings.of(Tint.COLOR_GREEN));
    public static final BlockItem SKILL_TREE_ITEM =
            Registrar.blockItem("skill_tree", SKILL_TREE);
    public static final MissionBoardBlock MISSION_BOARD =
            Registrar.block("mission_board",
                    MissionBoardBlock::new, BlockSettings.of(Tint.WOOD));
    public static final BlockItem MISSION_BOARD_ITEM =
            Registrar.blockItem("mission_board", MISSION_BOARD);
    public static final CodexBlock CODEX =
            Registrar.block("codex",
                    CodexBlock::new, BlockSettings.of(Tint.WOOD));
    public static final BlockItem CODEX_ITEM =
            Registrar.blockItem("codex", CODEX);
    public static final WorkshopBeaconBlock WORKSHOP_BEACON =
            Registrar.block("workshop_beacon",
                    WorkshopBeaconBlock::new, BlockSettings.of(Tint.DIAMOND));
    public static final BlockItem WORKSHOP_BEACON_ITEM =
            Registrar.blockItem("workshop_beacon",
                    WORKSHOP_BEACON);
    public static final ConsoleScreenBlock SCREEN =
            Registrar.block("screen",
                    ConsoleScreenBlock::new, BlockSettings.of(Tint.COLOR_BLACK));
    public static final TileEntityType<ConsoleScreenBlockEntity>
            SCREEN_BLOCK_ENTITY = Registrar.blockEntity("screen",
            ConsoleScreenBlockEntity::new, SCREEN);
    public static final BlockItem SCREEN_ITEM =
            Registrar.blockItem("screen", SCREEN);
    public static final ConstructionBeaconBlock CONSTRUCTION_BEACON =
            Registrar.block("construction_beacon",
                    ConstructionBeaconBlock::new, BlockSettings.of(Tint.COLOR_ORANGE));
    public static final TileEntityType<ConstructionBeaconBlockEntity>
            CONSTRUCTION_BEACON_BLOCK_ENTITY = Registrar.blockEntity("construction_beacon",
            ConstructionBeaconBlockEntity::new, CONSTRUCTION_BEACON);
    public static final BlockItem CONSTRUCTION_BEACON_ITEM =
            Registrar.blockItem("construction_beacon", CONSTRUCTION_BEACON);

    /**
     * Each spawn egg receives its entity type field, so these must stay below the entity
     * declarations.
     */
    public static final Item MINER_EGG = Registrar.spawnEgg("miner_spawn_egg",
            MINER);
    public static final Item BUILDER_EGG = Registrar.spawnEgg("builder_spawn_egg",
            BUILDER);
    public static final Item FARMER_EGG = Registrar.spawnEgg("farmer_spawn_egg",
            FARMER);

    /** Automaton items, one per machine entity type. */
    public static final AutomatonItem MINER_ITEM =
            Registrar.item("miner", p -> new AutomatonItem(MINER, p), ItemSettings.stacking(1));
    /**
     * The lambda captures the entity type, so each automaton item is tied to exactly one of the
     * three types and stacks to 1.
     */
    public static final AutomatonItem BUILDER_ITEM =
            Registrar.item("builder", p -> new AutomatonItem(BUILDER, p), ItemSettings.stacking(1));
    public static final AutomatonItem FARMER_ITEM =
            Registrar.item("farmer", p -> new AutomatonItem(FARMER, p), ItemSettings.stacking(1));

    /** Module kit items; see moduleKit. */
    public static final Item BUILDER_MODULE =
            Registrar.item("builder_module", Item::new, ItemSettings.DEFAULT);
    /**
     * Plain items with default settings; their meaning comes only from moduleKit.
     */
    public static final Item FARMER_MODULE =
            Registrar.item("farmer_module", Item::new, ItemSettings.DEFAULT);

    /**
     * Registers an upgrade item of the given kind and tier.
     */
    private static final UpgradeItem UPGRADE(String id, Upgrade upgrade, int tier) {
        // The lambda captures id, kind and tier, so each registered item carries its own id; every
        // upgrade stacks to 16.
        return Registrar.item(id, p -> new UpgradeItem(p, id, upgrade, tier),
                ItemSettings.stacking(16));
    }

    /**
     * Ten upgrades, none of them at tier 1: CPU tiers 2 to 5, motor tiers 2 to 4, the sensor
     * module at tier 2 and cargo tiers 2 and 3.
     */
    public static final List<UpgradeItem> UPGRADES = RuntimeCompat.listOf(
            UPGRADE("cpu_t2", Upgrade.CPU, 2), UPGRADE("cpu_t3", Upgrade.CPU, 3),
            UPGRADE("cpu_t4", Upgrade.CPU, 4), UPGRADE("cpu_t5", Upgrade.CPU, 5),
            UPGRADE("motor_t2", Upgrade.MOTOR, 2), UPGRADE("motor_t3", Upgrade.MOTOR, 3),
            UPGRADE("motor_t4", Upgrade.MOTOR, 4), UPGRADE("sensor_module", Upgrade.SENSOR, 2),
            UPGRADE("cargo_t2", Upgrade.CARGO, 2), UPGRADE("cargo_t3", Upgrade.CARGO, 3));

    public static Optional<UpgradeItem> upgradeItem(Upgrade upgrade, int tier) {
        // Linear scan that returns the first item whose kind() and tier() both match. For example,
        // (MOTOR, 3) finds motor_t3, (SENSOR, 2) finds sensor_module, and (CARGO, 4) or any tier 1
        // gives an empty Optional.
        return UPGRADES.stream().filter(u -> u.kind() == upgrade && u.tier() == tier).findFirst();
    }

    /** The behaviour a module kit installs, if the item is one. */
    public static Optional<ContentId> moduleKit(Item item) {
        // Compares the argument by equals against the two kit fields, so a null item throws
        // NullPointerException. Any other item yields an empty Optional.
        if (item.equals(BUILDER_MODULE)) {
            return Optional.of(new ContentId("telretra", "builder"));
        }
        if (item.equals(FARMER_MODULE)) {
            return Optional.of(new ContentId("telretra", "farmer"));
        }
        return Optional.empty();
    }

    // ----- Helpers -------------------------------------------------------

    /**
     * Map an automaton type id back to its registered entity type; unknown ids throw.
     */
    public static EntityType<MinerEntity> automatonType(ContentId id) {
        // Only the path is matched and the namespace is ignored, so an id with any namespace and
        // the path "miner" gives MINER. A null id, or an id with a null path, throws
        // NullPointerException.
        return switch (id.path()) {
            case "miner" -> MINER;
            case "builder" -> BUILDER;
            case "farmer" -> FARMER;
            default -> throw new IllegalArgumentException(automatonTypeError(String.valueOf(id)));
        };
    }

    /** The item for a machine type; the inverse of automatonType. */
    public static AutomatonItem automatonItem(EntityType<?> type) {
        // The mapping must be kept in step with automatonType and with the three automaton item
        // fields. A null type throws NullPointerException.
        if (type.equals(MINER)) { return MINER_ITEM; }
        if (type.equals(BUILDER)) { return BUILDER_ITEM; }
        if (type.equals(FARMER)) { return FARMER_ITEM; }
        throw new IllegalArgumentException(automatonItemError(String.valueOf(type)));
    }

    /**
     * Registers markers, advancements and all deferred content.
     */
    public static void register() {
        // Runs after this class has been initialised, since calling this static method does that
        // first, so every field above already exists.
        Markers.register();
        TelretraAdvancements.register();
        // Touching the field forces CodeScrolls to initialise before the flush.
        Objects.requireNonNull(CodeScrolls.ITEM);
        // Must stay last so markers, advancements, CodeScrolls and this class's fields have all
        // gone through Registrar before it runs.
        Registrar.registerAll();
    }

    /**
     * Holds one cached result per cell: either the linked object or the LinkageError that linking
     * threw.
     */
    private static final class Linkage {
        /**
         * Indexed by cell number; a null slot means that cell has not been linked yet.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
        private final Object value;
        private final LinkageError error;
        private Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * The compareAndSet only fills an empty slot, so among racing threads the first stored
         * result wins and every caller returns it.
         */
        private static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * A cached failure is rethrown as the same instance each time, so linking is never retried
         * after it fails.
         */
        private Object get() { if (error != null) { throw error; } return value; }
        /**
         * arguments[2] is the requested MethodType. A result that is not a CallSite, or whose
         * target type differs from it, is rejected. Errors propagate unchanged and other
         * throwables become BootstrapMethodError.
         */
        private static Object callSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(((Class<?>) arguments[2]))
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Converts a reflective failure to the matching LinkageError subclass, falling back to
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned
         * unchanged.
         */
        private static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        /**
         * The unchecked generic cast lets any Throwable be rethrown without wrapping; callers
         * write throw only to satisfy the compiler's flow rules.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Builds the unknown-id message for automatonType from the id's string form, linking cell 0 on
     * first use.
     */
    private static String automatonTypeError(String type) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The single String parameter of stringConcatType matches the one argument passed
                // to invokeExact below.
                Object site = Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", stringConcatType(), "");
                linked = Linkage.keep(0, site, null);
            } catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(type);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves RuntimeCompat.makeConcatWithConstants once into cell 1, shared by both message
     * builders in this class.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType());
                linked = Linkage.keep(1, method, null);
            } catch (ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(1, null, error); }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must equal the bootstrap's declared signature exactly, or findStatic throws
     * NoSuchMethodException, which failure turns into NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class);
    }

    /**
     * Both message builders take one String, so they share this type but not a call site.
     */
    private static MethodType stringConcatType() {
        return MethodType.methodType(String.class, String.class);
    }

    /**
     * Same linking path as automatonTypeError but cached in cell 2, so each message keeps its own
     * site.
     */
    private static String automatonItemError(String type) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                Object site = Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", stringConcatType(), "");
                linked = Linkage.keep(2, site, null);
            } catch (LinkageError error) { linked = Linkage.keep(2, null, error); }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(type);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

}
