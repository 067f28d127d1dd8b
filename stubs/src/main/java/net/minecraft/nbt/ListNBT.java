// Stand-in for the Minecraft host (1.16.5): a list tag, written from the mod's calls alone.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags of one type. */
public class ListNBT extends AbstractList<INBT> implements INBT {
    private final List<INBT> items = new ArrayList<>();

    public ListNBT() {
    }

    /** The type id of the elements, 0 when empty. */
    public byte elementType() {
        return items.isEmpty() ? 0 : items.getFirst().getId();
    }

    /** The float at {@code index}, 0 when out of range or not a number. */
    public float func_150308_e(int index) {
        // Reads any number tag, where the game's list gives 0 unless the element is a float tag.
        return index >= 0 && index < items.size() && items.get(index) instanceof NumberNBT n ? n.floatValue() : 0.0F;
    }

    /** The compound at {@code index}, or a new empty one. */
    public CompoundNBT func_150305_b(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof CompoundNBT c ? c : new CompoundNBT();
    }

    @Override
    public INBT get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public INBT set(int index, INBT value) {
        // Replaces without checking the element type, where the game's list throws when the new
        // tag's type differs from the list's.
        return items.set(index, value);
    }

    @Override
    public void add(int index, INBT value) {
        if (!items.isEmpty() && value.getId() != elementType()) {
            throw new UnsupportedOperationException("a list tag holds one type of tag");
        }
        items.add(index, value);
    }

    @Override
    public INBT remove(int index) {
        return items.remove(index);
    }

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(items.size());
        for (INBT item : items) {
            item.write(out);
        }
    }

    @Override
    public ListNBT func_74737_b() {
        ListNBT copy = new ListNBT();
        for (INBT item : items) {
            copy.items.add(item.func_74737_b());
        }
        return copy;
    }
}
