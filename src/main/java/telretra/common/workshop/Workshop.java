package telretra.common.workshop;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.block.ITileEntityProvider;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.LockableTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.shapes.VoxelShapes;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

import telretra.common.TelretraContent;
import telretra.common.arena.ArenaBuilder;
import telretra.common.arena.TelretraArena;
import telretra.common.automaton.MinerEntity;
import telretra.common.content.LoadedContent;
import telretra.compat.RuntimeCompat;
import telretra.compat.world.Compat;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.world.BlockPattern;
import telretra.content.world.Region;

/**
 * The Workshop arena: building its room around a beacon and checking where
 * that room fits.
 */
public final class Workshop {
    /** The translation greeting a player on their first beacon. */
    public static final String WELCOME_KEY = "ui.telretra.workshop.welcome";

    /** The translation shown when the Workshop content cannot be used. */
    public static final String MISSING_KEY = "ui.telretra.workshop.missing";

    /** The translation that turns away a beacon with no room to stand in. */
    public static final String BLOCKED_KEY = "ui.telretra.workshop.blocked";

    /** The arena in the content graph. */
    public static final ContentId ID = ContentId.parse("telretra:workshop");

    /** The spawn point a stocked miner is placed at. */
    public static final String BAY_SPAWN = "bay";

    /** The region searched for an existing miner before one is spawned. */
    public static final String BAY_REGION = "bay";

    /** The region whose first block holds the chest that is stocked. */
    public static final String CHEST_REGION = "chest";

    /** The region holding the beacon's own block. */
    public static final String BEACON_REGION = "beacon";

    private Workshop() {
    }

    /**
     * Builds the Workshop room around {@code origin}.
     *
     * @param level  the server level
     * @param origin the room's origin in the level
     * @param stock  whether to build the stocked room, with a miner egg in the
     *               chest and a miner in the bay
     */
    public static void place(ServerWorld level, BlockPos origin, boolean stock) {
        place(level, origin, arena(level.func_73046_m()), stock);
    }

    /**
     * Builds {@code arena}'s room around {@code origin}; the explicit-arena
     * form of {@link #place(ServerWorld, BlockPos, boolean)}.
     */
    public static void place(ServerWorld level, BlockPos origin, Arena arena, boolean stock) {
        BlockPattern pattern = layout(arena);
        Region beacon = region(arena, BEACON_REGION);
        Region bounds = arena.bounds();

        Map<BlockPos, BlockState> floor = new LinkedHashMap<>();
        if (!stock) {
            // Unstocked builds keep the solid blocks of the bottom layer as
            // found; they are put back once the room is built.
            for (telretra.content.world.BlockPos pos : bounds.positions()) {
                BlockPos at = ArenaBuilder.toLevel(origin, pos);
                BlockState state = level.func_180495_p(at);
                if (pos.y() == bounds.min().y() && !Compat.replaceable(state)) {
                    floor.put(at, state);
                }
            }
        }
        // Only unstocked builds hand the machine blocks to the template builder.
        List machines = stock
            ? RuntimeCompat.listOf()
            : RuntimeCompat.listOf(TelretraContent.TERMINAL, TelretraContent.MISSION_BOARD,
                TelretraContent.SKILL_TREE, TelretraContent.CODEX, TelretraContent.WORKSHOP_BEACON);
        ArenaBuilder.placeTemplate(level, origin, arena, machines);

        // Clear the layout's air cells and, in unstocked builds, every telretra
        // block except the beacon's own.
        for (telretra.content.world.BlockPos pos : bounds.positions()) {
            telretra.content.world.BlockState cell = pattern.blockAt(pos);
            if (cell.isAir() || (!stock && telretra(cell) && !beacon.contains(pos))) {
                level.func_180501_a(ArenaBuilder.toLevel(origin, pos), Blocks.field_150350_a.func_176223_P(), 2);
            }
        }
        floor.forEach((at, state) -> level.func_180501_a(at, state, 2));

        if (!stock) {
            return;
        }

        // Stock the chest with a miner egg, and spawn a miner unless one is
        // already in the bay.
        Region chest = region(arena, CHEST_REGION);
        TileEntity entity = level.func_175625_s(ArenaBuilder.toLevel(origin, chest.min()));
        if (entity instanceof LockableTileEntity) {
            LockableTileEntity container = (LockableTileEntity) entity;
            container.func_70299_a(0, new ItemStack(TelretraContent.MINER_EGG));
        }

        AxisAlignedBB bayBox = Compat.fullBlocks(
            ArenaBuilder.toLevel(origin, region(arena, BAY_REGION).min()),
            ArenaBuilder.toLevel(origin, region(arena, BAY_REGION).max())
        );
        if (level.func_217357_a(MinerEntity.class, bayBox).isEmpty()) {
            Arena.SpawnPoint bay = spawn(arena, BAY_SPAWN);
            MinerEntity miner = Compat.summon(TelretraContent.MINER, level);
            if (miner == null) {
                throw new IllegalStateException("Miner entity type cannot be instantiated");
            }
            miner.placeAt(ArenaBuilder.toLevel(origin, bay.position()), bay.facing());
            level.func_217376_c(miner);
        }
    }

    /** The arena's size, for telling a crafter what a beacon needs. */
    public static telretra.content.world.BlockPos size(MinecraftServer server) {
        return arena(server).size();
    }

    /**
     * Whether the room fits around {@code origin}: outside the arena's own
     * dimension, every cell inside the world and loaded, no block entity on
     * the bottom layer, and replaceable, unobstructed space above it.
     *
     * @throws IllegalStateException if the arena's template is missing
     */
    public static boolean fits(ServerWorld level, BlockPos origin) {
        Arena arena = arena(level.func_73046_m());
        BlockPattern pattern = layout(arena);

        if (ArenaBuilder.template(level, arena).isEmpty()) {
            throw new IllegalStateException(arena.template() + String.valueOf(ID));
        }
        if (level.func_234923_W_().equals(TelretraArena.key())) {
            return false;
        }

        Region bounds = arena.bounds();
        for (telretra.content.world.BlockPos pos : bounds.positions()) {
            BlockPos at = ArenaBuilder.toLevel(origin, pos);
            if (!World.func_175701_a(at) || !level.func_195588_v(at)) {
                return false;
            }
            BlockState state = level.func_180495_p(at);
            telretra.content.world.BlockState cell = pattern.blockAt(pos);
            boolean built = !cell.isAir() && !telretra(cell);

            boolean clear = pos.y() == bounds.min().y()
                ? !(state.func_177230_c() instanceof ITileEntityProvider)
                : Compat.replaceable(state) && (!built || level.func_195585_a(null, VoxelShapes.func_197868_b()
                    .func_197751_a(at.func_177958_n(), at.func_177956_o(), at.func_177952_p())));
            if (!clear) {
                return false;
            }
        }
        return true;
    }

    /**
     * The origin that puts the beacon at {@code beacon} in the arena's
     * beacon region.
     */
    public static BlockPos originAround(MinecraftServer server, BlockPos beacon) {
        telretra.content.world.BlockPos local = region(arena(server), BEACON_REGION).min();
        return beacon.func_177982_a(-local.x(), -local.y(), -local.z());
    }

    private static Arena arena(MinecraftServer server) {
        return LoadedContent.of(server).arena(ID)
            .orElseThrow(() -> new IllegalStateException(String.valueOf(ID)));
    }

    private static BlockPattern layout(Arena arena) {
        return arena.embeddedLayout()
            .orElseThrow(() -> new IllegalStateException(String.valueOf(arena.id())))
            .pattern();
    }

    private static boolean telretra(telretra.content.world.BlockState cell) {
        return cell.id().namespace().equals("telretra");
    }

    private static Region region(Arena arena, String name) {
        return arena.region(name)
            .orElseThrow(() -> new IllegalStateException(String.valueOf(ID) + name));
    }

    private static Arena.SpawnPoint spawn(Arena arena, String name) {
        return arena.spawn(name)
            .orElseThrow(() -> new IllegalStateException(String.valueOf(ID) + name));
    }
}
