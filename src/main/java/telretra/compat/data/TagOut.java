/*
 * Writes typed values into one compound tag, encoding each through a codec with the supplied ops.
 * An encoding failure is logged as an error and the key is not written, so any earlier value under
 * it stays. The typed putters all go through put. putRoot applies an encoded map to the tag
 * itself, and item lists go into a fresh child tag filled by the ItemIo.
 */
package telretra.compat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.util.NonNullList;

import org.jspecify.annotations.Nullable;

import telretra.compat.codec.PortableCodecs;
import telretra.shaded.slf4j.Logger;
import telretra.shaded.slf4j.LoggerFactory;

/** Writes a {@code CompoundNBT} through codecs. */
public final class TagOut implements DataOut {

    private static final Logger LOGGER = LoggerFactory.getLogger(TagOut.class);

    private final CompoundNBT tag;
    private final DynamicOps<INBT> ops;
    private final ItemIo items;

    public TagOut(CompoundNBT tag, DynamicOps<INBT> ops, ItemIo items) {
        this.tag = tag;
        this.ops = ops;
        this.items = items;
    }

    /**
     * Returns null after logging a failure, which tells put and putRoot to skip the write.
     */
    private <T> @Nullable INBT encode(Codec<T> codec, T value, String what) {
        DataResult<INBT> result = codec.encodeStart(this.ops, value);
        PortableCodecs.message(result).ifPresent(m -> LOGGER.error("Failed to write {}: {}", what, m));
        return result.result().orElse(null);
    }

    @Override
    public <T> void put(String key, Codec<T> codec, T value) {
        final INBT encoded = this.encode(codec, value, key);
        if (encoded != null) {
            this.tag.func_218657_a(key, encoded);
        }
    }

    @Override
    public <T> void putNullable(String key, Codec<T> codec, @Nullable T value) {
        // A null value omits the key entirely rather than writing a marker, so an earlier value
        // under the key is kept.
        if (value != null) {
            this.put(key, codec, value);
        }
    }

    @Override
    public <T> void putRoot(MapCodec<T> codec, T value) {
        final INBT root = this.encode(codec.codec(), value, "the root");
        // Only a compound result can be applied to the tag; a failed encode (null) or any other
        // tag type writes nothing.
        if (root instanceof CompoundNBT) {
            this.tag.func_197643_a((CompoundNBT) root);
        }
    }

    @Override
    public void putInt(String key, int value) {
        this.put(key, Codec.INT, value);
    }

    @Override
    public void putByte(String key, byte value) {
        this.put(key, Codec.BYTE, value);
    }

    @Override
    public void putString(String key, String value) {
        this.put(key, Codec.STRING, value);
    }

    @Override
    public void putItems(String key, NonNullList<ItemStack> stacks) {
        // A new child is built on every call, so whatever was under key before is replaced rather
        // than extended. This is the same child tag that TagIn.getItems later loads from.
        final CompoundNBT child = new CompoundNBT();
        this.items.save(child, stacks);
        this.tag.func_218657_a(key, child);
    }
}
