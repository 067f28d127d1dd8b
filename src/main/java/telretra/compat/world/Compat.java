/*
 * Exposes Minecraft server, world and entity calls as static helpers that take plain arguments and
 * keep no state of their own. The spawn helpers sendToSpawn, spawnAt and spawnYaw read the same
 * heightmap-adjusted spawn column and the level's spawn yaw, so they stay consistent with one
 * another. The remaining helpers cover messaging, entity creation, template placement, block
 * reach, box building and entity queries.
 */
package telretra.compat.world;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Util;
import net.minecraft.util.concurrent.TickDelayedTask;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.IServerWorld;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.gen.feature.template.PlacementSettings;
import net.minecraft.world.gen.feature.template.Template;
import net.minecraft.world.server.ServerWorld;

import org.jspecify.annotations.Nullable;

/**
 * Static wrappers around the Minecraft world, entity and server calls Telretra uses.
 */
public final class Compat {
    private Compat() {}

    public static void tell(ServerPlayerEntity player, ITextComponent message) {
        player.func_145747_a(message, Util.field_240973_b_);
    }

    /**
     * The result may be null. summonFromItem below has the same body, so both create the entity
     * the same way.
     */
    public static <T extends Entity> @Nullable T summon(EntityType<T> type, ServerWorld level) {
        return type.func_200721_a(level);
    }

    public static <T extends Entity> @Nullable T summonFromItem(EntityType<T> type, ServerWorld level) {
        return type.func_200721_a(level);
    }

    /**
     * The origin is passed as both positions, and the Random is seeded from the given seed, so the
     * same seed replays the same random choices during placement.
     */
    public static boolean place(Template template, IServerWorld level, BlockPos origin, PlacementSettings settings, long seed, int flags) {
        return template.func_237146_a_(level, origin, origin, settings, new Random(seed), flags);
    }

    public static void blockEvent(ServerWorld level, BlockEvent event, BlockPos at, Entity actor, BlockState state) {}

    public static void sendToSpawn(ServerPlayerEntity player, ServerWorld level) {
        // The position and yaw are read now, while the teleport runs later on the queued task, so
        // the player lands where spawn was at call time.
        BlockPos at = level.func_205770_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, level.func_241135_u_());
        float yaw = level.func_242107_v();
        MinecraftServer server = level.func_73046_m();
        // Teleport on a queued server task, skipping players removed by then.
        server.func_212871_a_(new TickDelayedTask(server.func_71259_af(), () -> {
            if (!player.field_70128_L) {
                // Adding 0.5 to x and z centres the player on the block column, while y stays at
                // the heightmap height.
                player.func_200619_a(level, at.func_177958_n() + 0.5, at.func_177956_o(), at.func_177952_p() + 0.5, yaw, 0.0F);
            }
        }));
    }

    /**
     * An empty result comes back when the server reports no name or when the profile lookup finds
     * no profile.
     */
    public static Optional<UUID> singleplayerOwner(MinecraftServer server) {
        String name = server.func_71214_G();
        GameProfile profile = name == null ? null : server.func_152358_ax().func_152655_a(name);
        return Optional.ofNullable(profile).map(GameProfile::getId);
    }

    /**
     * Squared distance from the eye to the nearest point of the block's unit cube is compared
     * against (4.5 + buffer) squared. The test is strict, so a distance exactly equal to the range
     * fails.
     */
    public static boolean reachesBlock(ServerPlayerEntity player, BlockPos pos, double buffer) {
        double range = 4.5 + buffer;
        Vector3d eye = player.func_174824_e(1.0F);
        // Each axis gives zero when the eye lies within the block's span. For example, with eye x
        // 10.2 and block x 12, dx = max(max(1.8, 0), 10.2 - 13) = 1.8.
        double dx = Math.max(Math.max(pos.func_177958_n() - eye.field_72450_a, 0.0), eye.field_72450_a - (pos.func_177958_n() + 1));
        double dy = Math.max(Math.max(pos.func_177956_o() - eye.field_72448_b, 0.0), eye.field_72448_b - (pos.func_177956_o() + 1));
        double dz = Math.max(Math.max(pos.func_177952_p() - eye.field_72449_c, 0.0), eye.field_72449_c - (pos.func_177952_p() + 1));
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    public static void teleport(ServerPlayerEntity player, ServerWorld level, double x, double y, double z, float yaw, float pitch) {
        player.func_200619_a(level, x, y, z, yaw, pitch);
    }

    public static Vector3d spawnAt(ServerPlayerEntity player, ServerWorld level) {
        return Vector3d.func_237492_c_(level.func_205770_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, level.func_241135_u_()));
    }

    public static float spawnYaw(ServerWorld level) {
        return level.func_242107_v();
    }

    public static boolean replaceable(BlockState state) {
        return state.func_185904_a().func_76222_j();
    }

    public static boolean ticksWithEntities(ServerWorld level, long chunk) {
        return level.func_72863_F().func_222865_a(new ChunkPos(chunk));
    }

    public static boolean isSingleplayerOwner(MinecraftServer server, ServerPlayerEntity player) {
        return server.func_213199_b(player.func_146103_bH());
    }

    /**
     * The corners may be given in any order. The +1 on the max side makes both corner blocks fully
     * inside, so a=(3,5,1) and b=(1,5,4) give a box from (1,5,1) to (4,6,5).
     */
    public static AxisAlignedBB fullBlocks(BlockPos a, BlockPos b) {
        return new AxisAlignedBB(
            Math.min(a.func_177958_n(), b.func_177958_n()), Math.min(a.func_177956_o(), b.func_177956_o()), Math.min(a.func_177952_p(), b.func_177952_p()),
            Math.max(a.func_177958_n(), b.func_177958_n()) + 1, Math.max(a.func_177956_o(), b.func_177956_o()) + 1, Math.max(a.func_177952_p(), b.func_177952_p()) + 1
        );
    }

    public static <T extends Entity> List<T> entities(ServerWorld level, Class<T> type, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        // This walks every entity the level returns and casts only after the isInstance check, so
        // the filter never sees an entity of another type.
        for (Entity entity : level.func_241136_z_()) {
            if (type.isInstance(entity) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public static <T extends Entity> List<T> entities(ServerWorld level, Class<T> type, AxisAlignedBB box, Predicate<? super T> filter) {
        // Unlike the overload above, this one is limited to the box and delegates the type and
        // filter test to the level.
        return level.func_175647_a(type, box, filter);
    }
}
