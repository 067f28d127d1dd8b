/*
 * Decides whether a Workshop Beacon may be placed and then builds the Workshop room around it. On
 * the server, placement by a non-creative player goes through only when Workshop.fits accepts the
 * origin that puts the beacon in the room's beacon region; otherwise the placement is refused and
 * the player is told why. Once placed, Workshop.place builds the room, stocked when the placer is
 * in creative mode. Content failures surface as IllegalStateException, which both hooks turn into
 * a logged warning and a player message rather than letting it propagate.
 */
package telretra.common.workshop;

import net.minecraft.block.AbstractBlock;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.BlockItemUseContext;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.Stats;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.automaton.LevelAutomata;
import telretra.common.playtest.PlaytestLog;
import telretra.compat.RuntimeCompat;
import telretra.compat.base.TelretraBlock;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.content.world.BlockPos;

/**
 * A block that, once placed, builds the Workshop room around itself.
 */
public final class WorkshopBeaconBlock extends TelretraBlock {
    public WorkshopBeaconBlock(AbstractBlock.Properties properties) {
        super(properties, WorkshopBeaconBlock::new);
    }

    @Override
    public @Nullable BlockState func_196258_a(BlockItemUseContext context) {
        BlockState state = super.func_196258_a(context);
        World world = context.func_195991_k();
        // Clients get the state unchanged; only the server judges the fit.
        if (!(world instanceof ServerWorld)) {
            return state;
        }
        ServerWorld level = (ServerWorld) world;
        // Creative placements always go through; any other placement is
        // refused when the room does not fit. A failure to read the arena is
        // a content fault: it is logged and the player is told.
        if (!stock(context.func_195999_j())) {
            MinecraftServer server = level.func_73046_m();
            ITextComponent refusal;
            try {
                // Size is read before the fit check, so a missing arena lands in the catch and
                // gives the missing-content message rather than the blocked one.
                BlockPos size = Workshop.size(server);
                if (Workshop.fits(level, Workshop.originAround(server, context.func_195995_a()))) {
                    return state;
                }
                // The height is shown one less than the arena's; for an arena sized 9, 6, 9 the
                // message gets 9, 5, 9.
                refusal = Texts.translatable(Workshop.BLOCKED_KEY, size.x(), size.y() - 1, size.z());
            } catch (IllegalStateException refused) {
                TelretraMod.LOGGER.warn("A Workshop Beacon was refused: {}", refused.getMessage());
                refusal = Texts.translatable(Workshop.MISSING_KEY);
            }
            PlayerEntity entity = context.func_195999_j();
            if (entity instanceof ServerPlayerEntity) {
                ServerPlayerEntity player = (ServerPlayerEntity) entity;
                Compat.tell(player, refusal);
                // Resends the player's open container so the client's view of the held stack
                // matches the server after the refusal.
                player.func_71120_a(player.field_71070_bA);
            }
            // A null state makes the game abandon the placement, so the beacon is not placed.
            return null;
        }
        return state;
    }

    @Override
    public void func_180633_a(World level, net.minecraft.util.math.BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        super.func_180633_a(level, pos, state, placer, stack);
        if (!(level instanceof ServerWorld)) {
            return;
        }
        ServerWorld serverLevel = (ServerWorld) level;
        boolean stocked;
        try {
            // Creative placers skipped the fit check at placement, so their room is built without
            // it.
            stocked = stock(placer);
            Workshop.place(serverLevel, Workshop.originAround(serverLevel.func_73046_m(), pos), stocked);
        } catch (IllegalStateException refused) {
            // The beacon stays placed; the fault is logged and the player told.
            TelretraMod.LOGGER.warn("The Workshop Beacon at {} could not build: {}", pos, refused.getMessage());
            if (placer instanceof ServerPlayerEntity) {
                ServerPlayerEntity player = (ServerPlayerEntity) placer;
                Compat.tell(player, Texts.translatable(Workshop.MISSING_KEY));
            }
            return;
        }
        // A player who has never used this block before is greeted.
        if (placer instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) placer;
            // A zero use count for this block's item marks the player's first beacon.
            if (player.func_147099_x().func_77444_a(Stats.field_75929_E.func_199076_b(func_199767_j())) == 0) {
                Compat.tell(player, Texts.translatable(Workshop.WELCOME_KEY));
                // The playtest log entry carries the level's automaton tick and the player's UUID,
                // with an empty detail map.
                PlaytestLog.global().firstRun(LevelAutomata.tickOf(serverLevel), player.func_110124_au(),
                    null, "workshop", RuntimeCompat.mapOfVarargs());
            }
        }
    }

    /**
     * Whether {@code placer} is a creative-mode player, who gets the stocked
     * room without the fit check.
     */
    private static boolean stock(@Nullable Entity placer) {
        // A null or non-player placer gives false, so such placements get the unstocked room.
        return placer instanceof PlayerEntity && ((PlayerEntity) placer).field_71075_bZ.field_75098_d;
    }
}
