package telretra.common.persistence;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;

import java.util.Optional;
import java.util.function.Consumer;

import telretra.compat.RecordInfo;
import telretra.compat.codec.Codecs;

/**
 * Item-level tolerance for values read from saved data.
 *
 * <p>`Kept` is written where one item's failure must not cost the
 * others, occupying exactly one value where the item would have been.
 *
 * <p>A kept item is never repaired, patched or migrated. A value that
 * decoded is `Read`; one that did not is `Raw`, carried opaquely
 * together with the reason of its rejection, so that it survives an
 * untouched rewrite rather than vanishing on the next save.
 *
 * @param <T> The decoded item type.
 */
public interface Kept<T> {

  @RecordInfo("decoded")
  public record Read<T>(T decoded)
      implements
        Kept<T> {
  }

  /**
   * Opaque carrier for an item that did not decode.
   *
   * <p>The encoder writes it back unchanged. `reason` records why the
   * item was rejected.
   *
   * @param data The saved representation as written.
   * @param reason The human-readable rejection.
   */
  @RecordInfo({"data", "reason"})
  public record Raw<T>(Dynamic<?> data, String reason)
      implements
        Kept<T> {
  }

  /**
   * Wraps a fresh value as Read, so it is encoded through body.
   */
  static <T> Kept<T> of(T value) {
    return new Read<>(value);
  }

  /**
   * Keeps an item readable even when it fails to decode.
   *
   * <p>What decodes is read; what does not is carried raw and written
   * back exactly as found. `report` receives the rejection reason of an
   * item at the time it is read.
   *
   * @param body The item codec whose `parse` decides keep-or-carry.
   * @param report The warning sink for rejected items.
   *
   * @return A codec that does not reject an item for failing `body`.
   */
  static <T> Codec<Kept<T>> codec(Codec<T> body, Consumer<String> report) {
    Encoder<Kept<T>> encoder = new Encoder<>() {

      @Override
      public <I> DataResult<I> encode(
          Kept<T> kept,
          DynamicOps<I> ops,
          I prefix) {

        if (kept instanceof Kept.Read<T> read) {
          return body.encode(read.decoded(), ops, prefix);
        }

        if (kept instanceof Kept.Raw<T> raw) {
          // Written back from the stored Dynamic without going through body, so an item that
          // failed to decode still saves exactly as it was read.
          return Codec.PASSTHROUGH.encode(raw.data(), ops, prefix);
        }

        // Only Read and Raw are handled. Any other Kept fails loudly instead of being dropped.
        throw new IllegalStateException(kept.getClass().getName());
      }
    };

    Decoder<Kept<T>> decoder = new Decoder<>() {

      @Override
      public <I> DataResult<Pair<Kept<T>, I>> decode(
          DynamicOps<I> ops,
          I input) {

        // Reading through PASSTHROUGH first means only malformed input fails here. A failure of
        // body becomes a Raw item below, never a failed decode.
        return Codec.PASSTHROUGH.decode(ops, input).map(pair -> {
          Dynamic<?> data = pair.getFirst();
          DataResult<T> parsed = body.parse(data);

          Kept<T> kept = parsed.result().<Kept<T>>map(Read::new).orElseGet(() -> {
            // The "?" is used when the failed result carries no message, so a Raw always has a
            // non-null reason.
            String reason = Codecs.message(parsed).orElse("?");
            // Reported once per rejected item, at read time. Encoding a Raw never reports again.
            report.accept(reason);
            return new Raw<T>(data, reason);
          });

          return Pair.of(kept, pair.getSecond());
        });
      }
    };

    return Codec.of(encoder, decoder);
  }

  /**
   * The decoded value, for readers that simply skip kept items.
   *
   * @return The value of a `Read` item; empty for a carried one.
   */
  default Optional<T> value() {

    if (this instanceof Kept.Read<T> read) {
      return Optional.of(read.decoded());
    }

    if (this instanceof Kept.Raw<T>) {
      return Optional.empty();
    }

    throw new IllegalStateException(this.getClass().getName());
  }
}
