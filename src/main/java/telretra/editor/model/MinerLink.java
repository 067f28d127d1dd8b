package telretra.editor.model;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import telretra.common.automaton.VisualState;
import telretra.compat.RecordInfo;

/**
 * What the active-miner pip needs from the world, as plain values and functions supplied by the
 * host, so the controller derives the live automaton state and hardware count without reaching
 * into the world.
 */
@RecordInfo({"present", "inMission", "state", "gauge", "awaitingInput", "hardware"})
public final record MinerLink(
        boolean present,
        boolean inMission,
        Supplier<VisualState> state,
        IntSupplier gauge,
        BooleanSupplier awaitingInput,
        IntSupplier hardware) {

  /** Five-argument form with hardware held at 0. */
  public MinerLink(boolean present, boolean inMission, Supplier<VisualState> state, IntSupplier gauge, BooleanSupplier awaitingInput) {
    this(present, inMission, state, gauge, awaitingInput, () -> 0);
  }

  /** Four-argument form: no input wait. */
  public MinerLink(boolean present, boolean inMission, Supplier<VisualState> state, IntSupplier gauge) {
    this(present, inMission, state, gauge, () -> false);
  }

  /** Three-argument form: gauge held at 0. */
  public MinerLink(boolean present, boolean inMission, Supplier<VisualState> state) {
    // Each shorter form delegates one step up, so the defaults stack: three arguments also get no
    // input wait and hardware 0.
    this(present, inMission, state, () -> 0);
  }

  /** A link that reads nothing: no miner behind it. */
  public static MinerLink none() {
    // The suppliers still return values, so callers can read state, gauge and hardware without
    // checking present first.
    return new MinerLink(false, false, () -> VisualState.IDLE, () -> 0, () -> false, () -> 0);
  }
}
