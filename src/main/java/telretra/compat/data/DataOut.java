package telretra.compat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

import org.jspecify.annotations.Nullable;

/**
 * What a field can write: its position under a name and the few primitives NBT carries on its
 * own.
 *
 * <p>Anything richer writes through a codec. Compound codecs go under a name, forms meant to
 * {@linkplain #putRoot(MapCodec, Object) be} a compound go there.
 */
public interface DataOut {

  /** Encode {@code value} under {@code name} with {@code codec}. */
  <T> void put(String name, Codec<T> codec, T value);

  /** {@link #put} for a value that may be null. */
  <T> void putNullable(String name, Codec<T> codec, @Nullable T value);

  /** Encode {@code value} at this level. */
  <T> void putRoot(MapCodec<T> codec, T value);

  /** {@code value} under {@code name}. */
  void putInt(String name, int value);

  /** {@code value} under {@code name} as one byte. */
  void putByte(String name, byte value);

  /** {@code value} under {@code name}. */
  void putString(String name, String value);

  /** The slots of {@code items} under {@code name}. */
  void putItems(String name, NonNullList<ItemStack> items);
}
