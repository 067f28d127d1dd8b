// Stand-in for the Minecraft host (1.16.5): a compound tag, written from the mod's calls alone.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Named tags, kept in insertion order. */
public class CompoundNBT implements INBT {
    /**
     * Kept in insertion order, where the game's compound uses a hash map, so there the key order
     * and the written order need not follow insertion.
     */
    private final Map<String, INBT> tags = new LinkedHashMap<>();

    public CompoundNBT() {
    }

    /** The list under {@code key} if its elements have type {@code type}, else a new empty list. */
    public ListNBT func_150295_c(String key, int type) {
        if (tags.get(key) instanceof ListNBT list && (list.isEmpty() || list.elementType() == type)) {
            return list;
        }
        return new ListNBT();
    }

    /** The keys. */
    public Set<String> func_150296_c() {
        return tags.keySet();
    }

    /** Copies every tag of {@code other} in; compounds under the same key are merged in turn. */
    public CompoundNBT func_197643_a(CompoundNBT other) {
        for (Map.Entry<String, INBT> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundNBT from && tags.get(e.getKey()) instanceof CompoundNBT into) {
                into.func_197643_a(from);
            } else {
                tags.put(e.getKey(), e.getValue().func_74737_b());
            }
        }
        return this;
    }

    /** Puts {@code value} under {@code key}, returning the tag it replaced. */
    public @Nullable INBT func_218657_a(String key, INBT value) {
        return tags.put(key, value);
    }

    @Override
    public CompoundNBT func_74737_b() {
        CompoundNBT copy = new CompoundNBT();
        tags.forEach((k, v) -> copy.tags.put(k, v.func_74737_b()));
        return copy;
    }

    /** Whether a tag is stored under {@code key}. */
    public boolean func_74764_b(String key) {
        return tags.containsKey(key);
    }

    /** The compound under {@code key}, or a new empty one. */
    public CompoundNBT func_74775_l(String key) {
        return tags.get(key) instanceof CompoundNBT c ? c : new CompoundNBT();
    }

    /** The tag under {@code key}, or null. */
    public @Nullable INBT func_74781_a(String key) {
        return tags.get(key);
    }

    /** Removes the tag under {@code key}. */
    public void func_82580_o(String key) {
        tags.remove(key);
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    /** The int under {@code key}, 0 when absent or not a number. */
    public int getInt(String key) {
        return tags.get(key) instanceof NumberNBT n ? n.intValue() : 0;
    }

    /** The string under {@code key}, "" when absent or not a string. */
    public String getString(String key) {
        return tags.get(key) instanceof StringNBT s ? s.value() : "";
    }

    @Override
    public byte getId() {
        return 10;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, INBT> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundNBT c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Prints like a Java map, with key=value pairs, not in the game's text form of key:value
        // with typed values.
        return tags.toString();
    }
}
