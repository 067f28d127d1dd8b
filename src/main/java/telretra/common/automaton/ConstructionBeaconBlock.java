/*
 * Defines the construction beacon block. It creates a ConstructionBeaconBlockEntity for each
 * placed block. When a player places it on the server, it records that player's UUID as the
 * beacon's owner and logs a "beacon_placed" sandbox event.
 */
package telretra.common.automaton;

import net.minecraft.block.AbstractBlock;
import net.minecraft.block.BlockState;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

import org.jspecify.annotations.Nullable;

import telretra.common.playtest.PlaytestLog;
import telretra.compat.base.TelretraEntityBlock;

/** The construction beacon; placing one claims it for the placing player. */
public final class ConstructionBeaconBlock extends TelretraEntityBlock {

  public ConstructionBeaconBlock(AbstractBlock.Properties settings) {
    super(settings, ConstructionBeaconBlock::new);
  }

  @Override
  public TileEntity newBlockEntity(BlockPos pos, BlockState state) {
    return new ConstructionBeaconBlockEntity(pos, state);
  }

  @Override
  public void func_180633_a(
      World level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
      ItemStack stack) {
    super.func_180633_a(level, pos, state, placer, stack);
    // Client-side worlds and placers that are null or not players return here, leaving the beacon
    // unowned and unlogged.
    if (!(level instanceof ServerWorld) || !(placer instanceof PlayerEntity player)) {
      return;
    }
    TileEntity entity = level.func_175625_s(pos);
    // The pattern check skips both ownership and logging when the tile entity at pos is missing or
    // of another type, so no cast can fail.
    if (entity instanceof ConstructionBeaconBlockEntity beacon) {
      beacon.setOwner(player.func_110124_au());
      PlaytestLog.global().sandbox(
          level.func_82737_E(), player.func_110124_au(), "beacon_placed");
    }
  }
}
