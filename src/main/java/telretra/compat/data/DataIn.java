package telretra.compat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

/**
 * What a saved field can read: the primitives it was written with and the same codecs back, read
 * by name.
 */
public interface DataIn {

  /** Decode the field under {@code name} with {@code codec}. */
  <T> Optional<T> get(String name, Codec<T> codec);

  /** Whether the field is here at all. */
  boolean has(String name);

  /** Decode whatever was written at this level. */
  <T> Optional<T> getRoot(MapCodec<T> codec);

  /** The int written under {@code name}, if any. */
  Optional<Integer> getInt(String name);

  /** The int written under {@code name}, or {@code absent}. */
  int getInt(String name, int absent);

  /** The byte written under {@code name}, or {@code absent}. */
  byte getByte(String name, byte absent);

  /** The string written under {@code name}, if any. */
  Optional<String> getString(String name);

  /** The number of item slots written under {@code name}. */
  int itemSlots(String name);

  /** Fill {@code into} from the item slots written under {@code name}. */
  void getItems(String name, NonNullList<ItemStack> into);
}
