package telretra.common.automaton;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import telretra.common.persistence.AreaData;
import telretra.common.persistence.ProjectData;
import telretra.common.persistence.RunData;
import telretra.common.persistence.TelretraCodecs;
import telretra.common.persistence.Versioned;
import telretra.common.persistence.VfsData;
import telretra.common.persistence.VmSnapshotData;
import telretra.compat.RecordInfo;
import telretra.compat.codec.Codecs;
import telretra.content.ContentId;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.world.Direction;

/**
 * The automaton's saved state, with one codec. It is also the body a stored automaton carries
 * (see {@link StoredAutomata}).
 *
 * @param generation bumps on every program replace
 * @param run playtest run state, cleared on a program replace and on a terminal state
 */
@RecordInfo({"type", "hardware", "sequence", "owner", "area", "project", "vfs", "snapshot",
    "state", "facing", "generation", "paused", "run"})
public record AutomatonData(ContentId type, AutomatonModel.Hardware hardware, long sequence,
    Optional<UUID> owner, Optional<AreaData> area, ProjectData project, VfsData vfs,
    VmSnapshotData snapshot, AutomatonState state, Direction facing, int generation, boolean paused,
    Optional<RunData> run) {

  /** Schema version of the saved form. */
  public static final int SCHEMA_VERSION = 1;

  /** The facing, saved by its JSON name. */
  private static final Codec<Direction> FACING =
      com.mojang.serialization.Codec.STRING.comapFlatMap(
          s -> {
            // Matching is against jsonName, the same string the encoder writes, so every direction
            // round-trips. The comparison is exact and case-sensitive.
            for (var d : Direction.values()) {
              if (d.jsonName().equals(s)) {
                return com.mojang.serialization.DataResult.success(d);
              }
            }
            // A name no direction uses gives an error result rather than a direction.
            return Codecs.fail("Unknown direction " + s);
          },
          Direction::jsonName);

  /** The file name the legacy source slot is stored under. */
  private static final String MAIN = "main.c";

  /** Project reading: a {@code project} slot wins; otherwise the legacy {@code source} +
        {@code headers} slots fold into a file map ({@code main.c} gets the source) that is parsed.
        Writing always uses the {@code project} slot. */
  private static final MapCodec<ProjectData> PROJECT =
      RecordCodecBuilder.<Pair<Optional<ProjectData>, Map<String, String>>>mapCodec(
          i ->
              i.group(
                      Codecs.optionalField(ProjectData.CODEC, "project").forGetter(Pair::getFirst),
                      Codecs.optionalField(Codec.STRING, "source", "")
                          .forGetter(p -> p.getSecond().getOrDefault(MAIN, "")),
                      Codecs.optionalField(
                              Codec.unboundedMap(Codec.STRING, Codec.STRING), "headers",
                              Map.<String, String>of())
                          .forGetter(p -> Map.<String, String>of()))
                  .apply(
                      i,
                      (project, source, headers) ->
                          Pair.of(
                              project,
                              headers.isEmpty() && source.isEmpty()
                                  ? Map.<String, String>of()
                                  : merge(source, headers))))
          .flatXmap(
              p ->
                  p.getFirst()
                      .map(DataResult::success)
                      .orElseGet(() -> ProjectData.parse(p.getSecond())),
              project ->
                  com.mojang.serialization.DataResult.success(
                      Pair.of(Optional.of(project), Map.<String, String>of())));

  // TreeMap keeps the file names sorted, and the source is put last so it overrides any "main.c"
  // entry in headers. For example, headers {"a.h":"x","main.c":"y"} with source "z" gives
  // {"a.h":"x","main.c":"z"}.
  private static Map<String, String> merge(String source, Map<String, String> headers) {
    var out = new TreeMap<>(headers);
    out.put(MAIN, source);
    return out;
  }

  /** Rejects a snapshot that doesn't fit the hardware's RAM tier. */
  private static com.mojang.serialization.DataResult<AutomatonData> checkBound(AutomatonData d) {
    return d.snapshot().fits(d.hardware())
        ? com.mojang.serialization.DataResult.success(d)
        : Codecs.fail("Unit snapshot of " + d.snapshot().unit().remaining() + " bytes exceeds the "
        + VmSnapshotData.maxBytes(d.hardware().ramBytes()) + " of the RAM tier");
  }

  /** Rejects a negative sequence. */
  private static com.mojang.serialization.DataResult<Long> nonNegative(long sequence) {
    // Zero is accepted; only values below zero fail. An absent field skips this and decodes to 0.
    return sequence >= 0L
        ? com.mojang.serialization.DataResult.success(sequence)
        : Codecs.fail("Value " + sequence + " is negative");
  }

  // Absent fields decode to 0 for sequence, HALTED, NORTH, generation 0 and not paused. The
  // RAM-tier check runs only when decoding; encoding passes the record through unchecked. The
  // version wrapper has no migrations listed yet.
  public static final Codec<AutomatonData> CODEC =
      Versioned.of(
              SCHEMA_VERSION,
              List.of(),
              RecordCodecBuilder.<AutomatonData>mapCodec(
                  i ->
                      i.group(
                              TelretraCodecs.pinned(TelretraCodecs.CONTENT_ID, "type", LevelAutomata.MODEL.type())
                                  .forGetter(AutomatonData::type),
                              TelretraCodecs.pinned(
                                      TelretraCodecs.HARDWARE, "hardware", LevelAutomata.MODEL.hardware())
                                  .forGetter(AutomatonData::hardware),
                              Codecs.optionalField(
                                      Codecs.validate(Codec.LONG, AutomatonData::nonNegative),
                                      "sequence",
                                      0L)
                                  .forGetter(AutomatonData::sequence),
                              Codecs.optionalField(TelretraCodecs.UUID_INTS, "owner")
                                  .forGetter(AutomatonData::owner),
                              Codecs.optionalField(AreaData.CODEC, "area")
                                  .forGetter(AutomatonData::area),
                              PROJECT.forGetter(AutomatonData::project),
                              TelretraCodecs.pinned(VfsData.CODEC, "vfs", VfsData.EMPTY)
                                  .forGetter(AutomatonData::vfs),
                              VmSnapshotData.MAP_CODEC.forGetter(AutomatonData::snapshot),
                              Codecs.optionalField(
                                      TelretraCodecs.enumByName(AutomatonState.class),
                                      "state",
                                      AutomatonState.HALTED)
                                  .forGetter(AutomatonData::state),
                              Codecs.optionalField(FACING, "facing", Direction.NORTH)
                                  .forGetter(AutomatonData::facing),
                              Codecs.optionalField(Codec.INT, "generation", 0)
                                  .forGetter(AutomatonData::generation),
                              Codecs.optionalField(Codec.BOOL, "paused", false)
                                  .forGetter(AutomatonData::paused),
                              Codecs.optionalField(RunData.CODEC, "run")
                                  .forGetter(AutomatonData::run))
                          .apply(i, AutomatonData::new)))
          .codec()
          .flatXmap(AutomatonData::checkBound, com.mojang.serialization.DataResult::success);

  /** A fresh automaton of the default model: no owner or area, empty project, halted, facing north. */
  public static AutomatonData empty() {
    // These values match what CODEC fills in for absent fields, with type and hardware from the
    // default model.
    return new AutomatonData(
        LevelAutomata.MODEL.type(),
        LevelAutomata.MODEL.hardware(),
        0L,
        Optional.empty(),
        Optional.empty(),
        ProjectData.empty(),
        VfsData.EMPTY,
        VmSnapshotData.EMPTY,
        AutomatonState.HALTED,
        Direction.NORTH,
        0,
        false,
        Optional.empty());
  }

  /** The model built from the type and hardware. */
  public AutomatonModel model() {
    return new AutomatonModel(type, hardware);
  }

  /** The pending ticks carried by the snapshot. */
  public int pendingTicks() {
    // The count lives in the snapshot, so withProgram and a terminal withState drop it along with
    // the snapshot.
    return snapshot.pendingTicks();
  }

  public AutomatonData withFacing(Direction direction) {
    return new AutomatonData(type, hardware, sequence, owner, area, project, vfs, snapshot,
        state, direction, generation, paused, run);
  }

  /** Replaces type and hardware with the given model's. */
  public AutomatonData withModel(AutomatonModel model) {
    // The snapshot is kept as is. Its fit against the new hardware's RAM tier is only checked when
    // CODEC decodes.
    return new AutomatonData(model.type(), model.hardware(), sequence, owner, area, project,
        vfs, snapshot, state, facing, generation, paused, run);
  }

  /** Sets both the owner and the area. */
  public AutomatonData claimedBy(UUID owner, AreaData area) {
    return new AutomatonData(type, hardware, sequence, Optional.of(owner), Optional.of(area),
        project, vfs, snapshot, state, facing, generation, paused, run);
  }

  // The area is kept unchanged, unlike claimedBy, which sets both.
  public AutomatonData withOwner(UUID owner) {
    return new AutomatonData(type, hardware, sequence, Optional.of(owner), area, project, vfs,
        snapshot, state, facing, generation, paused, run);
  }

  // No sign check here. A negative value is only rejected when CODEC decodes it.
  public AutomatonData withSequence(long sequence) {
    return new AutomatonData(type, hardware, sequence, owner, area, project, vfs, snapshot,
        state, facing, generation, paused, run);
  }

  /**
   * Program replace: the snapshot and run are cleared and the generation bumps, so a snapshot
   * taken under the old program can be told apart.
   */
  public AutomatonData withProgram(Optional<UUID> owner, ProjectData project, AutomatonState state) {
    // The owner is replaced as given, so Optional.empty() clears it. Paused and area are kept. The
    // generation wraps on overflow: 2147483647 + 1 becomes -2147483648.
    return new AutomatonData(type, hardware, sequence, owner, area, project, vfs,
        VmSnapshotData.EMPTY, state, facing, generation + 1, paused, Optional.empty());
  }

  /**
   * A terminal state drops the snapshot and run; any other state keeps the snapshot with the new
   * pending ticks. A fresh start goes through {@link #withProgram}.
   */
  public AutomatonData withState(AutomatonState next, int pendingTicks) {
    // Pending ticks are ignored for a terminal state, because the snapshot is reset. Generation is
    // left unchanged, so this never marks a program change.
    return new AutomatonData(type, hardware, sequence, owner, area, project, vfs,
        next.isTerminal() ? VmSnapshotData.EMPTY : snapshot.withPendingTicks(pendingTicks),
        next, facing, generation, paused, next.isTerminal() ? Optional.empty() : run);
  }

  // Generation and run are untouched, so the caller decides whether the snapshot belongs to the
  // current program.
  public AutomatonData withSnapshot(VmSnapshotData next) {
    return new AutomatonData(type, hardware, sequence, owner, area, project, vfs, next, state,
        facing, generation, paused, run);
  }

  public AutomatonData withPaused(boolean next) {
    return new AutomatonData(type, hardware, sequence, owner, area, project, vfs, snapshot,
        state, facing, generation, next, run);
  }

  public AutomatonData withRun(Optional<RunData> next) {
    return new AutomatonData(type, hardware, sequence, owner, area, project, vfs, snapshot,
        state, facing, generation, paused, next);
  }
}
