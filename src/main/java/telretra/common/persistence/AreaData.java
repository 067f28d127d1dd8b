package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.world.Region;

/**
 * A persisted area: a block region.
 *
 * @param region The covered block box.
 */
@RecordInfo("region")
public record AreaData(Region region) {

  /** Current schema version of the encoded form. */
  public static final int SCHEMA_VERSION = 1;

  /** Encoded as the region's `min` and `max` corners. */
  public static final MapCodec<AreaData> MAP_CODEC = Versioned.of(SCHEMA_VERSION, RuntimeCompat.listOf(), RecordCodecBuilder.mapCodec(instance -> instance
      .group(
          TelretraCodecs.BLOCK_POS.fieldOf("min").forGetter(area -> area.region()
              .min()),
          TelretraCodecs.BLOCK_POS.fieldOf("max").forGetter(area -> area.region()
              .max()))
      .apply(instance, (min, max) -> new AreaData(new Region(min, max)))));
  /**
   * Standalone form of MAP_CODEC, for places that need a whole value rather than fields merged
   * into an enclosing map. Both forms write the same min and max keys.
   */
  public static final Codec<AreaData> CODEC = MAP_CODEC.codec();
}
