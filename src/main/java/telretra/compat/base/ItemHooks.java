package telretra.compat.base;

import java.util.function.Consumer;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

/** The two small Forge hooks available to item bases. */
public interface ItemHooks {
    /**
     * The player right-clicks with {@code hand}, at {@code level} and {@code player}; the
     * held stack is {@code player.func_184586_b(hand)}. Return anything but
     * {@link ActionResultType#PASS} to claim the interaction. Defaults pass, so the chain
     * continues.
     */
    default ActionResultType useInHand(World level, PlayerEntity player, Hand hand) { return ActionResultType.PASS; }

    /**
     * The tooltip lines of {@code stack}, added beneath the standard ones. Defaults
     * add nothing.
     */
    default void tooltip(ItemStack stack, Consumer<ITextComponent> lines) {}
}
