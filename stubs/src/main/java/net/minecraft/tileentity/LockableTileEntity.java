// Stand-in for the host game (Minecraft 1.16.5): a tile entity that holds items, written from the mod's calls alone.
package net.minecraft.tileentity;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.ItemStackHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.block.BlockState;
import net.minecraft.util.NonNullList;

/** Holds its items in a fixed number of slots, saved under {@code Items}. */
public abstract class LockableTileEntity extends TileEntity implements IInventory {
    /**
     * The items live in this class here, not in a loot subclass as in the game. The lock code and
     * custom name that the game's class saves are left out.
     */
    private final NonNullList<ItemStack> items;

    protected LockableTileEntity(TileEntityType<?> type, int size) {
        super(type);
        this.items = NonNullList.func_191197_a(size, ItemStack.field_190927_a);
    }

    @Override
    public int func_70302_i_() {
        return items.size();
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack func_70298_a(int slot, int count) {
        ItemStack stack = items.get(slot);
        if (stack.func_190926_b() || count <= 0) {
            return ItemStack.field_190927_a;
        }
        ItemStack taken = stack.func_77979_a(count);
        func_70296_d();
        return taken;
    }

    @Override
    public ItemStack func_70304_b(int slot) {
        ItemStack stack = items.get(slot);
        items.set(slot, ItemStack.field_190927_a);
        return stack;
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        // There is no clamp to the stack limit here, while the game's chests and barrels cut the
        // stack down to it.
        items.set(slot, stack);
        func_70296_d();
    }

    @Override
    public void func_174888_l() {
        for (int slot = 0; slot < items.size(); slot++) {
            items.set(slot, ItemStack.field_190927_a);
        }
    }

    @Override
    public void func_230337_a_(BlockState state, CompoundNBT tag) {
        super.func_230337_a_(state, tag);
        func_174888_l();
        ItemStackHelper.func_191283_b(tag, items);
    }

    @Override
    public CompoundNBT func_189515_b(CompoundNBT tag) {
        super.func_189515_b(tag);
        ItemStackHelper.func_191282_a(tag, items);
        return tag;
    }
}
