package telretra.compat.data;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.NonNullList;

/** Item-slot storage in an NBT compound. */
public interface ItemIo {

  /** Write the stacks in {@code items} into {@code tag}. */
  void save(CompoundNBT tag, NonNullList<ItemStack> items);

  /** Fill {@code into} with the stacks stored in {@code tag}. */
  void load(CompoundNBT tag, NonNullList<ItemStack> into);
}
