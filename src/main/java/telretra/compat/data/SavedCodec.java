package telretra.compat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;

import telretra.compat.codec.PortableCodecs;

/** Reads and writes a {@link SavedType} through its codec. */
public final class SavedCodec {

  private SavedCodec() {}

  /**
   * Encode {@code value} to the tag it is saved as, and verify it is a compound.
   *
   * @throws IllegalStateException if the encoded tag is not a compound.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static CompoundNBT write(SavedType<?> type, Object value, DynamicOps<INBT> ops) {
    // The raw cast lets a codec of any value type encode, so value must be of the type the codec
    // saves.
    INBT written = (INBT) PortableCodecs.orThrow(((Codec) type.codec()).encodeStart(ops, value));
    // A codec may encode to a list or a primitive, which cannot stand as a saved record.
    if (written instanceof CompoundNBT) {
      return (CompoundNBT) written;
    }
    throw new IllegalStateException("The saved data "+ type.path() +" is not a compound");
  }

  /** The value stored as {@code tag}. */
  public static <T> T read(SavedType<T> type, CompoundNBT tag, DynamicOps<INBT> ops) {
    return PortableCodecs.orThrow(type.codec().parse(ops, tag));
  }
}
