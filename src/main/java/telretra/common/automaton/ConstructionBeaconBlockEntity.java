/*
 * Holds the UUID of the player who claimed a construction beacon and persists it under OWNER_KEY
 * with the UUID_INTS codec. An unclaimed beacon keeps a null owner, which saveData writes through
 * putNullable and loadData restores as null when no value is read.
 */
package telretra.common.automaton;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.block.BlockState;
import net.minecraft.util.math.BlockPos;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.persistence.TelretraCodecs;
import telretra.compat.base.TelretraBlockEntity;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;

/** Stores the owner of a construction beacon. */
public final class ConstructionBeaconBlockEntity extends TelretraBlockEntity {
  public static final String OWNER_KEY = "telretra_owner";

  private @Nullable UUID owner;

  public ConstructionBeaconBlockEntity(BlockPos pos, BlockState state) {
    super(TelretraContent.CONSTRUCTION_BEACON_BLOCK_ENTITY, pos, state);
  }

  /** The player who placed this beacon, if it has been claimed. */
  public Optional<UUID> owner() {
    return Optional.ofNullable(owner);
  }

  /**
   * Package-private, so owners are assigned from inside this package, as the block's placement
   * handler does; a second call replaces the earlier owner.
   */
  void setOwner(UUID owner) {
    this.owner = owner;
    this.func_70296_d();
  }

  @Override
  public void loadData(DataIn in) {
    owner = in.get(OWNER_KEY, TelretraCodecs.UUID_INTS).orElse(null);
  }

  @Override
  public void saveData(DataOut out) {
    out.putNullable(OWNER_KEY, TelretraCodecs.UUID_INTS, owner);
  }
}
