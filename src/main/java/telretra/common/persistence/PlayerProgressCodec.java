/*
 * Reads and writes a player's progress as one versioned map holding the starting level, unlocked
 * content references, per-mission records keyed by content id and an optional active session. The
 * small codecs declared first (content reference, mission record, session) are composed into
 * MAP_CODEC, which Versioned wraps with SCHEMA_VERSION. They must stay above MAP_CODEC, since
 * static fields initialize in textual order and a later one would still be null when MAP_CODEC is
 * built. Sets in the model are written as lists and rebuilt as sets on decode. A null session is
 * written as an absent field and read back as null.
 */
package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import telretra.compat.RuntimeCompat;
import telretra.compat.codec.Codecs;
import telretra.content.model.ContentReference;
import telretra.content.progression.PlayerProgress;

/**
 * Versioned codec for player progress.
 */
public final class PlayerProgressCodec {

  /**
   * Holds only static codecs, so it is never instantiated.
   */
  private PlayerProgressCodec() {
  }

  /** Schema versioning policy: see {@link Versioned}. */
  public static final int SCHEMA_VERSION = 1;

  /** Content identity syntax for player records. */
  public static final Codec<ContentReference> CONTENT_REFERENCE = Codec.STRING
      .comapFlatMap(
          text -> {

            // ContentReference.parse reports bad syntax by throwing IllegalArgumentException, so
            // catching it turns a malformed string into a failed DataResult instead of an
            // exception escaping the decoder.
            try {
              return DataResult.success(ContentReference.parse(text));
            } catch (IllegalArgumentException e) {
              // String.valueOf turns a null exception message into the text "null", so the failure
              // always carries a message.
              return Codecs.fail(String.valueOf(e.getMessage()));
            }
          },
          ContentReference::toString);

  /**
   * Every mission field is optional, so an empty object decodes to no stars and zero counters.
   * attempts and hints_used must be non-negative, while best_cycles and best_ticks accept any long
   * and default to 0.
   */
  private static final Codec<PlayerProgress.MissionRecord> MISSION_RECORD = RecordCodecBuilder
      .create(instance -> instance.group(
          Codecs.optionalField(
              Codec.STRING.listOf(),
              "stars",
              RuntimeCompat.listOf())
              .forGetter(record -> RuntimeCompat.listCopyOf(record.stars())),
          Codecs.optionalField(Codec.intRange(0, Integer.MAX_VALUE), "attempts", 0)
              .forGetter(PlayerProgress.MissionRecord::attempts),
          Codecs.optionalField(Codec.intRange(0, Integer.MAX_VALUE), "hints_used", 0)
              .forGetter(PlayerProgress.MissionRecord::hintsUsed),
          Codecs
              .optionalField(
                  Codec.LONG,
                  "best_cycles",
                  0L)
              .forGetter(PlayerProgress.MissionRecord::bestCycles),
          Codecs
              .optionalField(
                  Codec.LONG,
                  "best_ticks",
                  0L)
              .forGetter(PlayerProgress.MissionRecord::bestTicks))
          .apply(
              instance,
              (stars, attempts, hintsUsed, bestCycles, bestTicks) -> PlayerProgress.MissionRecord
                  .of(
                      RuntimeCompat.setCopyOf(stars),
                      attempts, hintsUsed,
                      bestCycles,
                      bestTicks)));

  /**
   * Unlike mission records, all three session fields are required, and the decoded values go
   * straight to the Session constructor in the order mission, origin, start_tick.
   */
  private static final Codec<PlayerProgress.Session> SESSION = RecordCodecBuilder
      .create(
          instance -> instance
              .group(
                  TelretraCodecs.CONTENT_ID
                      .fieldOf("mission")
                      .forGetter(PlayerProgress.Session::mission),
                  TelretraCodecs.BLOCK_POS
                      .fieldOf("origin")
                      .forGetter(PlayerProgress.Session::origin),
                  Codec.LONG.fieldOf("start_tick").forGetter(PlayerProgress.Session::startTick))
              .apply(instance, PlayerProgress.Session::new));

  /** The persisted player progress; version 1 covers all present fields. */
  public static final MapCodec<PlayerProgress> MAP_CODEC = Versioned
      .of(
          SCHEMA_VERSION,
          RuntimeCompat.listOf(),
          RecordCodecBuilder.mapCodec(
              instance -> instance.group(
                  TelretraCodecs
                      .pinned(
                          Codec.STRING,
                          "starting_level",
                          "novice")
                      .forGetter(
                          PlayerProgress::startingLevel),
                  Codecs
                      .optionalField(
                          CONTENT_REFERENCE.listOf(),
                          "unlocked",
                          RuntimeCompat.listOf())
                      .forGetter(
                          progress -> RuntimeCompat.listCopyOf(progress.unlocked())),
                  Codecs
                      .optionalField(
                          Codec
                              .unboundedMap(TelretraCodecs.CONTENT_ID, MISSION_RECORD),
                          "missions",
                          RuntimeCompat.mapOfVarargs())
                      .forGetter(PlayerProgress::missions),
                  Codecs.optionalField(SESSION, "session")
                      .forGetter(progress -> Optional.ofNullable(progress.session())))
                  .apply(
                      instance,
                      (level, unlocked, missions, session) -> PlayerProgress
                          .of(
                              level,
                              RuntimeCompat.setCopyOf(unlocked),
                              missions)
                          .withSession(session.orElse(null)))));
  /**
   * Plain Codec form of MAP_CODEC for places that need a standalone value rather than fields
   * merged into an enclosing map.
   */
  public static final Codec<PlayerProgress> CODEC = MAP_CODEC.codec();
}
