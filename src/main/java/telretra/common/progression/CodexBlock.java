package telretra.common.progression;

import net.minecraft.block.AbstractBlock;
import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.HorizontalBlock;
import net.minecraft.entity.player.PlayerEntity;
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
 * The Codex in the world. The interaction only asks; the opening is the client's, so the book screen arrives without this class importing a single client type.
 */
public final class CodexBlock extends TelretraBlock {

	/**
	 * Uses the vanilla horizontal facing property, so it must also be added to the state container
	 * below.
	 */
	private static final EnumProperty<Direction> FACING = HorizontalBlock.field_185512_D;

	/**
	 * Until a client opener is installed, using the block only logs this warning.
	 */
	private static Runnable opener = () -> TelretraMod.LOGGER.warn("No Codex opener installed; the block does nothing");

	public CodexBlock(AbstractBlock.Properties properties) {
		super(properties, CodexBlock::new);
		this.func_180632_j(this.field_176227_L.func_177621_b().func_206870_a(FACING, Direction.WEST)); // Default state faces west.
	}

	/** Registers what opening the book means on a client. */
	public static void setClientOpener(Runnable newOpener) {
		// This is static, so one opener serves every Codex block and the last call wins.
		opener = newOpener;
	}

	@Override
	protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
		// Both the constructor and placement set FACING, and they need it registered here.
		builder.func_206894_a(FACING);
	}

	@Override
	public BlockState func_196258_a(BlockItemUseContext context) {
		return this.func_176223_P().func_206870_a(FACING, context.func_195992_f().func_176734_d()); // Turn the codex to face the player.
	}

	@Override
	public ActionResultType useEmpty(BlockState state, World level, BlockPos pos, PlayerEntity player, BlockRayTraceResult hit) {
		// Only this branch runs the opener, so the server side opens nothing.
		if (level.func_201670_d()) {
			opener.run(); // The client opens the book.
			return ActionResultType.SUCCESS;
		}
		// The server still reports the interaction as handled.
		return ActionResultType.CONSUME; // Consume on the server so the hand does not swing.
	}
}
