package telretra.common.automaton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

import telretra.common.terminal.TerminalBlockEntity;

/** Checks whether positions lie within range of the construction beacons an owner placed. */
public final class ConstructionZone {

  /** How far in any axis an edit may reach from a claiming beacon. */
  public static final int RADIUS = 16;

  private ConstructionZone() {}

  /** True if any beacon's zone contains the edited position. */
  static boolean contains(Collection<BlockPos> beacons, BlockPos edit) {
    // An empty beacon list yields false.
    for (BlockPos beacon : beacons) {
      // Each axis is checked on its own, so a zone is a cube 33 blocks wide: a beacon at x=0
      // covers x from -16 to 16, corners included.
      if (Math.abs(beacon.func_177958_n() - edit.func_177958_n()) <= RADIUS
          && Math.abs(beacon.func_177956_o() - edit.func_177956_o()) <= RADIUS
          && Math.abs(beacon.func_177952_p() - edit.func_177952_p()) <= RADIUS) {
        return true;
      }
    }
    return false;
  }

  /** True if the edited position is within range of a beacon owned by the given player. */
  public static boolean inZone(ServerWorld level, UUID player, BlockPos edit) {
    List<BlockPos> beacons = new ArrayList<>();
    for (ConstructionBeaconBlockEntity beacon
        : TerminalBlockEntity.around(level, edit, ConstructionBeaconBlockEntity.class)) {
      // Unclaimed beacons and beacons of other players never extend this player's zone.
      if (beacon.owner().map(player::equals).orElse(false)) {
        beacons.add(beacon.func_174877_v());
      }
    }
    return contains(beacons, edit);
  }
}
