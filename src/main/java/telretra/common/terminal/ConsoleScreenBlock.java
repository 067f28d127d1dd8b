package telretra.common.terminal;

import net.minecraft.block.AbstractBlock;
import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.BlockItemUseContext;
import net.minecraft.item.ItemStack;
import net.minecraft.state.StateContainer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

import org.jspecify.annotations.Nullable;

import telretra.compat.base.TelretraEntityBlock;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;

/**
 * The console screen. It links to a miner by uuid and shows the lines that miner sends it.
 *
 * A placed screen links itself to the nearest miner in reach. Right click repeats that.
 */
public final class ConsoleScreenBlock extends TelretraEntityBlock {
    public static final String LINKED_KEY = "ui.telretra.screen.linked";
    public static final String NO_MINER_KEY = "ui.telretra.screen.no_miner";

    public ConsoleScreenBlock(AbstractBlock.Properties properties) {
        super(properties, ConsoleScreenBlock::new);
        // A fresh screen faces south until placement sets its facing.
        func_180632_j(field_176227_L.func_177621_b()
                .func_206870_a(TerminalBlock.FACING, Direction.SOUTH));
    }

    /** A screen shares the terminal's facing property. */
    @Override
    protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
        builder.func_206894_a(TerminalBlock.FACING);
    }

    /** Faces the player who places it. */
    @Override
    public BlockState func_196258_a(BlockItemUseContext context) {
        // The opposite of the placer's horizontal direction, so the front turns toward them.
        return func_176223_P().func_206870_a(TerminalBlock.FACING, context.func_195992_f().func_176734_d());
    }

    /** Rotates the facing with the block. */
    @Override
    public BlockState rotated(BlockState state, Rotation rotation) {
        return state.func_206870_a(TerminalBlock.FACING, rotation.func_185831_a(state.func_177229_b(TerminalBlock.FACING)));
    }

    /** Mirrors the facing. */
    @Override
    public BlockState mirrored(BlockState state, Mirror mirror) {
        return state.func_185907_a(mirror.func_185800_a(state.func_177229_b(TerminalBlock.FACING)));
    }

    /** Each placed screen has its own block entity. */
    @Override
    public TileEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ConsoleScreenBlockEntity(pos, state);
    }

    /** A placed screen links itself to the nearest miner. */
    @Override
    public void func_180633_a(World level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.func_180633_a(level, pos, state, placer, stack);
        // Linking happens only on the server. A client level does nothing here.
        if (level instanceof ServerWorld) {
            ServerWorld serverLevel = (ServerWorld) level;
            TileEntity entity = level.func_175625_s(pos);
            if (entity instanceof ConsoleScreenBlockEntity) {
                ConsoleScreenBlockEntity screen = (ConsoleScreenBlockEntity) entity;
                screen.linkNearest(serverLevel);
            }
        }
    }

    /** Links on use and tells the player whether a miner was found. */
    @Override
    public ActionResultType useEmpty(BlockState state, World level, BlockPos pos,
                                     PlayerEntity player, BlockRayTraceResult hit) {
        if (player instanceof ServerPlayerEntity) {
            ServerPlayerEntity serverPlayer = (ServerPlayerEntity) player;
            if (level instanceof ServerWorld) {
                ServerWorld serverLevel = (ServerWorld) level;
                TileEntity entity = level.func_175625_s(pos);
                if (entity instanceof ConsoleScreenBlockEntity) {
                    ConsoleScreenBlockEntity screen = (ConsoleScreenBlockEntity) entity;
                    // No miner in reach keeps any earlier link and tells the player there was
                    // none.
                    Compat.tell(serverPlayer, Texts.translatable(screen.linkNearest(serverLevel)
                            ? LINKED_KEY : NO_MINER_KEY));
                }
                // The server consumes the use. Any other side, or a non server player, gets
                // SUCCESS.
                return ActionResultType.CONSUME;
            }
        }
        return ActionResultType.SUCCESS;
    }
}
