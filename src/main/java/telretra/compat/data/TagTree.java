package telretra.compat.data;

import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;

/**
 * A data tree backed by one tag: {@link #out()} writes into it, {@link #in()} reads a copy of it.
 */
public final class TagTree implements DataTree {

    private final CompoundNBT tag = new CompoundNBT();
    private final DataOut out;
    private final DynamicOps<INBT> ops;
    private final ItemIo items;

    public TagTree(DynamicOps<INBT> ops, ItemIo items) {
        this.ops = ops;
        this.items = items;
        this.out = new TagOut(this.tag, ops, items);
    }

    @Override
    public DataOut out() {
        return this.out;
    }

    @Override
    public DataIn in() {
        // Each call takes a copy of the tag as written so far, so writes made later through out()
        // are not seen by an earlier reader.
        return new TagIn(this.tag.func_74737_b(), this.ops, this.items);
    }
}
