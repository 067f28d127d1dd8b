package telretra.compat.data;

import java.util.function.Consumer;

import net.minecraft.inventory.ItemStackHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.NBTDynamicOps;
import net.minecraft.util.NonNullList;
import net.minecraft.util.registry.DynamicRegistries;

/** Entry points for the storage format used in saved worlds. */
public final class Data {

  /**
   * One shared item storage that defers to ItemStackHelper, so every reader and writer built here
   * lays out item slots the same way.
   */
  private static final ItemIo ITEMS = new ItemIo() {
    @Override
    public void save(CompoundNBT into, NonNullList<ItemStack> items) {
      ItemStackHelper.func_191282_a(into, items);
    }

    @Override
    public void load(CompoundNBT from, NonNullList<ItemStack> into) {
      ItemStackHelper.func_191283_b(from, into);
    }
  };

  private Data() {}

  /** A writer onto an NBT compound. */
  public static DataOut out(CompoundNBT tag) {
    // Writer and reader share these ops and item storage, so what out writes, in reads back.
    return new TagOut(tag, NBTDynamicOps.field_210820_a, ITEMS);
  }

  /** A reader over an NBT compound. */
  public static DataIn in(CompoundNBT tag) {
    return new TagIn(tag, NBTDynamicOps.field_210820_a, ITEMS);
  }

  /** Build a compound through an encoder; {@code registries} is not used here. */
  public static CompoundNBT toTag(DynamicRegistries registries, Consumer<DataOut> body) {
    return toTag(body);
  }

  /** Build a compound through an encoder. */
  public static CompoundNBT toTag(Consumer<DataOut> body) {
    CompoundNBT tag = new CompoundNBT();
    // The body fills the tag before it is returned; if the body throws, no tag is returned.
    body.accept(out(tag));
    return tag;
  }

  /** Read a compound; {@code registries} is not used here. */
  public static DataIn fromTag(DynamicRegistries registries, CompoundNBT tag) {
    return in(tag);
  }

  /** A growable tree backed by NBT. */
  public static DataTree tree() {
    return new TagTree(NBTDynamicOps.field_210820_a, ITEMS);
  }

  /** A growable tree; {@code registries} is not used here. */
  public static DataTree tree(DynamicRegistries registries) {
    return tree();
  }
}
