package telretra.common.progression;

import java.util.function.BiConsumer;

import net.minecraft.block.AbstractBlock;
import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.HorizontalBlock;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.BlockItemUseContext;
import net.minecraft.state.EnumProperty;
import net.minecraft.state.StateContainer;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.world.World;

import telretra.common.TelretraMod;
import telretra.compat.base.TelretraBlock;

/**
 * The mission board. Using it on the server hands the player and position to the installed opener; the block only asks.
 */
public final class MissionBoardBlock extends TelretraBlock {

	private static final EnumProperty<Direction> FACING = HorizontalBlock.field_185512_D;

	/**
	 * Until an opener is installed, each use logs the board's position and does nothing else.
	 */
	private static BiConsumer<ServerPlayerEntity, BlockPos> opener
			= (player, pos) -> TelretraMod.LOGGER.warn("No board opener installed; the board at {} does nothing", pos);

	public MissionBoardBlock(AbstractBlock.Properties properties) {
		super(properties, MissionBoardBlock::new);
		// Placement below overrides this default with the player's facing.
		this.func_180632_j(this.field_176227_L.func_177621_b().func_206870_a(FACING, Direction.SOUTH)); // Default state faces south.
	}

	@Override
	protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
		// Both the constructor and placement set FACING, and they need it registered here.
		builder.func_206894_a(FACING);
	}

	@Override
	public BlockState func_196258_a(BlockItemUseContext context) {
		return this.func_176223_P().func_206870_a(FACING, context.func_195992_f().func_176734_d()); // Hang the board to face the player.
	}

	/** Registers how a board opening is handled on the server. */
	public static void setOpener(BiConsumer<ServerPlayerEntity, BlockPos> newOpener) {
		// This is static, so one opener serves every board and the last call wins.
		opener = newOpener;
	}

	@Override
	public ActionResultType useEmpty(BlockState state, World level, BlockPos pos, PlayerEntity player, BlockRayTraceResult hit) {
		// Only server players reach the opener. The client side just returns SUCCESS.
		if (player instanceof ServerPlayerEntity) {
			ServerPlayerEntity serverPlayer = (ServerPlayerEntity) player;
			// The opener gets the player and position only, not the block state or the hit.
			opener.accept(serverPlayer, pos); // Server-side: the board opens.
			return ActionResultType.CONSUME; // Interacted; the hand does not swing.
		}
		return ActionResultType.SUCCESS; // The client half of the interaction.
	}
}
