// Stand-in for the Minecraft host (1.16.5): a fixed-size list that holds no nulls.
package net.minecraft.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** A list without nulls; one made with a size and a default is fixed to that size. */
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> items;
    /**
     * A fixed list keeps no fill value, so clear() throws through remove here, where the game's
     * refills every slot with the fill.
     */
    private final boolean fixed;

    protected NonNullList(List<E> items, boolean fixed) {
        this.items = items;
        this.fixed = fixed;
    }

    /** An empty, growable list. */
    public static <E> NonNullList<E> create() {
        return new NonNullList<>(new ArrayList<>(), false);
    }

    /** {@code size} copies of {@code fill}, fixed to that size. */
    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> func_191197_a(int size, E fill) {
        Objects.requireNonNull(fill);
        Object[] items = new Object[size];
        Arrays.fill(items, fill);
        return new NonNullList<>(Arrays.asList((E[]) items), true);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public E set(int index, E value) {
        return items.set(index, Objects.requireNonNull(value));
    }

    @Override
    public void add(int index, E value) {
        if (fixed) {
            throw new UnsupportedOperationException("fixed-size list");
        }
        items.add(index, Objects.requireNonNull(value));
    }

    @Override
    public E remove(int index) {
        if (fixed) {
            throw new UnsupportedOperationException("fixed-size list");
        }
        return items.remove(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
