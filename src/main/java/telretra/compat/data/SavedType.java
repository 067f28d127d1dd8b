package telretra.compat.data;

import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.function.Supplier;

import telretra.compat.RecordInfo;

/**
 * Something kept in the saved-data area of a level.
 *
 * <p>The {@code path} is used to name the record - the same path with the prefix
 * {@code telretra_}. {@code create} is what is in the area before the first saving, {@code codec} is
 * how it is saved. The saved value may be of any type, as long as there is a codec to save it with.
 * Two types are equal when their paths are.
 */
@RecordInfo({"path", "create", "codec"})
public record SavedType<T>(String path, Supplier<T> create, Codec<T> codec) {

  public SavedType {
    Objects.requireNonNull(create);
    Objects.requireNonNull(codec);
    // The path names the record, so only lowercase letters, digits and underscores pass;
    // "Ore-Veins" is rejected.
    if (!path.matches("[a-z0-9_]+")) {
      throw new IllegalArgumentException("Saved data path " + path);
    }
  }

  @Override
  public boolean equals(Object other) {
    // Create and codec are ignored, so types with the same path are equal and share one record.
    return other instanceof SavedType<?> type && type.path.equals(path);
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }
}
