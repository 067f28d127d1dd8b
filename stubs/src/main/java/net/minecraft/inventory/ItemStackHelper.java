// Stand-in for the host game (Minecraft 1.16.5): saving and loading slot lists, written from the mod's calls alone.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.ByteNBT;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.NonNullList;

/** The stacks are kept under {@code Items}, each with its slot number under {@code Slot}. */
public final class ItemStackHelper {
    private ItemStackHelper() {
    }

    /** Writes the non-empty stacks into the tag and returns it. */
    public static CompoundNBT func_191282_a(CompoundNBT tag, NonNullList<ItemStack> items) {
        ListNBT list = new ListNBT();
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.func_190926_b()) {
                CompoundNBT entry = new CompoundNBT();
                entry.func_218657_a("Slot", ByteNBT.of((byte) slot));
                stack.func_77955_b(entry);
                list.add(entry);
            }
        }
        // An empty list is left out here; the game's two-argument save always writes Items.
        if (!list.isEmpty()) {
            tag.func_218657_a("Items", list);
        }
        return tag;
    }

    /** Reads the stacks of the tag into their slots; other slots are left as they are. */
    public static void func_191283_b(CompoundNBT tag, NonNullList<ItemStack> items) {
        ListNBT list = tag.func_150295_c("Items", 10);
        for (INBT element : list) {
            if (element instanceof CompoundNBT entry) {
                // A missing or non-byte Slot skips the entry here; the game reads any number, and
                // a missing one as 0.
                int slot = entry.func_74781_a("Slot") instanceof ByteNBT number ? number.intValue() & 255 : -1;
                if (slot >= 0 && slot < items.size()) {
                    items.set(slot, ItemStack.func_199557_a(entry));
                }
            }
        }
    }
}
