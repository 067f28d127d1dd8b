// Stand-in for the Minecraft host (1.16.5): anything that stands for an item (items, blocks).
package net.minecraft.util;

import net.minecraft.item.Item;

/** Something with an item form. */
public interface IItemProvider {
    /** The item. */
    Item func_199767_j();
}
