/*
 * Reads typed values out of one compound tag by key, decoding each through a codec with the
 * supplied ops and logging a warning instead of throwing when decoding fails. The typed getters
 * and their fallback variants all go through get and then decode, so a missing key gives an empty
 * result silently, while a present but malformed value gives an empty result plus a warning. Item
 * inventories are handed to the ItemIo, and itemSlots scans a child tag's Items list so a caller
 * can size a list before loading into it.
 */
package telretra.compat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.NonNullList;

import telretra.compat.codec.PortableCodecs;
import telretra.shaded.slf4j.Logger;
import telretra.shaded.slf4j.LoggerFactory;

/** Reads a {@code CompoundNBT} through codecs. */
public final class TagIn implements DataIn {

    private static final Logger LOGGER = LoggerFactory.getLogger(TagIn.class);
    private static final String ITEMS = "Items";
    private static final String SLOT = "Slot";

    private final CompoundNBT tag;
    private final DynamicOps<INBT> ops;
    private final ItemIo items;

    public TagIn(CompoundNBT tag, DynamicOps<INBT> ops, ItemIo items) {
        this.tag = tag;
        this.ops = ops;
        this.items = items;
    }

    /**
     * The label what appears only in the warning; an error yields an empty Optional, so callers
     * never see the failure beyond the log.
     */
    private <T> Optional<T> decode(Codec<T> codec, INBT value, String what) {
        DataResult<T> result = codec.parse(this.ops, value);
        PortableCodecs.message(result).ifPresent(m -> LOGGER.warn("Failed to read {}: {}", what, m));
        return result.result();
    }

    @Override
    public <T> Optional<T> get(String key, Codec<T> codec) {
        // A null lookup means the key is absent and returns empty without logging; only a value
        // that is present but fails to parse is warned about.
        final INBT value = this.tag.func_74781_a(key);
        return value == null ? Optional.empty() : this.decode(codec, value, key);
    }

    @Override
    public boolean has(String key) {
        return this.tag.func_74764_b(key);
    }

    @Override
    public <T> Optional<T> getRoot(MapCodec<T> codec) {
        return this.decode(codec.codec(), this.tag, "the root");
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return this.get(key, Codec.INT);
    }

    @Override
    public int getInt(String key, int fallback) {
        // The fallback covers both an absent key and a value that fails to decode as an int.
        return this.getInt(key).orElse(fallback);
    }

    @Override
    public byte getByte(String key, byte fallback) {
        return this.get(key, Codec.BYTE).orElse(fallback);
    }

    @Override
    public Optional<String> getString(String key) {
        return this.get(key, Codec.STRING);
    }

    @Override
    public int itemSlots(String key) {
        // Returns one past the highest Slot found. For example, slots 0, 3 and 200 give 201.
        // Entries lacking a Slot are skipped, and an absent or non-compound child, or a missing
        // Items list, yields 0.
        int slots = 0;
        final INBT value = this.tag.func_74781_a(key);
        if (value instanceof CompoundNBT) {
            final CompoundNBT child = (CompoundNBT) value;
            final INBT itemsTag = child.func_74781_a(ITEMS);
            if (itemsTag instanceof ListNBT) {
                final ListNBT list = (ListNBT) itemsTag;
                for (final INBT entry : list) {
                    final INBT slot = entry instanceof CompoundNBT ? ((CompoundNBT) entry).func_74781_a(SLOT) : null;
                    if (slot != null) {
                        // The & 0xFF reads the byte unsigned, so a stored -1 counts as slot 255
                        // and gives 256. A Slot that fails to decode counts as slot 0 and still
                        // makes the result at least 1.
                        slots = Math.max(slots, (this.decode(Codec.BYTE, slot, SLOT).orElse((byte) 0) & 0xFF) + 1);
                    }
                }
            }
        }
        return slots;
    }

    @Override
    public void getItems(String key, NonNullList<ItemStack> into) {
        final INBT value = this.tag.func_74781_a(key);
        // An absent or non-compound value leaves into untouched.
        if (value instanceof CompoundNBT) {
            this.items.load((CompoundNBT) value, into);
        }
    }
}
